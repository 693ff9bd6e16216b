/*
 * Plays an alarm's video in a VideoViewEx with a MediaController, using a local copy when
 * MediaFileUtils reports one exists for the alarm's video URL. All setup happens in initViews: it
 * resolves the path, shows a loading dialog, starts playback and attaches listeners. Preparing or
 * failing closes the dialog, and completion or the back key finishes the activity. Tapping the
 * root container toggles the controller.
 */
package com.cydedex.ui.event.detail.alarm;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.MediaFileUtils;
import com.cydedex.support.widget.playview.VideoViewEx;

/**
 *    description : 警报中mp4播放
 */
public class AlarmVideoFragment extends SwipeBackFragment {

    private AlarmItem alarmItem;
    private VideoViewEx videoView;
    private Dialog loadingDialog;
    private String videoUrl;

    public static AlarmVideoFragment newInstance(AlarmItem item) {
        AlarmVideoFragment fragment = new AlarmVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_alarm_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflating without a parent means the root's layout_ attributes are not applied here.
        return inflater.inflate(R.layout.fragment_alarm_play_mp4, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        alarmItem = (AlarmItem) getSerializableArg("extra_alarm_item");
        // Defaults to the remote URL, replaced below by the local path when a stored copy exists.
        videoUrl = alarmItem.video_file_url;


        if (MediaFileUtils.hasPhoto(getContext(), alarmItem.video_file_url))
            videoUrl = MediaFileUtils.getPhotoPath(alarmItem.video_file_url);

        // Shown before playback starts so it covers the preparing phase; onPrepared or onError
        // dismisses it.
        loadingDialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_wait_please);

        videoView = (VideoViewEx) findView(R.id.video_view);
        videoView.setVideoPath(videoUrl);

        MediaController mediaController = new MediaController(getContext());
        videoView.setMediaController(mediaController);
        videoView.start();

        findView(R.id.root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the container flips the controller between shown and hidden.
                if (mediaController.isShowing())
                    mediaController.hide();
                else
                    mediaController.show();

            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Checked because the error path can also dismiss the dialog.
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishActivity();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();

                ResourceHelper.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error handled, so VideoView neither shows its own error
                // dialog nor calls the completion listener, and the activity stays open showing
                // the toast.
                return true;
            }
        });

        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finishActivity();
                }
                
                // Returning false leaves the key event unconsumed, so other handlers still receive
                // it.
                return false;
            }
        });
    }
}
