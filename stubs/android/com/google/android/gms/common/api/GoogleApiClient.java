/*
 * Stand-in for Google Play services (com.google.android.gms, not served by Maven Central), with
 * only the members the project calls. The availability check answers SUCCESS because the push
 * stand-ins (com.google.firebase) work locally; sign-in and the place picker have no service
 * behind them and report that, so nobody is ever signed in.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api<?>> apis;

    private GoogleApiClient(List<Api<?>> apis) {
        this.apis = apis;
    }

    public static final class Builder {

        private final List<Api<?>> apis = new ArrayList<>();
        private OnConnectionFailedListener autoManageListener;

        public Builder(Context context) {
        }

        /**
         * The client connects with the activity. Its sign-in services are missing, so the
         * listener hears, on the main thread, that the connection failed.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            final OnConnectionFailedListener listener = autoManageListener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                    }
                });
            }
            return new GoogleApiClient(apis);
        }
    }
}
