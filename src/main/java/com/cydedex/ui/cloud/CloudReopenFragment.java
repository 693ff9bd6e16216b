/*
 * Shows the renewal prompt: a description, a "learn more" label after it, and a button that opens
 * the device's page when the device is owned and otherwise shows a permission toast. initViews
 * picks the text by language first, and the brand check then overrides that choice. In the default
 * branch the label becomes a tappable, underlined span in the accent color that opens the cloud
 * service page. In the brand branch it is appended as plain text. createContentView must run
 * before initViews, because it reads the device argument and finds the views.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.BrowserLauncher;

public class CloudReopenFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView linkText;
    private LoadingBtn reopenButton;
    private String descriptionText;
    private String linkLabel;

    private DeviceItem deviceItem;

    public static CloudReopenFragment newInstance(DeviceItem deviceItem) {
        CloudReopenFragment reopenFragment = new CloudReopenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        reopenFragment.setArguments(bundle);
        return reopenFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        View root = inflater.inflate(R.layout.fragment_reopen_cloud, null);
        linkText = (TextView) root.findViewById(R.id.mTv_http);
        reopenButton = (LoadingBtn) root.findViewById(R.id.mBt_submit);
        return root;
    }

    @Override
    protected void initViews() {

        if (CydedexApp.getLanguageCode() == "zh") {
            descriptionText = "开通订阅服务,你可以随时查看你的云存储视频.";
            linkLabel = "了解更多";
        } else {
            descriptionText = "With Lumora cloud service, you can get continuous\n" +
                    " cloud recording and access your footage\n" +
                    " from anywhere.";
            linkLabel = "Learn more";
        }

        // The brand check comes after the language check, so this brand shows its English text and
        // label whatever the language.
        if (BrandConfig.isCloudPlanBrand()) {
            descriptionText = "With Northgate Cloud Plan, get continuous\n" +
                    " cloud recording and access your footage from\n" +
                    " anywhere.";
            linkLabel = "Learn more";

            linkText.setText(descriptionText);
            // Appended as plain text with no span, so in this branch the label cannot be tapped.
            linkText.append(linkLabel);
        } else {
            linkText.setText(descriptionText);
            SpannableString spanText = new SpannableString(linkLabel);
            // The span covers the whole label, from 0 to linkLabel.length().
            // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing to cover text inserted at
            // either end.
            spanText.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.color_accent));
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    BrowserLauncher.openCloudService(activity);
                }
            }, 0, linkLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A highlight color of 0 is fully transparent, so tapping the label draws no colored
            // box behind it.
            linkText.setHighlightColor(0);
            linkText.append(spanText);
            // LinkMovementMethod is what passes touches to the ClickableSpan. Without it the label
            // would draw as a link but do nothing on tap.
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Non-owned devices only look disabled. The listener is still set below, and onClick shows
        // the permission toast for them.
        if (!deviceItem.isOwned()) {
            reopenButton.setBackgroundResource(R.drawable.adddev_btn_disable);
            reopenButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        }
        reopenButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        if (deviceItem.isOwned()) {
            BrowserLauncher.openFormattedPage(activity, deviceItem.physical_id);
        } else {
            Toast.makeText(getContext(), R.string.txt_cloud_lead_open_permission, Toast.LENGTH_SHORT).show();
        }
    }
}
