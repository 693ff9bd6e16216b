/*
 * Builds a settings-style row from an inflated layout: an optional icon, a key label with an
 * optional sub-key line, and on the right a value area with an arrow, a check box, or a
 * LoadingSwitch. The constructor reads the styled attributes once to set texts, colours, text
 * sizes, divider lines and background. The public setters change the same child views afterwards.
 * Several paths set a click listener on the whole row that toggles the switch, and the check box
 * state is also kept in a field beside the view's selected flag. updateRelyView lets the parent
 * remove the top divider and reset the top margin when a referenced sibling is hidden.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;

public class TextTextItemView extends LinearLayout{

    private ImageView mIvIcon;
    private TextView mTvItemviewKey;
    private TextView mTvItemviewSubKey;
    private TextView mTvItemviewValue;
    private ImageView mIvRightArrow;
    private ImageView mIvCheckBox;
    private LoadingSwitch mLoading;
    private View mTopLine;
    private View mTopLine2;
    private View mBottomLine;
    private View mItemValueContainer;
    private View mItemLoadingSwitchContainer;
    private View mItemCheckBoxContainer;
    private ImageView mIvRedSpot;
    private LinearLayout mRoot;

    private String strKey;
    private String strSubKey;
    private String strValue;
    private int bgColor = 0xFFFFFFFE;
    private int textColor = 0xFF000000;
    private int valueColor = 0xFF9C9C9C;
    private int topLineColor = 0xFFC8C7CC;
    private int bottomLineColor = 0xFFC8C7CC;
    /**
     * Resource id of a sibling view whose visibility updateRelyView checks; it stays 0 when the
     * attribute is absent, and updateRelyView acts only on ids above 0.
     */
    private int mMarginTopRelyViewID = 0;
    /**
     * Only setSelect changes this, so getCheckStatus can report the state without asking the view.
     */
    private boolean mCheckStatus = false;

    public TextTextItemView(Context context) {
        this(context,null);
    }

    public TextTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the row layout with this view as its parent, so every findViewById lookup below
        // has to come after this call.
        View.inflate(context, R.layout.itemview_text_text, this);
        this.mRoot = (LinearLayout) findViewById(R.id.root_container);
        this.mTopLine = findViewById(R.id.item_top_line);
        this.mTopLine2 = findViewById(R.id.item_top_line2);
        this.mBottomLine = findViewById(R.id.item_bottom_line);
        this.mItemValueContainer = findViewById(R.id.item_value_container);
        this.mItemLoadingSwitchContainer = findViewById(R.id.item_loading_switch_container);
        this.mItemCheckBoxContainer = findViewById(R.id.item_check_box_container);
        this.mIvIcon = (ImageView)findViewById(R.id.item_icon);
        this.mTvItemviewKey = (TextView) findViewById(R.id.item_tv_key);
        this.mTvItemviewSubKey = (TextView) findViewById(R.id.item_tv_sub_key);
        this.mTvItemviewValue = (TextView) findViewById(R.id.item_tv_value);
        this.mIvRightArrow = (ImageView) findViewById(R.id.item_right_arrow);
        this.mIvCheckBox = (ImageView) findViewById(R.id.item_check_box);
        this.mLoading = (LoadingSwitch)findViewById(R.id.item_iv_switch);
        this.mIvRedSpot = (ImageView) findViewById(R.id.iv_red_spot);
        // Attributes are read by index into the TextTextItemView styleable array, so indices 0 to
        // 19 must match the order in which the attributes are declared; reordering that
        // declaration shifts every read below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.TextTextItemView);
        this.strKey = typedArray.getString(0);
        this.strSubKey = typedArray.getString(1);
        this.strValue = typedArray.getString(2);
        boolean topLineShow = typedArray.getBoolean(3,false);
        boolean topLineShow2 = typedArray.getBoolean(4,false);
        boolean bottomLineShow = typedArray.getBoolean(5,false);
        boolean rightArrowShow = typedArray.getBoolean(6,false);
        boolean checkBoxShow = typedArray.getBoolean(9,false);
        boolean switchTextShow = typedArray.getBoolean(10,false);
        Drawable rightArrowDrawable = typedArray.getDrawable(7);
        Drawable iconImageDrawable = typedArray.getDrawable(8);
        // Stays 0 when the attribute is missing, which updateRelyView treats as having no related
        // view.
        this.mMarginTopRelyViewID = typedArray.getResourceId(18,mMarginTopRelyViewID);
        // 0xFFFFFFFE is the "not set" marker for the background colour; it is only applied if the
        // attribute gives a different value, and then replaces the background drawable.
        this.bgColor = typedArray.getColor(11,bgColor);
        this.textColor = typedArray.getColor(12,textColor);
        this.valueColor = typedArray.getColor(13,valueColor);
        this.topLineColor = typedArray.getColor(16,topLineColor);
        this.bottomLineColor = typedArray.getColor(17,topLineColor);
        // Sizes are plain integers with -1 meaning unset; positive values are applied later in sp,
        // so 14 gives 14sp text.
        int textSize = typedArray.getInteger(14,-1);
        int valueSize = typedArray.getInteger(15,-1);
        // Chooses one of four background drawables: 0 (also the default), 1 and 2 each have their
        // own drawable, and any other value takes the last branch.
        int backgroundRes = typedArray.getInteger(19,0);
        // Recycling releases the TypedArray, so every attribute read must happen before this line.
        typedArray.recycle();

        // With no key attribute, the text declared in the layout stays as it is.
        if(strKey != null) {
            mTvItemviewKey.setText(strKey);
        }
        // The sub-key line is set to GONE when absent, so it takes no space.
        if(strSubKey != null){
            mTvItemviewSubKey.setVisibility(VISIBLE);
            mTvItemviewSubKey.setText(strSubKey);
        }else{
            mTvItemviewSubKey.setVisibility(GONE);
        }
        if(strValue != null) {
            mTvItemviewValue.setText(strValue);
        }
        mTopLine.setVisibility(topLineShow?View.VISIBLE:View.GONE);
        mTopLine2.setVisibility(topLineShow2?View.VISIBLE:View.GONE);
        mBottomLine.setVisibility(bottomLineShow?View.VISIBLE:View.GONE);
        mIvRightArrow.setVisibility(rightArrowShow?View.VISIBLE:View.GONE);
        // Check box mode and switch mode each hide the value container; if both flags are set,
        // both right-hand controls show and the value stays hidden.
        mItemCheckBoxContainer.setVisibility(checkBoxShow?View.VISIBLE:View.GONE);
        if(checkBoxShow) {
            mItemValueContainer.setVisibility(View.GONE);
        }
        mItemLoadingSwitchContainer.setVisibility(switchTextShow?View.VISIBLE:View.GONE);
        // In switch mode a tap anywhere on the row toggles the LoadingSwitch; a later call to
        // setOnSwitchListener or setClickForToggle(true) replaces this listener.
        if(switchTextShow) {
            mItemValueContainer.setVisibility(View.GONE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoading.toggle();
                }
            });
        }
        if(rightArrowDrawable != null)
            mIvRightArrow.setImageDrawable(rightArrowDrawable);
        // The icon is made visible only when a drawable is given; otherwise it keeps the
        // visibility the layout declares.
        if(iconImageDrawable != null) {
            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setImageDrawable(iconImageDrawable);
        }
        if(textSize>0)
            mTvItemviewKey.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        if(valueSize>0)
            mTvItemviewValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,valueSize);
        mTvItemviewKey.setTextColor(textColor);
        mTvItemviewValue.setTextColor(valueColor);
        mTopLine.setBackgroundColor(topLineColor);
        mBottomLine.setBackgroundColor(bottomLineColor);
        // The drawable is set first so that a custom bgColor, when one is given, replaces it with
        // a plain colour.
        if (backgroundRes == 0) {
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
        } else if (backgroundRes == 1) {
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_new);
        } else if (backgroundRes == 2) {
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
        } else {
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
        }
        if(0xFFFFFFFE != bgColor)
            mRoot.setBackgroundColor(bgColor);
    }
    
    /**
     * These three overrides only delegate to LinearLayout, so measuring, layout and drawing behave
     * as in the base class.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public TextView getKeyView () {
        return this.mTvItemviewKey;
    }

    public void setKeyText (int resId){
        this.mTvItemviewKey.setText(resId);
    }

    public void setKeyText (String text){
        this.mTvItemviewKey.setText(text);
    }

    public void setKeyTextColor(int color) {
        this.mTvItemviewKey.setTextColor(color);
    }

    public void setSubKeyText (int resId){
        this.mTvItemviewSubKey.setText(resId);
    }

    public void setSubKeyText (String text){
        this.mTvItemviewSubKey.setText(text);
    }

    /**
     * Unlike the constructor, this always makes the icon visible, even if it was hidden before.
     */
    public void setIcon(int resId){
        this.mIvIcon.setVisibility(View.VISIBLE);
        this.mIvIcon.setImageResource(resId);
    }

    public ImageView getIvIcon() {
        return mIvIcon;
    }

    public TextView getValueView (){
        return this.mTvItemviewValue;
    }

    public void setValueText (int resId){
        this.mTvItemviewValue.setText(resId);
    }

    public void setValueText (String text){
        this.mTvItemviewValue.setText(text);
    }

    public LoadingSwitch getLoadingSwitchView(){
        return this.mLoading;
    }
    public void setTopLineVisibility(boolean show){
        mTopLine.setVisibility(show?VISIBLE:GONE);
    }

    public void setTopLine2Visibility(boolean show){
        mTopLine2.setVisibility(show?VISIBLE:GONE);
    }

    public void setBottomLineVisibility(boolean show){
        mBottomLine.setVisibility(show?VISIBLE:GONE);
    }

    /**
     * Passes the int state straight to the LoadingSwitch, which defines the values it accepts.
     */
    public void setSwitchState(int state) {
        this.mLoading.setSwitchState(state);
    }

    /**
     * Makes a tap on the row toggle the switch, replacing any click listener set earlier.
     */
    public void setOnSwitchListener(final LoadingSwitch.OnSwitchListener listener){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoading.toggle();
            }
        });
    }

    /**
     * With true, the row becomes clickable and a tap toggles the switch. With false, only
     * clickability is turned off and the earlier listener stays attached, so a later
     * setOnClickListener call makes the row clickable again.
     */
    public void setClickForToggle(boolean flag){
        if(flag) {
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoading.toggle();
                }
            });
        } else {
            setClickable(false);
        }
    }

    /**
     * Wraps the caller's listener so that it receives this row, not the inner switch, as the view
     * argument, which lets one listener tell rows apart.
     */
    public void setOnCheckedChangedListener(final LoadingSwitch.OnCheckedChangedListener listener){
        mLoading.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int isChecked) {
                listener.onCheckedChanged(TextTextItemView.this,isChecked);
            }
        });
    }

    public int getLoadingSwitchState(){
        return mLoading.getState();
    }

    /**
     * Shows or hides the value container together with the arrow, so hiding the arrow also hides
     * whatever that container holds.
     */
    public void setRightArrowVisibility(boolean show){
        mItemValueContainer.setVisibility(show?VISIBLE:GONE);
        mIvRightArrow.setVisibility(show?VISIBLE:GONE);
    }

    /**
     * Keeps mCheckStatus and the check box's selected flag in step.
     */
    public void setSelect(boolean selected) {
        mCheckStatus = selected;
        mIvCheckBox.setSelected(selected);
    }

    public boolean getCheckStatus() {
        return mCheckStatus;
    }

    /**
     * Takes an ARGB colour value; setBgResColor is the variant that takes a resource id.
     */
    public void setBgColor(int resId) {
        mRoot.setBackgroundColor(resId);
    }

    public void setBgResColor(int resId) {
        mRoot.setBackgroundResource(resId);
    }

    public void showRedSpot(boolean show) {
        if (show) {
            mIvRedSpot.setVisibility(VISIBLE);
        } else {
            mIvRedSpot.setVisibility(GONE);
        }
    }

    /**
     * 当该Item挨着隐藏的view，需要去掉周边空隙
     */
    public void updateRelyView(ViewGroup root){
        // Acts only when a related id was given, that view is found under root, and the view is
        // GONE; an INVISIBLE view still takes up space, so it is left alone.
        if(mMarginTopRelyViewID > 0){
            View rely = root.findViewById(mMarginTopRelyViewID);
            if(null != rely) {
                if(rely.getVisibility() == View.GONE){
                    mTopLine.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams)getLayoutParams()).topMargin = getResources().getDimensionPixelOffset(R.dimen.x16);
                    // invalidate asks only for a redraw; the new margin is applied on the next
                    // layout pass.
                    invalidate();
                }
            }
        }
    }
}
