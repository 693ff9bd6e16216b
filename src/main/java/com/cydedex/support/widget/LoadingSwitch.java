/*
 * Wraps a ToggleButton with two ProgressBars so a switch can show a pending state while some
 * outside check runs. setState(STATE_LOADING) uses mHandler to show a progress bar on the side of
 * the toggle's current state after 250 ms. A later setState(STATE_ON/OFF), cancel() or
 * setLoading(false) removes that pending message and hides both bars. getState() works out the
 * loading state only from bar visibility, so the bars are the only record of it. Listeners given
 * to this view are wrapped and handed to the inner toggle, which is where checked changes are
 * reported.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cydedex.R;

/**
 * switch state need to check,e.g. alarm,sensor.Set switch state to STATE_LOADING(at this time,Switch will show ProgressBar instead)
 * at first,and getState() to check next state after checking.
 */
public class LoadingSwitch extends FrameLayout {
    private ToggleButton    mToggleButton;
    private ProgressBar     mOffSidePb, mOnSidePb;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view. Its only job is to turn the delayed SET_LOADING_STATE message into
     * setLoading(true).
     */
    private Handler         mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SET_LOADING_STATE) {
                LoadingSwitch.this.setLoading(true);
            }
        }
    };
    private static final int    SET_LOADING_STATE = 0x1;

    public final static int STATE_OFF = 0;
    public final static int STATE_ON = 1;
    public final static int STATE_LOADING = 2;
    public final static int STATE_CANCEL = 3;
    protected OnCheckedChangedListener mOnCheckedChangedListener;

    public LoadingSwitch(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LoadingSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Guards against inflating the layout a second time if initView runs again. The inflate
        // call attaches the layout's children directly to this FrameLayout.
        if (mToggleButton == null || mOffSidePb == null || mOnSidePb == null) {
            //inflate layout
            View v = LayoutInflater.from(context).inflate(R.layout.loading_switch, this);
            mToggleButton = (ToggleButton) v.findViewById(R.id.toggle_btn);
            mOffSidePb = (ProgressBar) v.findViewById(R.id.pb_left);
            mOnSidePb = (ProgressBar) v.findViewById(R.id.pb_right);
            // The indeterminate tint setters exist only from API 21, so older devices keep the
            // bars' default colours. The off-side bar takes the toggle's main colour and the
            // on-side bar takes its sub colour.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mOffSidePb.setIndeterminateTintList(ColorStateList.valueOf(mToggleButton.getMainColor()));
                mOffSidePb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
                mOnSidePb.setIndeterminateTintList(ColorStateList.valueOf(mToggleButton.getsubColor()));
                mOnSidePb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void setState(int state) {
        if (state == STATE_OFF) {
            mToggleButton.turnOff();
            setLoading(false);
        }
        else if (state == STATE_ON) {
            mToggleButton.turnOn();
            setLoading(false);
        }
        // Hides any bar and clears a pending message before posting a new one, so repeated calls
        // restart the 250 ms delay instead of stacking. Example: setState(STATE_LOADING) followed
        // 100 ms later by setState(STATE_ON) removes the message, and no bar ever appears.
        // STATE_CANCEL and other values change nothing.
        if (state == STATE_LOADING) {
            Message msg = new Message();
            msg.what = SET_LOADING_STATE;
            setLoading(false);
            mHandler.sendMessageDelayed(msg, 250);
        }
    }

    /**
     * Moves the toggle without firing its callback, and only when the state differs. Values other
     * than STATE_ON and STATE_OFF are ignored.
     */
    public void setSwitchState(int state){
        if(state == STATE_ON){
            if(mToggleButton.getState() != STATE_ON){
                mToggleButton.turnOnWithoutCallback();
            }
        }else if(state == STATE_OFF){
            if(mToggleButton.getState() != STATE_OFF){
                mToggleButton.turnOffWithoutCallback();
            }
        }
    }

    public int getSwitchState(){
        return mToggleButton.getState();
    }

    public int getState() {
        int state;

        // A bar counts as loading only while VISIBLE. setLoading(false) uses GONE and
        // setLoading(true) uses INVISIBLE for the other side, so both hidden states read as not
        // loading.
        if (mOnSidePb.getVisibility() == VISIBLE || mOffSidePb.getVisibility() == VISIBLE) {
            state = STATE_LOADING;
        }
        else if (mToggleButton.getCurrentState() == STATE_ON) {
            state = STATE_ON;
        }
        else {
            state = STATE_OFF;
        }
        return state;
    }

    /**
     * Hides the bars, then moves the toggle to the opposite of its current position without a
     * callback.
     */
    public void cancel() {
        setLoading(false);
        if (mToggleButton.getState() == STATE_ON)
            mToggleButton.turnOffWithoutCallback();
        else if (mToggleButton.getState() == STATE_OFF)
            mToggleButton.turnOnWithoutCallback();
    }

    public void toggle() {
        mToggleButton.toggle();
    }

    public void setLoading(boolean loading) {
        if (loading) {
            // Chooses the bar on the side that matches the toggle's current state. Any other state
            // value leaves both bars as they are.
            switch (mToggleButton.getState()) {
            case STATE_OFF:
                mOnSidePb.setVisibility(View.INVISIBLE);
                mOffSidePb.setVisibility(View.VISIBLE);
                break;
            case STATE_ON:
                mOnSidePb.setVisibility(View.VISIBLE);
                mOffSidePb.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
            }
        }
        else {
            // Removing the message here stops a delayed show from bringing a bar back after the
            // state has already been settled.
            mHandler.removeMessages(SET_LOADING_STATE);
            mOnSidePb.setVisibility(View.GONE);
            mOffSidePb.setVisibility(View.GONE);
        }
    }

    protected OnClickListener mOnClickListener = null;

    public interface OnCheckedChangedListener{
        void onCheckedChanged(View v, int checkState);
    }

    /**
     * Returns the state read before flipping; while loading it returns STATE_LOADING and changes
     * nothing. Unlike setSwitchState, it goes through setState and so uses turnOn/turnOff rather
     * than the no-callback variants.
     */
    public int switchState() {
        int state = getState();
        if (state == STATE_ON) {
            setState(STATE_OFF);
        }
        else if (state == STATE_OFF) {
            setState(STATE_ON);
        }
        return state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mToggleButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        mOnClickListener = listener;
        mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(ToggleButton buttonView, int isChecked) {
                if (listener != null) listener.onClick(LoadingSwitch.this);
            }
        });
    }

    /**
     * The wrapper calls listener without a null check, so a null listener must not be passed if
     * the toggle can fire. isChecked is the toggle's int state, forwarded as checkState.
     */
    public void setOnCheckedChangedListener(final OnCheckedChangedListener listener){
        mOnCheckedChangedListener = listener;
        mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(ToggleButton buttonView, int isChecked) {
                listener.onCheckedChanged(LoadingSwitch.this,isChecked);
            }
        });
    }

    public interface OnSwitchListener {
        void onSwitchClick(View view, int state);
    }
}
