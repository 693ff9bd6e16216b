/*
 * Turns a frame into an on/off switch with a loading phase, made of an inflated image and progress
 * bar. The state lives only in these child views: the bar's visibility marks loading and the
 * image's selected flag marks on or off, so setState writes it and getState reads it back. Clicks
 * are taken from the inner image and passed to the plain and switch listeners set on this frame,
 * which decide whether to call switchState.
 */
package com.cydedex.support.widget.newdevicelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydedex.R;

public class LoadingSwitch extends FrameLayout {

    /**
     * These are the codes setState accepts, but getState can only return STATE_OFF, STATE_ON or
     * STATE_LOADING, because cancel leaves no mark of its own in the views.
     */
    public static final int STATE_OFF = 0x00;
    public static final int STATE_ON = 0x01;
    public static final int STATE_LOADING = 0x02;
    public static final int STATE_CANCEL = 0x03;

    private ImageView mImage;
    private ProgressBar mLoadingBar;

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
        // Inflates the layout with no parent and adds it to fill this frame, so both child views
        // exist before the setters or the attribute block below use them.
        if (mImage == null || mLoadingBar == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.newdevicelist_loading_switch, null);
            mImage = (ImageView) view.findViewById(R.id.loading_switch_image);
            mLoadingBar = (ProgressBar) view.findViewById(R.id.loading_switch_pbar);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.cydedex);

            // styleable indices: 10 = image drawable, 11 = progress drawable, 22 = initial state
            Drawable imageDrawable = array.getDrawable(10);
            if (imageDrawable != null) {
                setImageDrawable(imageDrawable);
            }

            Drawable pbarDrawable = array.getDrawable(11);
            if (pbarDrawable != null) {
                setPbarDrawable(pbarDrawable);
            }

            // If the state attribute is missing, it falls back to STATE_OFF, which also clears the
            // image's selection.
            setState(array.getInt(22, STATE_OFF));

            array.recycle();
        }
    }

    public void setImageResource(int imageResource) {
        mImage.setImageResource(imageResource);
    }

    public void setImageDrawable(Drawable imageDrawable) {
        mImage.setImageDrawable(imageDrawable);
    }

    public void setPbarResource(int pbarResource) {
        setPbarDrawable(getResources().getDrawable(pbarResource));
    }

    public void setPbarDrawable(Drawable pbarDrawable) {
        mLoadingBar.setIndeterminateDrawable(pbarDrawable);
    }

    public void setState(int state) {
        // Only STATE_LOADING hides the image and shows the bar. STATE_CANCEL shows the image again
        // and keeps its old selection, so cancelling a load that started from on returns to on.
        mImage.setVisibility(state == STATE_LOADING?INVISIBLE:VISIBLE);
        mLoadingBar.setVisibility(state == STATE_LOADING?VISIBLE:INVISIBLE);
        if (state == STATE_OFF) {
            mImage.setSelected(false);
        } else if (state == STATE_ON) {
            mImage.setSelected(true);
        }
    }

    public int getState() {
        // Loading takes precedence: while the bar is visible the result is 2, whatever the image's
        // selected flag.
        return mLoadingBar.getVisibility() == VISIBLE?STATE_LOADING:
                mImage.isSelected()?STATE_ON:STATE_OFF;
    }

    public int switchState() {
        // Returns the state from before the toggle; while loading nothing changes and 2 comes
        // back.
        int state = getState();
        if (state == STATE_ON) {
            setState(STATE_OFF);
        } else if (state == STATE_OFF) {
            setState(STATE_ON);
        }
        return state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The image carries the click listener, so it must be disabled too for clicks to stop.
        mImage.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    protected OnClickListener mOnClickListener = null;
    protected OnSwitchListener mOnSwitchListener = null;

    final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(LoadingSwitch.this);
            }
            if (mOnSwitchListener != null) {
                // Reports the image's current selection without changing it; toggling is left to
                // the listener, for example through switchState.
                mOnSwitchListener.onSwitchClick(LoadingSwitch.this, v.isSelected()?STATE_ON:STATE_OFF);
            }
        }
    };

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Keeps the listener instead of passing it to the frame, so clicks arrive only through the
        // inner image and listeners receive this switch as the view.
        mOnClickListener = l;
        innerSetImageListener();
    }

    public void setOnSwitchListener(OnSwitchListener l) {
        mOnSwitchListener = l;
        innerSetImageListener();
    }

    private void innerSetImageListener() {
        mImage.setOnClickListener(onClickListener);
    }

    public interface OnSwitchListener {
        void onSwitchClick(View v, int state);
    }
}
