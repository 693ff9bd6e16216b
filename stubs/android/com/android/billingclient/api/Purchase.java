/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, v4 API; served only by
 * Google's own repository), with only the members the project calls. It answers unpaid: no
 * purchases are owned and a purchase flow is never completed (the user cancels). Only a test's own
 * call to BillingClient.setTestAnswer gives another answer.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A purchase read from its JSON: "productIds" (array), "purchaseState" (a PurchaseState value),
 * "purchaseToken", "autoRenewing" and "acknowledged".
 */
public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;
    private boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        json = new JSONObject(jsonPurchaseInfo);
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        }
        return skus;
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing", false);
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    synchronized void acknowledge() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
