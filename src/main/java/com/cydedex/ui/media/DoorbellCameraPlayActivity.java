/*
 * Plays a doorbell camera, showing the window over the lock screen and turning the screen on. It
 * passes the "call_state" extra to CallingController on creation and on each new intent. For play
 * types other than 1 and 2 it shows a call fragment in place of the base player. The controller is
 * released on destroy.
 */
package com.cydedex.ui.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlayerFragment;

public class DoorbellCameraPlayActivity extends CameraPlayActivity {

    private PlayerFragment playFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (getIntent() != null) {
            int nCallState = getIntent().getIntExtra("call_state", 0);
            CallingController.getInstance().updateCallState(nCallState);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A reused instance receives the new call state here; a missing extra reports 0.
        super.onNewIntent(intent);

        if (intent != null) {
            int nCallState = intent.getIntExtra("call_state", 0);
            CallingController.getInstance().updateCallState(nCallState);
        }
    }

    @Override
    public void setPlayType(int type) {
        // Types 1 and 2 keep the base behaviour. Any other type shows CallFragment with play_type
        // 0, the launch intent's call state and the current channel.
        if (type == 1 || type == 2) {
            super.setPlayType(type);
            return;
        }

        playType = type;

        playFragment = (PlayerFragment) getCurrentFragment();
        playFragment = CallFragment.newInstance3(deviceItem);
        playFragment.getArguments().putInt("play_type", 0);
        playFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
        playFragment.getArguments().putInt("dev_channel", currentChannel);

        switchFragment(playFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CallingController.release();
    }
}
