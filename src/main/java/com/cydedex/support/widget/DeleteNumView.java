/*
 * Shows a delete-count label inside an inflated layout, either as an icon followed by formatted
 * count text or as plain "next" text. A positive count switches to the normal icon, the accent
 * colour and an enabled container. Zero or less switches to the disabled icon, grey text and a
 * disabled container showing 0. The two ImageSpans are created once in initViews and reused by
 * each setDeleNum call.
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

public class DeleteNumView extends FrameLayout {

    private ImageSpan mImageSpanDisable;
    private ImageSpan mImageSpanEnable;
    private TextView mNumTextView;
    private Drawable mDisable;
    private Drawable mEnable;

    public DeleteNumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public DeleteNumView(Context context) {
        super(context);
        initViews(context);
    }

    public DeleteNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // The layout is inflated without a parent and then added as this frame's only child; the
        // count text view is looked up afterwards.
        LinearLayout il = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_events_delitem, null);
        this.addView(il);
        mNumTextView = (TextView) findViewById(R.id.tv_delete_item_num);


        mDisable = ResourceHelper.getAppResources().getDrawable(R.drawable.event_deletbuttonicon_disable);
        // Each drawable gets its intrinsic size as bounds, because ImageSpan lays out and draws
        // from those bounds.
        mDisable.setBounds(0, 0, mDisable.getIntrinsicWidth(), mDisable.getIntrinsicHeight());
        mImageSpanDisable = new ImageSpan(mDisable, ImageSpan.ALIGN_BASELINE);

        mEnable = ResourceHelper.getAppResources().getDrawable(R.drawable.event_deletbuttonicon_normal);
        mEnable.setBounds(0, 0, mEnable.getIntrinsicWidth(), mEnable.getIntrinsicHeight());
        mImageSpanEnable = new ImageSpan(mEnable, ImageSpan.ALIGN_BASELINE);

        // Puts the view into its empty, disabled state before any count is set.
        setDeleNum(0);
    }


    public void setDeleNum(int num) {
        if (num <= 0) {
            SpannableString spannable = new SpannableString("icon");
            // The span covers all four placeholder characters, so only the icon shows, followed by
            // two spaces and the count text.
            spannable.setSpan(mImageSpanDisable, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(spannable);
            mNumTextView.append("  " + ResourceHelper.getStringFormat(R.string.txt_events_delete_text, 0));
            mNumTextView.setTextColor(ResourceHelper.getColor(R.color.text_color_gray));
            // Disabling this container means a click listener on it doesn't fire while the count
            // is zero.
            setEnabled(false);
        } else {
            SpannableString spannable = new SpannableString("icon");
            spannable.setSpan(mImageSpanEnable, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(spannable);
            mNumTextView.append("  " + ResourceHelper.getStringFormat(R.string.txt_events_delete_text, num));
            mNumTextView.setTextColor(ResourceHelper.getColor(R.color.color_accent));
            setEnabled(true);
            mNumTextView.invalidate();
        }
    }

    public void setSelectNum(int num) {
        if (num <= 0) {
            // Text only, with no icon; counts of zero or below show 0 in grey and disable the
            // view.
            mNumTextView.setText(ResourceHelper.getStringFormat(R.string.txt_events_next_text, 0));
            mNumTextView.setTextColor(ResourceHelper.getColor(R.color.text_color_gray));
            setEnabled(false);
        } else {
            mNumTextView.setText(ResourceHelper.getStringFormat(R.string.txt_events_next_text, num));
            // Positive counts use the accent colour to mark the action as available.
            mNumTextView.setTextColor(ResourceHelper.getColor(R.color.color_accent));
            setEnabled(true);
            mNumTextView.invalidate();
        }
    }
}
