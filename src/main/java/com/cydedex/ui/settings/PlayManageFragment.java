/*
 * Shows a single gyroscope toggle and persists it as the use_gyroscope boolean in PlayerPrefs,
 * which reads as true when nothing is stored.
 */
package com.cydedex.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.PlayerPrefs;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class PlayManageFragment extends SwipeBackFragment implements LoadingSwitch.OnSwitchListener{

    private TextTextItemView gyroItem;
    private LoadingSwitch gyroSwitch;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_fragment_play_manage, null);
    }

    @Override
    protected void initViews() {
        gyroItem = (TextTextItemView) findView(R.id.item_gyro);
        gyroSwitch = gyroItem.getLoadingSwitchView();
        // The checked listener writes each new state straight to PlayerPrefs, so the screen has no
        // separate save step.
        gyroSwitch.setOnCheckedChangedListener(checkedListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.setting_play_mgr);
        boolean gyro = PlayerPrefs.getBoolean("use_gyroscope", true);
        gyroSwitch.setState(gyro ? 1 : 0);
    }

    @Override
    public void onSwitchClick(View view, int currentState) {
        if (view == gyroSwitch) {
            // Here currentState is the state before the click, so check is its opposite, and the
            // switch and the pref both get that value.
            boolean check = currentState != 1;
            gyroSwitch.setState(check ? 1 : 0);
            PlayerPrefs.putBoolean("use_gyroscope", check);
        }
    }

    LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int currentState) {
            if (view == gyroSwitch) {
                // Here currentState is the new state, so 1 stores true.
                PlayerPrefs.putBoolean("use_gyroscope", currentState == 1);
            }
        }
    };

}
