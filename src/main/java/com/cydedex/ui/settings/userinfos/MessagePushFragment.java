/*
 * Shows one switch that mirrors the global boolean preference "run_after_exit" (true when it was
 * never set) and writes each toggle straight back to that preference. initViews grabs the item and
 * its LoadingSwitch, and initData must run after it because it uses both fields to set the initial
 * state and attach the listener.
 */
package com.cydedex.ui.settings.userinfos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class MessagePushFragment extends SwipeBackFragment {

    private TextTextItemView pushItemView;
    private LoadingSwitch switchView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.setting_fragment_msg_push_manage, null);
    }

    @Override
    protected void initViews() {
        pushItemView = (TextTextItemView) findView(R.id.item_msg_push_switch);
        switchView = pushItemView.getLoadingSwitchView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.title_msg_push);
        boolean runAppAfterExit = GlobalPrefs.getBoolean("run_after_exit", true);
        // The item takes an int state, so true maps to 1 and false to 0.
        pushItemView.setSwitchState(runAppAfterExit ? 1 : 0);
        switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int state) {
                // Only state 1 counts as on; any other state stores false.
                boolean on = state == 1;
                GlobalPrefs.putBoolean("run_after_exit", on);
            }
        });
    }
}
