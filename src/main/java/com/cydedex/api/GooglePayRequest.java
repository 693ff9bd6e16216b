/*
 * Sends purchase reports to the user management host: a failure reason for an order, a payment
 * result, or a downgrade request. The last two post to the same charge path, with the downgrade
 * adding a mode and a linked token. The token id is attached only when it is non-empty, and there
 * is no session check. Two handlers parse the replies into FailReportCallback and
 * OrderStatusCallback calls. Neither checks its callback for null, so callers must supply one.
 */
package com.cydedex.api;

import android.text.TextUtils;
import android.util.Log;

import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayRequest {

    /**
     * On success it reports the code with an empty message. On failure it forwards the reply's own
     * "result" parsed as an int together with its "error" text. Nothing is reported when data is
     * null.
     */
    static class FailReportHandler implements HttpRequestManager.ResultCallback {
        private FailReportCallback callback;

        public FailReportHandler(FailReportCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {

            if (ErrorCodes.isSuccessCode(result)) {
                callback.onFailReported(result, "");
            } else {
                if (data != null) {
                    try {
                        String re = "";
                        String err = "";
                        if (data.has("result")) {
                            re = data.getString("result");
                            Log.d("GooglepayRequest", "reportFailresult:");
                        }
                        if (data.has("error")) {
                            err = data.getString("error");
                        }
                        // If "result" is absent, re stays empty and Integer.valueOf throws. The
                        // empty catch then swallows it, so a reply like {"error":"x"} never
                        // reaches the callback.
                        Integer reInt = Integer.valueOf(re);
                        callback.onFailReported(reInt, err);
                    } catch (Exception e) {
                    }
                }
            }

        }
    }

    /**
     * On success it reads order_id and status from the "data" object, defaulting to an empty id
     * and status 0. If "data" is missing, no callback is made.
     */
    static class OrderStatusHandler implements HttpRequestManager.ResultCallback {
        private OrderStatusCallback callback;

        public OrderStatusHandler(OrderStatusCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            Logger.log("httpreq", "result:" + result + "  data:" + data);
            if (ErrorCodes.isSuccessCode(result)) {
                String orderId = "";
                Log.d("GooglepayRequest", "order Id :" + orderId);
                if (data != null) {
                    try {
                        if (data.has("data")) {
                            JSONObject temp = data.getJSONObject("data");
                            if (temp.has("order_id")) {
                                orderId = temp.getString("order_id");
                                Log.d("GooglepayRequest", "order Id :" + orderId);
                            }
                            int status = 0;
                            if (temp.has("status")) {
                                status = temp.getInt("status");
                            }
                            callback.onOrderStatus(result, status, orderId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (data != null) {
                    String err = "";
                    try {
                        if (data.has("error")) {
                            err = data.getString("error");
                            Log.d("GooglepayRequest", "error  :" + err);
                        }
                        // On failure the third argument carries the error text rather than an
                        // order id, and status is 0.
                        callback.onOrderStatus(result, 0, err);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    public interface OrderStatusCallback {
        public void onOrderStatus(int result, int status, String orderId);
    }

    public interface FailReportCallback {
        public void onFailReported(int result, String msg);
    }

    public static boolean reportFailure(String orderId, int failResult,
            FailReportCallback callback) {
        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                HostConfig.gpaOrderFailPath);
        String tokenid = AccountManager2.getTokenId();
        if (!TextUtils.isEmpty(tokenid)) {
            httpReq.addParam("tokenid", tokenid);
        }
        httpReq.addParam("order_id", orderId);
        // The caller's failure code is sent as failure_reason.
        httpReq.addParam("failure_reason", failResult);
        Log.d("GooglepayRequest", "reportFailresult:" + failResult + " orderid" + orderId);
        return HttpRequestManager.sendRequest(httpReq, new FailReportHandler(callback));
    }

    public static boolean reportPayResult(String orderId, OrderStatusCallback callback) {
        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                HostConfig.gpaChargePath);
        String tokenid = AccountManager2.getTokenId();
        if (!TextUtils.isEmpty(tokenid)) {
            httpReq.addParam("tokenid", tokenid);
        }
        httpReq.addParam("order_id", orderId);
        Log.d("GooglepayRequest", "report pay result:" + orderId);
        return HttpRequestManager.sendRequest(httpReq, new OrderStatusHandler(callback));
    }

    /**
     * Posts to the same charge path as reportPayResult, adding mode and linked_token, and parses
     * the reply the same way through OrderStatusHandler.
     */
    public static boolean downgradeOrder(String orderId, int mode, String linked_token,
            OrderStatusCallback callback) {
        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_USER_MGR,
                HostConfig.gpaChargePath);
        String tokenid = AccountManager2.getTokenId();
        if (!TextUtils.isEmpty(tokenid)) {
            httpReq.addParam("tokenid", tokenid);
        }
        httpReq.addParam("order_id", orderId);
        httpReq.addParam("mode", mode);
        httpReq.addParam("linked_token", linked_token);
        Log.d("GooglepayRequest", "downgrade result:" + mode + " " + orderId);
        return HttpRequestManager.sendRequest(httpReq, new OrderStatusHandler(callback));
    }

}
