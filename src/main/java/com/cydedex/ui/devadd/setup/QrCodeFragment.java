/*
 * Shows the Wi-Fi details as a QR code for the device to scan, along with a guide-video link and a
 * next button. The arguments carry the status info, the SSID, the password and the device count,
 * and onCreate copies them into fields. initViews then starts a background task that encodes the
 * payload into a 600 by 600 bitmap and places it in the image view when done. Next leads to
 * WifiConnectFragment, which waits for devices to report in.
 */
package com.cydedex.ui.devadd.setup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

public class QrCodeFragment extends AddDevBaseFragment implements View.OnClickListener{

    private String ssid;
    private String password;
    private int deviceCount;
    
    private View nextButton;
    private View videoButton;
    private ImageView qrImage;
    private TextView guideText;
    
    /**
     * Sends the SSID, password and count as fragment arguments, so onCreate can read the values
     * back.
     */
    public static QrCodeFragment newInstance(StatusInfo statusInfo, String ssid, String pwd, int deviceCount) {
        
        QrCodeFragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putString("extra_wifi_ssid", ssid);
        args.putString("extra_wifi_pwd", pwd);
        args.putInt("extra_device_count", deviceCount);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ssid = getStringArg("extra_wifi_ssid");
        password = getStringArg("extra_wifi_pwd");
        // Falls back to 1 when the count argument is absent.
        deviceCount = getIntArg("extra_device_count", 1);
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        
        return inflater.inflate(R.layout.devadd_ezlink_fragment_qrcode, null);
    }

    @Override
    protected void initViews() {
        
        qrImage = (ImageView) findView(R.id.iv_qrcode);
        videoButton = findView(R.id.iv_video);
        nextButton = findView(R.id.tv_next);
        guideText = (TextView) findView(R.id.txt_ezlink_guide_video);
        
        // Runs only after qrImage has been looked up, because the task draws its result into that
        // view.
        generateQrCode();
        
        videoButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        
        
        String firstPart = getString(R.string.txt_ezlink_guide_video_1);
        String secondPart = getString(R.string.txt_ezlink_guide_video_2);
        
        // Builds the guide line from two strings, the first part in black and the second in the
        // accent colour; for example, parts of 5 and 4 characters give spans 0 to 5 and 5 to 9.
        SpannableStringBuilder style = new SpannableStringBuilder(firstPart + secondPart);
        style.setSpan(new ForegroundColorSpan(ResourceHelper.getColor(R.color.text_color_black)), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(ResourceHelper.getColor(R.color.color_accent)), firstPart.length(), firstPart.length() + secondPart.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        guideText.setText(style);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }
    
    private void generateQrCode() {
        
        QrCodeTask qrTask = new QrCodeTask();
        // Joins the payload lines with newlines: the SSID and password, plus the user id and
        // device count when the resource flag is set. For example, SSID "Home", password "pw1" and
        // count 2 give "Home\npw1\n<user id>\n2".
        if (ResourceHelper.getBoolean(R.bool.qr_code_contains_userid))
        {
            qrTask.execute(ssid + "\n" + password + "\n" + AccountManager2.getUserId() + "\n" + deviceCount);
        }else 
        {
            qrTask.execute(ssid + "\n" + password);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_video:
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String host = HostConfig.getHost(HostConfig.HostType.HOST_TYPE_FILE_SERVER).replace("https:", "http:");
            String path = HostConfig.fileGetPath + "?" + ResourceHelper.getString(R.string.ezlink_guide_video_link);
            Logger.debug("host + path = " + host + path);
            // Opened with ACTION_VIEW and typed as video/mp4, so an installed player can handle
            // the address.
            Uri uri = Uri.parse(host + path);
            intent.setDataAndType(uri, "video/mp4");
            startActivity(intent);
            break;
        case R.id.tv_next:
            showOrHideFragment(WifiConnectFragment.newInstance(statusInfo), true);
            break;
        }
    }
    
    private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {
        
        @Override
        protected Bitmap doInBackground(String... params) {
            
            // Runs off the main thread; only the first parameter is encoded.
            return generateBitmap(params);
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            
            // onPostExecute runs on the main thread, so updating the image view here is allowed.
            showQrCode(result);
        }
        
        protected Bitmap generateBitmap(String... params) {
            return com.google.zxing.encoding.EncodingHandler.createQRCode(params[0], 600, 600, null);
        }
        
        protected void showQrCode(Bitmap bitmap) {
            
            // A null or recycled bitmap leaves the image view unchanged.
            if (bitmap != null && !bitmap.isRecycled()) {
                qrImage.setImageBitmap(bitmap);
            }
        }
    }
}
