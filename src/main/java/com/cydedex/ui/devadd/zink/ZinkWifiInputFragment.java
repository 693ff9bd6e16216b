/*
 * Collects a Wi-Fi SSID and password and sends them through DeviceApi2.loginDevice. On view setup,
 * getWlanInfo reports the 5G support flag, which sets the band hint, and a failed call sends the
 * user to ZinkWifiInputFragment2. Tapping the SSID field opens a bottom popup filled from the same
 * call. Picking an SSID fills in the password saved earlier for it in GlobalPrefs. Submitting
 * validates the input, saves the password, logs in, then checks connectivity after five seconds to
 * choose between ConnectingFragment and ZinkWifiConnectFragment.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiInputFragment extends AddDevBaseFragment implements View.OnClickListener {

    protected InputEditTextView passwordInput;
    protected View submitButton;
    /**
     * A full-screen backdrop shown while the SSID popup is open; tapping it dismisses the popup.
     */
    private View maskView;
    private InputEditTextView ssidInput;
    private PopupWindow ssidPopup;
    private BaseAdapter ssidAdapter;
    /**
     * Created lazily, refilled in place by loadSsidList, and read directly by SsidAdapter.
     */
    private List<String> ssidList;
    private Dialog loadingDialog;
    private TextView tipView;
    private TextView bandTipView;
    /**
     * A value of 1 means 5G is supported, and any other value shows the default hint. The latest
     * value is passed on to the manual setup screen.
     */
    private int supports5g = 0;
    private TextView manualSetupView;
    /**
     * The hint is placed in ssidInput as real text, so code that reads the SSID must treat this
     * exact string as empty.
     */
    private String tapToSelectHint;
    /**
     * The field's own colour, captured before the hint greys it out, so a real SSID can be shown
     * in it again.
     */
    private int ssidDefaultColor;

    /**
     * The StatusInfo goes into the argument bundle under "status_info".
     */
    public static ZinkWifiInputFragment newInstance(StatusInfo statusInfo) {
        Logger.trace();
        Bundle bundle = new Bundle();
        ZinkWifiInputFragment fragment = new ZinkWifiInputFragment();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Log.d("devadd_debug", "ZinkWifiInputAutoFragment");

        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input_auto, null);
    }

    @Override
    protected void initViews() {
        submitButton = findView(R.id.btn_submit);
        passwordInput = (InputEditTextView)findView(R.id.edit_password);
        ssidInput = (InputEditTextView)findView(R.id.edit_ssid);
        maskView = findView(R.id.bg);
        bandTipView = (TextView)findView(R.id.tv_network_band_tip);
        tipView = (TextView)findView(R.id.tv_zink_wifi_input_tip3);
        manualSetupView = (TextView)findView(R.id.tv_manual_setup);

        // Html.fromHtml with <u> tags underlines the text so it reads as a link.
        manualSetupView.setText(Html.fromHtml("<u>" + getString(R.string.fragment_zink_wifi_input_auto_manual_setup) + "</u>"));

        passwordInput.setTypeface(Typeface.SANS_SERIF);

        submitButton.setOnClickListener(this);
        ssidInput.setOnClickListener(this);
        manualSetupView.setOnClickListener(this);

        // This loading dialog blocks the screen until the first getWlanInfo answer arrives,
        // whether it succeeds or fails.
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());

        // Posting to submitButton queues the request on the UI message queue, so it starts after
        // initViews has returned.
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                DeviceApi2.getWlanInfo(new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int resultCode, final JSONObject object) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        if (ErrorCodes.isSuccessCode(resultCode)) {
                            // A missing "is_sup_5g" key leaves the hint as laid out. If getInt
                            // throws, the finally block still refreshes the hint using the
                            // previous supports5g value (0 at first).
                            if (object.has("is_sup_5g")) {
                                try {
                                    supports5g = object.getInt("is_sup_5g");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateBandTip(supports5g);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any failed result code replaces this screen with the fallback input
                            // page.
                            goToFallbackPage();
                        }
                    }
                });
            }
        });

        tapToSelectHint = getContext().getString(R.string.fragment_zink_wifi_input_auto_tap_to_select_ssid);

        // The hint is shown in grey. The watcher below keeps it grey while the text equals the
        // hint and restores ssidDefaultColor for any other text.
        ssidInput.setText(tapToSelectHint);
        ssidDefaultColor = ssidInput.getTextColor();
        ssidInput.setTextColor(getResources().getColor(R.color.text_color_gray));

        ssidInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                String ssid = s.toString();
                if (ssid.equals(tapToSelectHint)) {
                    ssidInput.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    ssidInput.setTextColor(ssidDefaultColor);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submitWifiInput();
                break;
            case R.id.edit_ssid:
                showSsidPopup();
                break;
            case R.id.tv_manual_setup:
                goToManualSetup();
                break;
            // The mask only gets this listener once a popup has been shown (see showSsidPopup).
            case R.id.bg:
                if (ssidPopup != null) {
                    ssidPopup.dismiss();
                }
                maskView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void goToFallbackPage() {
        showOrHideFragment(ZinkWifiInputFragment2.newInstance(statusInfo), true);
    }

    private void goToManualSetup() {
        // Passes the latest 5G flag, which may have been updated by a later SSID list load.
        showOrHideFragment(ZinkWifiInput5gFragment.newInstance(statusInfo, supports5g), true);
    }

    private void showSsidPopup() {
        // A new PopupWindow is built on each opening, but the adapter and ssidList are reused, so
        // earlier results show until the reload finishes.
        View content = View.inflate(getActivity(), R.layout.layout_popupwindow_ssid_list, null);
        final ListView lst = (ListView)content.findViewById(R.id.lv_popupwindow_list);
        TextView refresh = (TextView) content.findViewById(R.id.tv_refresh);
        final ProgressBar progressBar = (ProgressBar)content.findViewById(R.id.pb_loading);

        if (ssidList == null) {
            ssidList = new ArrayList<>();
        }
        if (ssidAdapter == null) {
            ssidAdapter = new SsidAdapter(getContext());
        }
        lst.setAdapter(ssidAdapter);

        int loc[] = new int[2];
        ssidInput.getLocationOnScreen(loc);
        loc[1] += ssidInput.getHeight();

        int screenH = DisplayUtils.getScreenHeight(getContext());

        ssidPopup = new PopupWindow(content, DisplayUtils.getScreenWidth(getContext()), getResources().getDimensionPixelOffset(R.dimen.x286));
        ssidPopup.setOutsideTouchable(true);
        maskView.setVisibility(View.VISIBLE);
        ssidPopup.setAnimationStyle(R.style.SsidPopupWindowAnimation);
        // y = screen height minus popup height anchors the popup to the bottom edge. For example,
        // a 1920 px screen and a 572 px popup place its top at 1348.
        ssidPopup.showAtLocation(ssidInput, Gravity.LEFT | Gravity.TOP,
                0, screenH - getResources().getDimensionPixelOffset(R.dimen.x286));
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSsidList(progressBar, lst);
            }
        });
        // Dismissal by any route (outside touch, mask tap or item pick) hides the mask through
        // this listener.
        ssidPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskView.setVisibility(View.GONE);
            }
        });

        maskView.setOnClickListener(this);

        // The list loads right away on each opening, and the refresh link repeats the same
        // request.
        loadSsidList(progressBar, lst);
    }

    private void loadSsidList(final ProgressBar progressBar, final ListView lst) {
        // The spinner replaces the list until a response arrives. The swap back runs for success
        // and failure alike.
        progressBar.setVisibility(View.VISIBLE);
        lst.setVisibility(View.GONE);
        DeviceApi2.getWlanInfo(new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, final JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        lst.setVisibility(View.VISIBLE);
                    }
                });
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    try {
                        if (response.has("is_sup_5g")) {
                            supports5g = response.getInt("is_sup_5g");
                        }
                        // If "data" is missing, the exception is thrown before clear(), so the
                        // previous SSIDs stay listed. On success, the list is emptied and refilled
                        // in response order.
                        JSONArray js = response.getJSONArray("data");
                        if (ssidList == null)  {
                            ssidList = new ArrayList<>();
                        } else {
                            ssidList.clear();
                        }
                        for (int i = 0; i < js.length(); i++) {
                            ssidList.add(js.getString(i));
                        }
                        // Adapter and hint updates are posted to the UI thread because they touch
                        // views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBandTip(supports5g);
                                ssidAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only a value of exactly 1 selects the 5G-capable wording.
     */
    private void updateBandTip(int supports5g) {
        if (supports5g == 1) {
            bandTipView.setText(R.string.txt_zink_wifi_input_auto_tip2_support_5g);
        } else {
            bandTipView.setText(R.string.txt_zink_wifi_input_auto_tip2);
        }
    }

    /**
     * Reads the fragment's ssidList directly, so notifyDataSetChanged after a reload is enough to
     * show new entries. getCount returns 0 while the list is null.
     */
    private class SsidAdapter extends BaseAdapter {

        private Context context;

        public SsidAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return ssidList != null ? ssidList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ssidList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ssidText;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.devadd_item_ssid_list, null);
                ssidText = (TextView)convertView.findViewById(R.id.tv_ssid);
                // The row's TextView is stored as the tag so recycled rows skip findViewById.
                convertView.setTag(ssidText);
            } else {
                ssidText = (TextView)convertView.getTag();
            }
            final String ssid = (String)getItem(position);
            ssidText.setText(ssid);
            // Picking a row fills the SSID and looks up a saved password under
            // "key_zink_wifi_password-" plus the SSID, clearing the field if none is stored.
            // Dismissing the popup also hides the mask.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ssidInput.setText(ssid);
                    String stored_pwd = GlobalPrefs.getString("key_zink_wifi_password-" + ssid, null);
                    if (TextUtils.isEmpty(stored_pwd)) {
                        passwordInput.setText("");
                    } else {
                        passwordInput.setText(stored_pwd);
                    }
                    ssidPopup.dismiss();
                }
            });
            return convertView;
        }
    }

    protected void submitWifiInput() {
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The checks run in order. An empty SSID, or one still equal to the hint, shows a toast
        // and the SSID tip. A non-empty password under 8 characters shows the password tip, so
        // "abc123" (6) is rejected. An empty password passes.
        if (TextUtils.isEmpty(ssid) || ssid.equals(tapToSelectHint)) {
            ResourceHelper.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            tipView.setText(R.string.text_zink_wifi_input_tip3_ssid);
            tipView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(password) && password.length() < 8) {
            tipView.setText(R.string.text_zink_wifi_input_tip3_pwd);
            tipView.setVisibility(View.VISIBLE);
        } else if (isStateActive()) {
            // An empty password is never saved, so it cannot overwrite one stored earlier for that
            // SSID.
            if (!TextUtils.isEmpty(password)) {
                GlobalPrefs.putString("key_zink_wifi_password-" + ssid, password);
            }
            connectWifi(ssid, password);
        }
    }

    protected void connectWifi(String ssid, String wifi_password) {
        // The dialog cannot be closed by an outside tap and is dismissed only when the login
        // result is handled.
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);

        DeviceApi2.loginDevice(ssid, wifi_password, statusInfo.wirelessDeviceCount, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int resultCode, JSONObject data) {
                try {
                    // is_new is read before the result code is checked, and any exception
                    // (including null data) yields false. ZinkWifiConnectFragment later uses this
                    // flag to decide whether to run its older-list scan.
                    statusInfo.is_new_platform_dev = data.has("is_new") && (data.getInt("is_new") == 1);
                } catch (Exception ignored) {
                    statusInfo.is_new_platform_dev = false;
                }

                if (ErrorCodes.isSuccessCode(resultCode)) {
                    // On success, TextUtil.disconnectWifi is called, and a background thread waits
                    // five seconds before checking connectivity so the blocking sleep stays off
                    // the UI thread.
                    TextUtil.disconnectWifi(activity);

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Wait 5 seconds before checking the network state.
                            try {
                                Thread.sleep(5 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ConnectivityManager conMan = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifiNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                                    loadingDialog.dismiss();

                                    // && binds tighter than ||, so this reads "mobile connected or
                                    // Wi-Fi connected". Wi-Fi that passes isConnectedToApWifi goes
                                    // to ConnectingFragment. Any other connection goes to
                                    // ZinkWifiConnectFragment to poll for devices. No connection
                                    // at all also goes to ConnectingFragment.
                                    if (mobNetInfo != null && mobNetInfo.isConnected() || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                                        if (wifiNetInfo != null && wifiNetInfo.isConnected() && isConnectedToApWifi()) {// WIFI connected
                                            showOrHideFragment(ConnectingFragment.newInstance(statusInfo), true);
                                        }
                                        else {
                                            showOrHideFragment(ZinkWifiConnectFragment.newInstance(statusInfo), true);
                                        }
                                    }
                                    else {
                                        showOrHideFragment(ConnectingFragment.newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    }).start();
                }
                else {
                    // On failure, only the dialog is closed, and the user stays on this screen to
                    // try again.
                    loadingDialog.dismiss();
                }

            }
        });
    }
}
