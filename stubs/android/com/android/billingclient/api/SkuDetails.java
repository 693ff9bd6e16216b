/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, v4 API; served only by
 * Google's own repository), with only the members the project calls. It answers unpaid: no
 * purchases are owned and a purchase flow is never completed (the user cancels). Only a test's own
 * call to BillingClient.setTestAnswer gives another answer.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        // Text that is not a JSON object is refused, as by the real class.
        new JSONObject(jsonSkuDetails);
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
