/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, v4 API; served only by
 * Google's own repository), with only the members the project calls. It answers unpaid: no
 * purchases are owned and a purchase flow is never completed (the user cancels). Only a test's own
 * call to BillingClient.setTestAnswer gives another answer.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    /**
     * Nothing reads these fields, since the stub's launchBillingFlow ignores its params.
     */
    private final SkuDetails skuDetails;
    private final String accountId;
    private final String profileId;
    private final SubscriptionUpdateParams updateParams;

    private BillingFlowParams(Builder builder) {
        skuDetails = builder.skuDetails;
        accountId = builder.accountId;
        profileId = builder.profileId;
        updateParams = builder.updateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private SkuDetails skuDetails;
        private String accountId;
        private String profileId;
        private SubscriptionUpdateParams updateParams;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) {
            this.updateParams = updateParams;
            return this;
        }

        /**
         * Builds without sku details, where the real v4 builder throws IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static class SubscriptionUpdateParams {

        private final String oldSkuPurchaseToken;
        private final int prorationMode;

        private SubscriptionUpdateParams(String oldSkuPurchaseToken, int prorationMode) {
            this.oldSkuPurchaseToken = oldSkuPurchaseToken;
            this.prorationMode = prorationMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {

            private String oldSkuPurchaseToken;
            private int prorationMode;

            public Builder setOldSkuPurchaseToken(String token) {
                oldSkuPurchaseToken = token;
                return this;
            }

            public Builder setReplaceSkusProrationMode(int mode) {
                prorationMode = mode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(oldSkuPurchaseToken, prorationMode);
            }
        }
    }
}
