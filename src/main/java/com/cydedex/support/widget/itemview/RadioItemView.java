/*
 * Builds a text-and-icon item with a red spot from an inflated layout and fills it from styled
 * attributes; selection goes to the text and icon, and the spot and icon can be changed later
 * through setters.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

public class RadioItemView extends LinearLayout{
    private TextView mTv;
    private ImageView mIv;
    private View mLl;
    private ImageView mIvRedSpot;

    private String mText;
    private Drawable mDrawable;
    private boolean mVisiableRedSpot;

    public RadioItemView(Context context) {
        this(context, null);
    }

    public RadioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.radion_item_view,this);
        mTv = (TextView)findViewById(R.id.tv);
        mIv = (ImageView)findViewById(R.id.iv);
        mLl = findViewById(R.id.ll);
        mIvRedSpot = (ImageView)findViewById(R.id.red_spot);
        TypedArray typedArray = null;
        try{
            typedArray=context.obtainStyledAttributes(attrs,R.styleable.RadioItemView);
            // Attributes by index: 0 text, 1 drawable, 2 red spot shown (default false); a null
            // text or drawable leaves what the layout set.
            mText = typedArray.getString(0);
            mDrawable = typedArray.getDrawable(1);
            mVisiableRedSpot = typedArray.getBoolean(2,false);

            if(null != mDrawable){
                mIv.setImageDrawable(mDrawable);
            }
            if(null != mText){
                mTv.setText(mText);
            }
            // GONE drops the spot's space so the row lays out as if it were absent.
            mIvRedSpot.setVisibility(mVisiableRedSpot ? VISIBLE : GONE);
            typedArray.recycle();
        }catch(Exception e){
            // Any failure while reading attributes is printed and construction goes on with
            // whatever was already applied.
            e.printStackTrace();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // super is not called, so only the text and icon change selected state, not this
        // container.
        mTv.setSelected(selected);
        mIv.setSelected(selected);
    }

    public void setRedSpotVisibility(boolean isShow){
        mIvRedSpot.setVisibility(isShow ? VISIBLE : GONE);
        invalidate();
    }

    public void setNewicon(int newres){
        mIv.setImageResource(newres);
        invalidate();
    }
}
