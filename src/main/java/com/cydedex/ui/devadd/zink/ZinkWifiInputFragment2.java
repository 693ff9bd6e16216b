/*
 * Collects a Wi-Fi SSID and password, checks them, and sends them through DeviceApi2.loginDevice
 * while a loading dialog covers the screen. Only the submit button is wired to onClick, and
 * submit() calls sendWifiConfig once the input passes its checks. After a successful reply,
 * TextUtil.disconnectWifi is called and a worker thread waits five seconds. Back on the UI thread,
 * the current connection and SSID decide whether ConnectingFragment or ZinkWifiConnectFragment
 * comes next. The shared statusInfo travels to the next screen with is_new_platform_dev set from
 * the reply.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import org.json.JSONObject;

/**
 * Build through newInstance so the arguments bundle holds statusInfo under "status_info".
 */
@SuppressLint("ValidFragment")
public class ZinkWifiInputFragment2 extends AddDevBaseFragment implements View.OnClickListener
{
    /* 输入密码 */
    protected InputEditTextView     passwordEdit;

    /* 输入SSID */
    private InputEditTextView ssidEdit;

    /* 下一步 */
    protected View                  submitButton;

    private Dialog progressDialog;
    private TextView tip3Text;

    /**
     * The only argument stored is statusInfo.
     */
    public static ZinkWifiInputFragment2 newInstance(StatusInfo statusInfo)
    {
        Logger.trace();
        
        ZinkWifiInputFragment2 fragment = new ZinkWifiInputFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent)
    {
        Log.d("devlog","ZinkWifiInputFragment");
        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input, null);
    }

    @Override
    protected void initViews()
    {
        // Only the submit button gets a click listener, so onClick sees no other ids.
        submitButton = findView(R.id.btn_submit);
        passwordEdit = (InputEditTextView) findView(R.id.edit_password);
        ssidEdit = (InputEditTextView) findView(R.id.edit_ssid);
        tip3Text = (TextView) findView(R.id.tv_zink_wifi_input_tip3);
        
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle)
    {
    }
    
    @Override
    public void onClick(View v)
    {
        // Any id other than btn_submit does nothing.
        switch (v.getId())
        {
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    /**
     * 提交配置
     */
    protected void submit()
    {
        final String ssid = ssidEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo netWifiInfo2 = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Checks run in order and stop at the first failure. An empty SSID shows a toast and the
        // SSID tip. A non-empty password shorter than 8 characters, such as "1234567", shows the
        // password tip. An empty password is accepted. The request is sent only while
        // isStateActive() is true.
        if (TextUtils.isEmpty(ssid))
        {
            ResourceHelper.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            tip3Text.setText(R.string.text_zink_wifi_input_tip3_ssid);
            tip3Text.setVisibility(View.VISIBLE);
        }
        else if (!TextUtils.isEmpty(password) && password.length() < 8)
        {
            tip3Text.setText(R.string.text_zink_wifi_input_tip3_pwd);
            tip3Text.setVisibility(View.VISIBLE);
        }
        else if (isStateActive())
        {
            sendWifiConfig(ssid, password);
        }
    }

    protected void sendWifiConfig(String ssid, String password)
    {
        // The dialog is kept in a field so the async callback can close it. Touches outside it
        // cannot dismiss it while the request runs.
        progressDialog = DialogUtils.showLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        DeviceApi2.loginDevice(ssid, password, statusInfo.wirelessDeviceCount, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int err, JSONObject retJson)
            {
                try
                {
                    // Set to true only for "is_new" equal to the integer 1. A missing key gives
                    // false. A null retJson or a non-integer value throws, and the catch sets
                    // false.
                    statusInfo.is_new_platform_dev = (retJson.has("is_new") && retJson.getInt("is_new") == 1);
                }
                catch (Exception e)
                {
                    statusInfo.is_new_platform_dev = false;
                }
                // On an error code, the dialog is dismissed and the input screen stays as it is.
                if (ErrorCodes.isSuccessCode(err))
                {
                    TextUtil.disconnectWifi(activity);
                    // The five-second wait runs on a separate thread, so the UI thread is never
                    // blocked.
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // An interrupt prints the trace and cuts the wait short. The check
                                // below still runs.
                                Thread.sleep(5000);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // runOnUiThread posts the check and navigation back to the UI thread,
                            // where the dialog and fragments are handled.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo netWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo netWifiInfo2 = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    // Routing works like this. With no mobile or Wi-Fi connection,
                                    // ConnectingFragment is shown. With Wi-Fi on an SSID
                                    // containing "zmd_sap" or "ap_zmd" (any case),
                                    // ConnectingFragment is also shown. Every other connected case
                                    // leads to ZinkWifiConnectFragment.
                                    if ((netWifiInfo != null && netWifiInfo.isConnected()) || (netWifiInfo2 != null && netWifiInfo2.isConnected()))
                                    {
                                        boolean reships = false;
                                        if (netWifiInfo2.isConnected())
                                        {
                                            WifiInfo wifiinfo = TextUtil.getWifiInfo(activity);
                                            String ssidNow = null;
                                            if (wifiinfo != null)
                                            {
                                                ssidNow = wifiinfo.getSSID();
                                                // Android wraps UTF-8 SSIDs in double quotes. For
                                                // example, "\"AP_ZMD_7\"" becomes AP_ZMD_7, then
                                                // ap_zmd_7 after lowercasing, which matches.
                                                if (!TextUtils.isEmpty(ssidNow))
                                                    ssidNow = ssidNow.replace("\"", "");
                                            }
                                            if (ssidNow != null)
                                            {
                                                ssidNow = ssidNow.toLowerCase();
                                                if (ssidNow.contains("zmd_sap") || ssidNow.contains("ap_zmd"))
                                                {
                                                    reships = true;
                                                    progressDialog.dismiss();
                                                    showOrHideFragment(ConnectingFragment.newInstance(statusInfo), true);
                                                }
                                            }
                                        }
                                        // Reached with reships false when only mobile is
                                        // connected, or when the Wi-Fi SSID matched neither
                                        // pattern.
                                        if (!reships)
                                        {
                                            progressDialog.dismiss();
                                            showOrHideFragment(ZinkWifiConnectFragment.newInstance(statusInfo), true);
                                        }
                                    }
                                    else {progressDialog.dismiss();
                                    showOrHideFragment(ConnectingFragment.newInstance(statusInfo), true);}
                                }

                            });
                        }
                    });
                    thread.start();
                }
                else progressDialog.dismiss();
            }
        });
    }
}
