/*
 * Collects a Wi-Fi SSID and password, checks them, and sends them through DeviceApi2.loginDevice
 * while a loading dialog covers the screen. The support5g value comes from the arguments in
 * onCreate, and initViews uses it to pick the band hint text. initViews also wires the submit
 * button and the Cancel header text to onClick. After a successful reply, TextUtil.disconnectWifi
 * is called and a worker thread waits five seconds. Back on the UI thread, the current connection
 * decides whether ConnectingFragment or ZinkWifiConnectFragment comes next. The shared statusInfo
 * is handed to each next screen, carrying is_new_platform_dev as set from the reply.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
 * Build through newInstance so the arguments bundle holds the values this screen reads back.
 */
@SuppressLint("ValidFragment")
public class ZinkWifiInput5gFragment extends AddDevBaseFragment implements View.OnClickListener
{
    /* 输入密码 */
    protected InputEditTextView     passwordEdit;

    /* 输入SSID */
    private InputEditTextView ssidEdit;

    /* 下一步 */
    protected View                  submitButton;

    private View leftView;
    private TextView titleText;
    private TextView rightText;
    private Dialog progressDialog;
    private TextView tip3Text;
    private TextView bandTipText;
    private TextView alertText;
    /**
     * Only the value 1 selects the 5G hint. The default 0, and any other value, keeps the plain
     * hint.
     */
    private int support5g = 0;

    /**
     * Stores statusInfo under "status_info" and the 5G flag under "is_support_5g". onCreate reads
     * the flag back by that same key.
     */
    public static ZinkWifiInput5gFragment newInstance(StatusInfo statusInfo, int support5g)
    {
        Logger.trace();
        
        ZinkWifiInput5gFragment fragment = new ZinkWifiInput5gFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putInt("is_support_5g", support5g);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("devlog","ZinkWifiInputFragment 2");
        // If the argument is absent, the field's current value (0) is kept.
        support5g=getIntArg("is_support_5g", support5g);
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input_2, null);
    }

    @Override
    protected void initViews()
    {
       
        submitButton = findView(R.id.btn_submit);
        passwordEdit = (InputEditTextView) findView(R.id.edit_password);
        ssidEdit = (InputEditTextView) findView(R.id.edit_ssid);
        bandTipText=(TextView)findView(R.id.tv_network_band_tip);
        // bandTipText must be assigned before setBandTip runs, so these two lines have to stay in
        // this order.
        setBandTip(support5g);
        tip3Text = (TextView) findView(R.id.tv_zink_wifi_input_tip3);
        
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        // After each SSID edit, ssidWatcher shows or hides alertText depending on the trimmed
        // text.
        ssidEdit.addTextChangedListener(ssidWatcher);
        alertText = (TextView) findView(R.id.tv_alert);
        submitButton.setOnClickListener(this);


        leftView = findView(R.id.text_left);
        titleText = (TextView) findView(R.id.text_title);
        rightText = (TextView) findView(R.id.text_right);
        // INVISIBLE hides the left header slot but keeps its space. The right slot becomes a
        // Cancel action that onClick routes to cancelSetup.
        leftView.setVisibility(View.INVISIBLE);
        rightText.setText(R.string.cancel);
        titleText.setText(R.string.txt_adddev_type_zink_connection);
        rightText.setOnClickListener(this);
        ssidEdit.setFocusable(true);
    }

    private void setBandTip(int support5g)
    {
        // For example, support5g 1 shows txt_zink_wifi_input_tip2_sup_5g, while 0 or 2 shows
        // txt_zink_wifi_input_tip2.
        if (support5g == 1)
            bandTipText.setText(R.string.txt_zink_wifi_input_tip2_sup_5g);
        else
            bandTipText.setText(R.string.txt_zink_wifi_input_tip2);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The layout supplies its own header views (text_left, text_title, text_right), which
        // initViews fills in.
        return false;
    }

    @Override
    protected void initData(Bundle bundle)
    {
    }
    
    @Override
    public void onClick(View v)
    {
        // Only btn_submit and text_right register this listener. Any other id passes through with
        // no action.
        switch (v.getId())
        {
            case R.id.btn_submit:
                submit();
                break;

            case R.id.text_right:
                cancelSetup();
                break;
        }
    }

    private void cancelSetup()
    {
        // Replaces this screen with ZinkWifiInputFragment and passes the same statusInfo along.
        showOrHideFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
    }

    /**
     * 提交配置
     */
    protected void submit()
    {
        final String ssid = ssidEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        // Checks run in order and stop at the first failure. An empty SSID shows a toast and the
        // SSID tip. A password of 1 to 7 characters, such as "abc", shows the password tip. An
        // empty password is accepted, as is one of 8 or more characters. Nothing is sent unless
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
        // The dialog is kept in a field so the async callback can dismiss it. Touches outside it
        // cannot close it while the request runs.
        progressDialog = DialogUtils.showLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        DeviceApi2.loginDevice(ssid, password, statusInfo.wirelessDeviceCount, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int err, JSONObject retJson)
            {
                try
                {
                    // True only when the reply has "is_new" equal to the integer 1. A missing key
                    // gives false. A null retJson or a non-integer value throws, and the catch
                    // also sets false.
                    statusInfo.is_new_platform_dev = (retJson.has("is_new") && retJson.getInt("is_new") == 1);
                }
                catch (Exception e)
                {
                    statusInfo.is_new_platform_dev = false;
                }
                // On an error code, the dialog is dismissed and the form stays, so the user can
                // correct the input and submit again.
                if (ErrorCodes.isSuccessCode(err))
                {
                    // Waiting happens on a new thread so the five-second sleep never blocks the UI
                    // thread.
                    TextUtil.disconnectWifi(activity);
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // If the wait is interrupted, the stack trace is printed and the
                                // check runs at once.
                                Thread.sleep(5000);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // The connectivity check, dialog and fragment switch run on the UI
                            // thread via runOnUiThread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo netWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo netWifiInfo2 = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    // Routing works like this. If neither mobile nor Wi-Fi is
                                    // connected, the next screen is ConnectingFragment. If Wi-Fi
                                    // is connected and the SSID contains "zmd_sap" or "ap_zmd", it
                                    // is also ConnectingFragment. Any other connected case goes to
                                    // ZinkWifiConnectFragment.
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
                                                // Android reports a UTF-8 SSID wrapped in double
                                                // quotes, so the quotes are stripped first. For
                                                // example, "\"ZMD_SAP_01\"" becomes ZMD_SAP_01, then
                                                // zmd_sap_01 after lowercasing, and that matches.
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
                                        // reships is still false if mobile alone is connected, or
                                        // if the Wi-Fi SSID matched neither pattern.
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

    private TextWatcher ssidWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // The match is exact and case-sensitive after trimming. " ZMD_SAP " shows the alert,
            // while "zmd_sap" and "ZMD_SAP1" hide it.
            String ssidNow = ssidEdit.getEditText().getText().toString().trim();
            if (ssidNow.equals("ZMD_SAP"))
            {
                alertText.setVisibility(View.VISIBLE);

            }
            else
            {
                alertText.setVisibility(View.GONE);
            }

        }
    };

}
