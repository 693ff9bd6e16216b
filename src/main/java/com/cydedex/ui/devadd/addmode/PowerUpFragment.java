/*
 * Shows the power-up instruction for wireless devices as an image and a line of text. Its submit
 * button opens IpcCountFragment and passes statusInfo along to the count step.
 */
package com.cydedex.ui.devadd.addmode;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class PowerUpFragment extends AddDevBaseFragment {

    protected View submitButton;
    protected ImageView powerUpImage;
    protected TextView titleText;

    /**
     * Packs the StatusInfo under "status_info", the same key the other fragments in this flow use.
     */
    public static PowerUpFragment newInstance(StatusInfo originStatusInfo) {
        Logger.trace();
        PowerUpFragment fragment = new PowerUpFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", originStatusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        titleText = (TextView) findView(R.id.tv_content);
        powerUpImage = (ImageView) findView(R.id.iv_power_up);
        powerUpImage.setImageResource(R.drawable.adddev_wireless_power);
        titleText.setText(R.string.txt_adddev_wireless_power_up);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new IpcCountFragment and shows it through showOrHideFragment.
                showOrHideFragment(IpcCountFragment.newInstance(statusInfo), true);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }
}
