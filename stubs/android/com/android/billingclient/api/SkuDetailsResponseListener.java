/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, v4 API; served only by
 * Google's own repository), with only the members the project calls. It answers unpaid: no
 * purchases are owned and a purchase flow is never completed (the user cancels). Only a test's own
 * call to BillingClient.setTestAnswer gives another answer.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
