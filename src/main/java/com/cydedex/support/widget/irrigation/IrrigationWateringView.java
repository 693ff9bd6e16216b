/*
 * Renders one row of a watering task list: a zone name, a minute count, and one of three
 * containers chosen by a WateringStatus (idle with a start label, watering with an animated icon
 * and a stop label, or finished/interrupted with a status icon). updateViewInfo fills the row from
 * a HoleItem and hands off to updateWateringStatus, which switches containers, starts the frame
 * animation when watering and rewrites the minute texts. Taps on the start or stop label or
 * anywhere else on the row reach one WateringViewClickListener as a WateringClickType; the row's
 * status changes only through updateWateringStatus.
 */
package com.cydedex.support.widget.irrigation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.HoleItem;
import com.cydedex.support.util.Logger;

/**
 * Irrigation watering_task_list item view
 */

public class IrrigationWateringView extends FrameLayout implements View.OnClickListener {


    private TextView tv_pipe_name;
    private TextView tv_watering_time_info;
    private TextView tv_remailing_time;

    private TextView tv_last_min;

    /**
     * Exactly one of these three containers is visible at a time, chosen in updateWateringStatus.
     */
    private View container_type_normal;
    private View container_type_watering;
    private View container_type_finished_interupted;

    private TextView tv_watering_status;
    private ImageView iv_watering_status;

    private TextView tv_type_normal_watering;
    private ImageView iv_watering_anim;
    /**
     * Set each time startWateringAnim runs; null until the first watering status.
     */
    private AnimationDrawable mAnimation;

    private TextView tv_type_watering_stop;

    private WateringViewClickListener mWateringViewClickListener;

    public enum WateringStatus{
        WATERING_STATUS_NORMAL,
        WATERING_STATUS_WATERING,
        WATERING_STATUS_FINISHED,
        WATERING_STATUS_INTERUPTED,
    }

    public enum WateringClickType{
        START_WATERING,
        STOP_WATERING,
        OTHERS_VIEWS,
    }

    /**
     * Mirrors the last status given to updateWateringStatus, which getWateringStatus returns.
     */
    private WateringStatus wateringStatus = WateringStatus.WATERING_STATUS_NORMAL;

    public IrrigationWateringView(Context context) {
        this(context, null);
    }

    public IrrigationWateringView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public IrrigationWateringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.layout_irrigation_watering_view, this);

        tv_pipe_name = (TextView) findViewById(R.id.tv_pipe_name);
        tv_watering_time_info = (TextView) findViewById(R.id.tv_watering_time_info);

        container_type_normal = findViewById(R.id.container_type_normal);
        tv_last_min = (TextView) findViewById(R.id.tv_last_min);
        tv_type_normal_watering = (TextView) findViewById(R.id.tv_type_normal_watering);


        container_type_watering = findViewById(R.id.container_type_watering);
        iv_watering_anim = (ImageView) findViewById(R.id.iv_watering_anim);
        tv_remailing_time = (TextView) findViewById(R.id.tv_remailing_time);
        tv_type_watering_stop = (TextView) findViewById(R.id.tv_type_watering_stop);


        container_type_finished_interupted = findViewById(R.id.container_type_finished_interupted);
        iv_watering_status = (ImageView) findViewById(R.id.iv_watering_status);
        tv_watering_status = (TextView) findViewById(R.id.tv_watering_status);

        tv_type_normal_watering.setOnClickListener(this);
        tv_type_watering_stop.setOnClickListener(this);
        // The row itself also listens, so taps outside the two labels arrive with the row as v and
        // are reported as OTHERS_VIEWS.
        setOnClickListener(this);

        // Must run after all lookups above because it touches every container and text; it starts
        // the row in the idle layout showing 10 minutes.
        updateWateringStatus(WateringStatus.WATERING_STATUS_NORMAL, 10);

    }


    private void startWateringAnim() {
        // The cast requires the layout to give this image an AnimationDrawable background.
        // Stopping a running animation before start makes it replay from the first frame, and
        // setOneShot(false) makes it loop until stopped.
        mAnimation = (AnimationDrawable) iv_watering_anim.getBackground();
        mAnimation.setOneShot(false);
        if (mAnimation.isRunning()) {
            mAnimation.stop();
        }
        mAnimation.start();
    }

    public WateringStatus getWateringStatus() {
        return this.wateringStatus;
    }


    @Override
    public void onClick(View v) {

        // Without a listener every click is ignored.
        if (null == mWateringViewClickListener) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_type_normal_watering:
                mWateringViewClickListener.onClickListener(this, WateringClickType.START_WATERING);
                break;

            case R.id.tv_type_watering_stop:
                mWateringViewClickListener.onClickListener(this, WateringClickType.STOP_WATERING);
                break;

            default:
                mWateringViewClickListener.onClickListener(this, WateringClickType.OTHERS_VIEWS);
                break;
        }
    }

    public void setWateringTimeInfo(Drawable drawableLeft, String info, int colorRID) {
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; with empty bounds the icon would not show. colorRID is a color
        // resource id.
        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());

        tv_watering_time_info.setTextColor(getResources().getColor(colorRID));
        tv_watering_time_info.setCompoundDrawables(drawableLeft, null, null, null);
        tv_watering_time_info.setText(info);
    }


    public void setWateringViewClickListener(WateringViewClickListener listener) {
        mWateringViewClickListener = listener;
    }

    public interface WateringViewClickListener {
        public void onClickListener(View view, WateringClickType type);
    }

    public void updateRemainTimeInfo(int remainTime) {
        tv_remailing_time.setText(getResources().getString(R.string.watering_remaining_time, remainTime));
    }

    public void updateViewInfo(HoleItem holeItem) {
        // holeItem must be non-null; it is logged in full before use.
        Logger.i("holeItem = "+ holeItem.toJsonObj().toString());
        // An unnamed zone falls back to the pre_zone string formatted with its hole_id.
        if(TextUtils.isEmpty(holeItem.name)){
            tv_pipe_name.setText(getResources().getString(R.string.pre_zone, holeItem.hole_id));
        }else{
            tv_pipe_name.setText(holeItem.name);
        }
        tv_last_min.setText(String.valueOf(holeItem.sprinkle_time));
        tv_remailing_time.setText(getResources().getString(R.string.watering_remaining_time, holeItem.sprinkle_time));
        // watering == 1 means the zone is running; any other value shows the idle layout, so
        // finished and interrupted states are never chosen here.
        if (1 == holeItem.watering) {
            updateWateringStatus(WateringStatus.WATERING_STATUS_WATERING, holeItem.sprinkle_time);
        } else {
            updateWateringStatus(WateringStatus.WATERING_STATUS_NORMAL, holeItem.sprinkle_time);
        }
    }

    /**
     * 更新view 状态
     *
     * @param statusType the view status
     * @param min        显示的浇灌时间（分钟）
     */
    public void updateWateringStatus(WateringStatus statusType, int min) {
        this.wateringStatus = statusType;
        switch (statusType) {
            case WATERING_STATUS_WATERING:

                container_type_normal.setVisibility(View.GONE);
                container_type_watering.setVisibility(View.VISIBLE);
                container_type_finished_interupted.setVisibility(View.GONE);

                // The animation restarts on every call with this status, including repeated
                // updateViewInfo calls for a running zone.
                startWateringAnim();
                break;

            case WATERING_STATUS_FINISHED:
                container_type_normal.setVisibility(View.GONE);
                container_type_watering.setVisibility(View.GONE);
                container_type_finished_interupted.setVisibility(View.VISIBLE);

                iv_watering_status.setImageResource(R.drawable.icon_watering_finished);
                // Finished rows format min with watering_finished_time, interrupted rows with
                // watering_remaining_time, so the same min argument is shown through different
                // templates.
                tv_watering_status.setText(getResources().getString(R.string.watering_finished_time, min));
                break;

            case WATERING_STATUS_INTERUPTED:
                container_type_normal.setVisibility(View.GONE);
                container_type_watering.setVisibility(View.GONE);
                container_type_finished_interupted.setVisibility(View.VISIBLE);

                iv_watering_status.setImageResource(R.drawable.icon_watering_interupted);
                tv_watering_status.setText(getResources().getString(R.string.watering_remaining_time, min));
                break;

            // WATERING_STATUS_NORMAL lands here: only the idle container with its start label is
            // shown.
            default:
                container_type_normal.setVisibility(View.VISIBLE);
                container_type_watering.setVisibility(View.GONE);
                container_type_finished_interupted.setVisibility(View.GONE);
                break;
        }

        // Runs for every status, so the minute count and the remaining-time text both show min
        // after the call.
        updateWateringTime(min);
        updateRemainTimeInfo(min);

        invalidate();
    }

    /**
     * 刷新浇灌时间
     */
    public void updateWateringTime(int min) {
        tv_last_min.setText(String.valueOf(min));
    }


}
