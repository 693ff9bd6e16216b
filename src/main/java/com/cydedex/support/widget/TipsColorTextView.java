/*
 * Compound view pairing a color swatch with a text label: both are inflated from a layout, set
 * from XML attributes in the constructor, and can be changed later through the setters.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;

/**
 * 颜色提示
 */

public class TipsColorTextView extends LinearLayout {
    /**
     * Default swatch color with zero alpha, so the swatch is transparent when no color attribute
     * is given.
     */
    private int tipsColor = 0x00FFFFFF;
    private String text;

    private View mViewColor;
    private TextView mTvText;

    public TipsColorTextView(Context context) {
        this(context, null);
    }

    public TipsColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipsColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.item_tips_color_textview, this);
        mViewColor = findViewById(R.id.tips_color);
        mTvText = (TextView) findViewById(R.id.tips_text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TipsColorTextView);
        // Attribute index 1 holds the color and index 0 the text, following the styleable's
        // declaration order.
        tipsColor = a.getColor(1, tipsColor);
        text = a.getString(0);
        a.recycle();

        mViewColor.setBackgroundColor(tipsColor);
        // Without a text attribute, the label keeps whatever text the inflated layout gives it.
        if (text != null) {
            mTvText.setText(text);
        }
    }

    /**
     * Passes the id to ResourceHelper.getString and shows the returned string.
     */
    public void setTips(int id){
        setTips(ResourceHelper.getString(id));
    }

    public void setTips(String tips){
        mTvText.setText(tips);
    }

    public void setTipsColor(int color) {
        mViewColor.setBackgroundColor(color);
    }
}
