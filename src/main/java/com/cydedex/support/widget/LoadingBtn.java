/*
 * A button that swaps its label for an indeterminate progress bar. The constructor inflates a
 * layout holding a text view and a progress bar and styles them from attributes; startLoading and
 * stopLoading then switch which one is visible. Background, text, colours and clickable state go
 * to the inner text view, while enabled and selected state go to both the text view and this
 * container. Clicks on the text view are forwarded to the registered listener with the LoadingBtn
 * itself as the source view.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;

public class LoadingBtn extends LinearLayout {

    private ProgressBar mLoadingBar;
    private TextView mButtonTxt;
    private Drawable mBgDrawable;

    /**
     * The caller's listener; the onClickListener field below relays clicks to it.
     */
    protected OnClickListener mOnClickListener = null;

    public LoadingBtn(Context context) {
        this(context, null);
    }

    public LoadingBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated with no parent, then added with an explicit match-parent width and wrap-content
        // height.
        View mContainer = LayoutInflater.from(context).inflate(R.layout.loading_btn, null);
        mButtonTxt = (TextView) mContainer.findViewById(R.id.loading_btn_txt);
        mLoadingBar = (ProgressBar) mContainer.findViewById(R.id.loading_btn_pbar);
        this.addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Indices into R.styleable.cydedex: 11 is the progress drawable, 4 the text colours, 2 the
        // text and 0 the background.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.cydedex);

        Drawable pbarDrawable = typedArray.getDrawable(11);
        if (pbarDrawable != null) {
            setPbarDrawable(pbarDrawable);
        }

        ColorStateList textColors = typedArray.getColorStateList(4);
        if (textColors != null) {
            setTextColor(textColors);
        }

        CharSequence text = typedArray.getText(2);
        setText(text);

        mBgDrawable = typedArray.getDrawable(0);
        // Goes through the setBackground override below, so the background lands on the text view
        // and a missing attribute leaves it unchanged.
        setBackground(mBgDrawable);

        typedArray.recycle();
    }

    @Override
    public void setBackground(Drawable background) {
        // mButtonTxt is null while the base constructor runs, before the layout is inflated.
        if (background != null && mButtonTxt != null) {
            mButtonTxt.setBackgroundDrawable(background);
        }
    }

    public void setText(int resid) {
        mButtonTxt.setText(resid);
    }

    public void setText(CharSequence text) {
        mButtonTxt.setText(text);
    }

    public void setTextColor(ColorStateList colors) {
        mButtonTxt.setTextColor(colors);
    }

    public void setTextColor(int color) {
        mButtonTxt.setTextColor(color);
    }

    public void setPbarResource(int resid) {
        setPbarDrawable(getResources().getDrawable(resid));
    }

    public void setPbarDrawable(Drawable pbarDrawable) {
        mLoadingBar.setIndeterminateDrawable(pbarDrawable);
    }

    public void startLoading() {
        mButtonTxt.setVisibility(GONE);
        mLoadingBar.setVisibility(VISIBLE);
    }

    public void stopLoading() {
        mButtonTxt.setVisibility(VISIBLE);
        mLoadingBar.setVisibility(GONE);
    }

    /**
     * The loading state comes from the bar's visibility rather than a separate flag.
     */
    public boolean isLoading() {
        return mLoadingBar.getVisibility() == VISIBLE;
    }

    @Override
    public void setSelected(boolean selected) {
        // The null check means a call made before mButtonTxt is assigned only updates this
        // container.
        if (mButtonTxt != null) {
            mButtonTxt.setSelected(selected);
        }
        super.setSelected(selected);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mButtonTxt != null) {
            mButtonTxt.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is stored in mOnClickListener and the forwarding listener is attached to
        // the text view, so the container itself never gets a click listener. hasOnClickListeners
        // reports the stored listener instead.
        mOnClickListener = l;
        mButtonTxt.setOnClickListener(onClickListener);
    }

    @Override
    public boolean hasOnClickListeners() {
        return mOnClickListener != null;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the text view's clickability changes; the container's own flag is left as it is.
        mButtonTxt.setClickable(clickable);
    }

    /**
     * Reports LoadingBtn.this rather than the inner text view, so callers can compare the clicked
     * view with this button.
     */
    final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(LoadingBtn.this);
            }
        }
    };
}
