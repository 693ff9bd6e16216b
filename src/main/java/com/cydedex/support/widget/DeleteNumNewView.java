/*
 * Shows a delete-count label inside an inflated layout, either as an icon followed by formatted
 * count text or as plain "next" text. The container is enabled only when the count is positive.
 * Two ImageSpans, one for each icon state, are built once in initViews and reused by every
 * setDeleNum call. The text stays in the white colour resource in both states, so only the icon
 * and the enabled state show the difference.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;

public class DeleteNumNewView extends FrameLayout {

    private ImageSpan mImageSpanDisable;
    private ImageSpan mImageSpanEnable;
    private TextView mTv;
    private Drawable mDisable;
    private Drawable mEnable;

    public DeleteNumNewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public DeleteNumNewView(Context context) {
        super(context);
        initViews(context);
    }

    public DeleteNumNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // The inflated layout is added as the only child, and the text view is then found inside
        // it.
        LinearLayout il = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_events_delitem_new, null);
        this.addView(il);
        mTv = (TextView) findViewById(R.id.tv_delete_item_num);


        mDisable = ResourceHelper.getAppResources().getDrawable(R.drawable.event_deletbuttonicon_disable);
        // ImageSpan measures and draws using the drawable's bounds, so each drawable is given its
        // intrinsic size first.
        mDisable.setBounds(0, 0, mDisable.getIntrinsicWidth(), mDisable.getIntrinsicHeight());
        mImageSpanDisable = new ImageSpan(mDisable, ImageSpan.ALIGN_BASELINE);

        mEnable = ResourceHelper.getAppResources().getDrawable(R.drawable.event_deletbuttonicon_normal);
        mEnable.setBounds(0, 0, mEnable.getIntrinsicWidth(), mEnable.getIntrinsicHeight());
        mImageSpanEnable = new ImageSpan(mEnable, ImageSpan.ALIGN_BASELINE);

        // Starts in the empty state, with the disabled icon, a count of 0 and the view disabled.
        setDeleNum(0);
    }


    public void setDeleNum(int num) {
        if (num <= 0) {
            // The span covers all four placeholder characters from 0 to 4, so the icon replaces
            // that text; two spaces then separate it from the count.
            SpannableString spannable = new SpannableString("icon");
            spannable.setSpan(mImageSpanDisable, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTv.setText(spannable);
            // Zero or negative counts always display 0.
            mTv.append("  " + ResourceHelper.getStringFormat(R.string.txt_events_delete_text, 0));
            mTv.setTextColor(ResourceHelper.getColor(R.color.text_color_white));
            // setEnabled acts on this container, so while it is disabled it doesn't perform clicks
            // set on it.
            setEnabled(false);
        } else {
            SpannableString spannable = new SpannableString("icon");
            spannable.setSpan(mImageSpanEnable, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTv.setText(spannable);
            mTv.append("  " + ResourceHelper.getStringFormat(R.string.txt_events_delete_text, num));
            mTv.setTextColor(ResourceHelper.getColor(R.color.text_color_white));
            setEnabled(true);
            mTv.invalidate();
        }
    }

    public void setSelectNum(int num) {
        if (num <= 0) {
            // Unlike setDeleNum, this shows text only, without an icon, and follows the same rule
            // of showing 0 for non-positive counts.
            mTv.setText(ResourceHelper.getStringFormat(R.string.txt_events_next_text, 0));
            mTv.setTextColor(ResourceHelper.getColor(R.color.text_color_white));
            setEnabled(false);
        } else {
            mTv.setText(ResourceHelper.getStringFormat(R.string.txt_events_next_text, num));
            mTv.setTextColor(ResourceHelper.getColor(R.color.text_color_white));
            setEnabled(true);
            mTv.invalidate();
        }
    }
}
