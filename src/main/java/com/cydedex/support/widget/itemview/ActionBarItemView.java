/*
 * Builds a divider line and an icon from an inflated layout, set up from styled attributes, and
 * passes enabled and selected state on to the icon so its drawable can follow those states.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;

public class ActionBarItemView extends LinearLayout {
    private View mLeftLine;
    private ImageView mIvIcon;
    public ActionBarItemView(Context context) {
        this(context,null);
    }

    public ActionBarItemView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ActionBarItemView(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        inflate(context, R.layout.itemview_actionbar,this);
        // Both children must be found before setEnabled below, since the override touches mIvIcon.
        mLeftLine = findViewById(R.id.item_left_line);
        mIvIcon = (ImageView) findViewById(R.id.image_view);
        final TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.ActionBarItemView);
        // Attributes are read by index: 0 shows the line (default true), 2 enables the item
        // (default true), 1 is the icon resource.
        boolean isShowLeftLine = a.getBoolean(0,true);
        boolean isEnable = a.getBoolean(2,true);
        int background = a.getResourceId(1,-1);
        a.recycle();

        // INVISIBLE keeps the line's space in the row, unlike GONE.
        mLeftLine.setVisibility(isShowLeftLine ? VISIBLE : INVISIBLE);
        setEnabled(isEnable);
        mIvIcon.setImageResource(background);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIvIcon.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        mIvIcon.setSelected(selected);
    }

    public void setImageRes(int res_id){
        mIvIcon.setImageResource(res_id);
    }
}
