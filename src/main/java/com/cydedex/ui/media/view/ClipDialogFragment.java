/*
 * Lets the user pick a clip length in minutes on a seek bar, starting at a given time, and hands
 * the choice to an OnClipListener. newInstance packs the orientation, the start time and whether
 * to show the osd option into the arguments, and onCreate reads them back. The orientation then
 * picks the layout, the docking side and the width mode. initView binds the views, restores the
 * last length from UserPrefs, and keeps the end-time label in step with the seek bar, saving each
 * change. Tapping start passes the length and the checkbox state to the listener and dismisses the
 * dialog.
 */
package com.cydedex.ui.media.view;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.library.base.BaseDialogFragment;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.indicator_seekbar.IndicatorSeekBar;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.ClipTipsFragment;

public class ClipDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * These defaults apply when the argument bundle lacks a key. isPortrait drives the layout
     * choice, the window gravity and manualSetWidth.
     */
    private boolean isPortrait = true;
    private boolean showOsd = false;
    /**
     * Changed only by the checkbox listener and passed unchanged to onClip.
     */
    private boolean addOsd = false;
    /**
     * Base time for both labels. The end time is this value plus the chosen minutes.
     */
    private long startTime;
    private ImageButton closeButton;
    private IndicatorSeekBar seekBar;
    private TextView minTimeView, maxTimeView;
    private TextView startButton;
    private TextView startTimeView, endTimeView;
    private TextView tipsView;
    private LinearLayout osdContainer;
    private CheckBox osdCheckBox;

    private OnClipListener listener;

    public ClipDialogFragment setListener(OnClipListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnClipListener {
        /**
         * minute is the seek bar progress at the moment the start button is tapped.
         */
        void onClip(int minute, boolean addOsd);
    }

    /**
     * Builds the dialog through its argument bundle, so the values go wherever the fragment's
     * arguments go. The three keys must match the ones read in onCreate.
     */
    public static ClipDialogFragment newInstance(boolean isPortScreen, long startTime, boolean showOsd) {
        Logger.trace();
        ClipDialogFragment instance = new ClipDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_orientation", isPortScreen);
        args.putLong("extra_start_time", startTime);
        args.putBoolean("extra_show_osd", showOsd);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key falls back to the field default: portrait, start time 0 and no osd row.
        isPortrait = booleanFromArguments("extra_orientation", isPortrait);
        startTime = longFromArguments("extra_start_time", 0L);
        showOsd = booleanFromArguments("extra_show_osd", showOsd);
    }

    @Override
    protected int setLayoutId() {
        Logger.debug("isPortScreen = " + isPortrait);
        // Reads isPortrait, so the orientation argument must already be loaded, as onCreate does.
        return (isPortrait) ? R.layout.media_dialog_clip_port : R.layout.media_dialog_clip_land;
    }

    @Override
    protected void initView() {
        super.initView();

        closeButton = (ImageButton) mRootView.findViewById(R.id.iv_clip_close);
        minTimeView = (TextView) mRootView.findViewById(R.id.tv_min_clip_time);
        maxTimeView = (TextView) mRootView.findViewById(R.id.tv_max_clip_time);

        startButton = (TextView) mRootView.findViewById(R.id.tv_start_clipping);
        seekBar = (IndicatorSeekBar) mRootView.findViewById(R.id.seek_bar);
        startTimeView = (TextView) mRootView.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) mRootView.findViewById(R.id.tv_end_time);
        tipsView = (TextView) mRootView.findViewById(R.id.clip_sub_tips);
        osdContainer = (LinearLayout) mRootView.findViewById(R.id.ll_add_osd);
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when the
        // option is hidden.
        osdContainer.setVisibility(showOsd ? View.VISIBLE : View.INVISIBLE);
        osdCheckBox = (CheckBox) mRootView.findViewById(R.id.cb_add_osd);
        osdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addOsd = isChecked;
            }
        });
        // Restores the last chosen length, defaulting to 1, before the change listener is
        // attached. That is why initView ends with its own call to updateEndTimeText.
        seekBar.setProgress(UserPrefs.getInt("key_clip_length", 1));
        seekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
                // Saves on every change, so the next dialog opens at this length even if the user
                // closes it without clipping.
                UserPrefs.putInt("key_clip_length", ClipDialogFragment.this.seekBar.getProgress());
                updateEndTimeText();
            }

            @Override
            public void onSectionChanged(IndicatorSeekBar thumbSeekBar, int thumbPosOnTick, String textBelowTick, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosition) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        tipsView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        if (BrandConfig.isCustomBrand()) {
            startButton.setTextColor(getActivity().getResources().getColor(R.color.black));
            seekBar.getBuilder()
                    .setIndicatorTextColor(getActivity().getResources().getColor(R.color.black))
                    .apply();

        }

        // The start label is set once. Only the end label follows the seek bar.
        startTimeView.setText(getString(R.string.clip_time_start) + " " + TimeUtil.formatTimeUtcMillis("hh:mm:ss a", startTime));

        updateEndTimeText();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isPortrait) {
            // Portrait dialogs dock at the bottom and landscape ones at the right, each with a
            // matching window animation.
            mWindow.setGravity(Gravity.BOTTOM);
            mWindow.setWindowAnimations(R.style.BottomDialog);
        } else {
            mWindow.setGravity(Gravity.RIGHT);
            mWindow.setWindowAnimations(R.style.RightDialog);
        }
        // The navigation bar is hidden as soon as the dialog starts, not only after the first
        // visibility change.
        mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mWindow.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Hide the navigation bar again whenever the system bars become visible.
                int newVis = Build.VERSION.SDK_INT >= 19 ? 5890 : 1795;
                mWindow.getDecorView().setSystemUiVisibility(newVis);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clip_close:
                dismiss();
                break;
            case R.id.tv_start_clipping:
                Logger.debug("clip length = " + seekBar.getProgress());
                // Reports the current progress as minutes, along with the checkbox state, then
                // closes. A listener must have been set through setListener before this tap.
                listener.onClip(seekBar.getProgress(), addOsd);
                dismiss();
                break;
            case R.id.clip_sub_tips:
                StandardActivity.startStandardActivity(getActivity(), ClipTipsFragment.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean manualSetWidth() {
        // Returns true only for the portrait layout.
        return isPortrait;
    }


    /**
     * update end time.
     */
    private void updateEndTimeText() {
        // The prefix is the end label plus a space. Its length marks where the colored span
        // starts.
        String history = getString(R.string.clip_time_end) + " ";
        // Adds the progress as milliseconds. For example, progress 5 gives 5 * 60 * 1000 = 300000
        // ms after startTime.
        String str = history + TimeUtil.formatTimeUtcMillis("hh:mm:ss a", startTime + seekBar.getProgress() * 60 * 1000);
        SpannableString colorStr = new SpannableString(str);
        //颜色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ResourceHelper.getColor(BrandConfig.isCustomBrand() ? R
                .color.text_color_gray : R.color.color_accent));
        // Colors only the formatted time, from the end of the prefix to the end of the string.
        // Custom brands get gray and all others the accent color.
        colorStr.setSpan(colorSpan, history.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        endTimeView.setText(colorStr);
    }
}
