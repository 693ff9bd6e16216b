/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, v4 API; served only by
 * Google's own repository), with only the members the project calls. It answers unpaid: no
 * purchases are owned and a purchase flow is never completed (the user cancels). Only a test's own
 * call to BillingClient.setTestAnswer gives another answer.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static List<Purchase> testOwned = Collections.emptyList();
    private static List<Purchase> testBought;

    /**
     * For tests only: owned is what queryPurchasesAsync reports (empty by default); bought, when
     * not null, is what a purchase flow reports as bought instead of the user cancelling.
     */
    public static synchronized void setTestAnswer(List<Purchase> owned, List<Purchase> bought) {
        testOwned = owned == null ? Collections.<Purchase>emptyList() : new ArrayList<>(owned);
        testBought = bought == null ? null : new ArrayList<>(bought);
    }

    private static synchronized List<Purchase> owned() {
        return new ArrayList<>(testOwned);
    }

    private static synchronized List<Purchase> bought() {
        return testBought == null ? null : new ArrayList<>(testBought);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Setup always reports OK, and onBillingServiceDisconnected is never called, whereas the real
     * client can fail setup, for instance when billing is unavailable, and calls that method when
     * the service drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        synchronized (this) {
            ready = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        synchronized (this) {
            ready = false;
        }
    }

    /**
     * Any feature is reported as supported while the client is ready; the real client answers
     * FEATURE_NOT_SUPPORTED for one the device lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
        }
        return result(BillingResponseCode.OK, "");
    }

    /**
     * The sku type is ignored, so the same owned list comes back for inapp and subs, whereas the
     * real client returns only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final boolean connected = isReady();
        final List<Purchase> purchases = owned();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
                } else {
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED,
                            "Billing service is not connected"), Collections.<Purchase>emptyList());
                }
            }
        });
    }

    /**
     * Describes each asked-for sku with its id and type only.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final boolean connected = isReady();
        final List<SkuDetails> details = new ArrayList<>();
        // Every asked-for id gets details, with no price or title; the real client leaves out ids
        // the store does not know.
        for (String sku : params.getSkusList()) {
            try {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                details.add(new SkuDetails(json.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
                } else {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED,
                            "Billing service is not connected"), null);
                }
            }
        });
    }

    /**
     * The flow starts at once; its end reaches the PurchasesUpdatedListener on the main thread:
     * the user cancels, unless a test set purchases to report as bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
        }
        // The activity and params go unused and no purchase screen is shown, unlike the real
        // client.
        final List<Purchase> purchases = bought();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener == null) {
                    return;
                }
                if (purchases == null) {
                    purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED,
                            "The purchase was not completed"), null);
                } else {
                    purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final boolean connected = isReady();
        if (connected) {
            List<Purchase> known = owned();
            List<Purchase> bought = bought();
            if (bought != null) {
                known.addAll(bought);
            }
            for (Purchase purchase : known) {
                if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledge();
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(connected ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected"));
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with a null listener or without enablePendingPurchases; the real v4 builder
         * throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
