/*
 * Shows one thermostat block with a title, a temperature, a unit label, and plus and minus buttons
 * that step the value by one on a click or while held. The block does not change its own number
 * when a button is used: it parses the shown text, adds or subtracts one, and hands the result to
 * the single OnClickListener, which decides whether to call setTemp. When the text is "--", a step
 * posts EventMessage(404) on PermissionEventBus instead of stepping. setEnable, setLeftEnable and
 * setRightEnable change colours and which buttons respond.
 */
package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LongClickImageView;

public class SingleView extends LinearLayout implements View.OnClickListener{

    private TextView mTv_Title;
    private TextView mTv_Temp;
    private TextView mTv_Unit;

    /**
     * Written by setTemp and the step methods, but read by no method shown; the text view is what
     * they parse.
     */
    private int int_temp;

    private LongClickImageView mIv_increse;
    private LongClickImageView mIv_decrese;
    private RelativeLayout mRl_ctrl;

    public SingleView(Context context) {
        this(context,null);
    }

    public SingleView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SingleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){



        View view  =  LayoutInflater.from(getContext()).inflate(R.layout.thermosterat_block_view, this);
        mTv_Title = (TextView)view.findViewById(R.id.mTv_Title);
        mTv_Temp = (TextView)view.findViewById(R.id.mTv_Temp);
        mTv_Unit = (TextView)view.findViewById(R.id.mTv_Unit);
        mIv_increse = (LongClickImageView)view.findViewById(R.id.mIv_increse);
        mIv_decrese = (LongClickImageView)view.findViewById(R.id.mIv_decress);
        mRl_ctrl = (RelativeLayout)view.findViewById(R.id.mRl_ctrl);
        mIv_increse.setOnClickListener(this);
        mIv_decrese.setOnClickListener(this);
        // Holding a button calls the same step methods repeatedly through LongClick; type 1 means
        // increase, 0 means decrease, and 50 is passed as the repeat setting.
        mIv_increse.setLongClickRepeatListener(new LongClick(1), 50);
        mIv_decrese.setLongClickRepeatListener(new LongClick(0), 50);
    }

    /**
     * Maps a held button to a step: type 0 decreases and every other value increases.
     */
    private class LongClick implements LongClickImageView.LongClickRepeatListener {

        private int type;

        public LongClick(int type){
            this.type = type;
        }

        @Override
        public void repeatAction() {
            if(this.type == 0){
                DecreseTemp();
            }else{
                IncreseTemp();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id, so only the two step buttons do anything here.
        switch (v.getId()){
            case R.id.mIv_increse:
                IncreseTemp();
                break;
            case R.id.mIv_decress:
                DecreseTemp();
                break;
        }
    }

    public void IncreseTemp(){
        // "--" means there is no value, so there is nothing to step; the event is posted and no
        // listener call is made.
        if(this.mTv_Temp.getText().toString().trim().toString().contentEquals("--")){
            PermissionEventBus.post(new EventMessage(404));
            return;
        }
        // The shown text is the source for the next step, so the new value is always one away from
        // what is displayed.
        int_temp  = Integer.parseInt(mTv_Temp.getText().toString().trim());
        int_temp++;
        // The listener gets the requested value; the display only changes if it calls setTemp.
        Listener.onIncrese(int_temp);
    }

    public void DecreseTemp(){
        if(this.mTv_Temp.getText().toString().trim().toString().contentEquals("--")){
            PermissionEventBus.post(new EventMessage(404));
            return;
        }
        int_temp  = Integer.parseInt(mTv_Temp.getText().toString().trim());
        int_temp--;
        Listener.onDecrese(int_temp);
    }

    // 改变颜色 和 是否可以点击
    public void setEnable(boolean enable){
        // Greys out or restores the title, value and unit, enables or disables both buttons, and
        // swaps the frame background.
        if(enable == false){
            mTv_Title.setTextColor(ResourceHelper.getColor(R.color.color_thermostat_mode_gray));
            mTv_Temp.setTextColor(ResourceHelper.getColor(R.color.color_thermostat_mode_gray));
            mTv_Unit.setTextColor(ResourceHelper.getColor(R.color.color_thermostat_mode_gray));
            mIv_increse.setEnabled(false);
            mIv_decrese.setEnabled(false);
            mRl_ctrl.setBackgroundResource(R.drawable.bg_shape_thermostat_ctrl_unable);
        }else{

            mTv_Title.setTextColor(ResourceHelper.getColor(R.color.white));
            mTv_Temp.setTextColor(ResourceHelper.getColor(R.color.white));
            mTv_Unit.setTextColor(ResourceHelper.getColor(R.color.white));
            mIv_increse.setEnabled(true);
            mIv_decrese.setEnabled(true);
            mRl_ctrl.setBackgroundResource(R.drawable.bg_shape_thermostat_ctrl_enable);
        }
        invalidate();
    }

    /**
     * Despite the name, this enables only the decrease button.
     */
    public void setLeftEnable(boolean enable){ // 是否可以再操作
        mIv_decrese.setEnabled(enable);
    }

    /**
     * Despite the name, this enables only the increase button.
     */
    public void setRightEnable(boolean enable){
        mIv_increse.setEnabled(enable); // 是否能够控制
    }

    public void setTitle(String str){
        mTv_Title.setText(str);
        invalidate();
    }
    /**
     * Showing a number also shows the unit label again after setLine hid it.
     */
    public void setTemp(int temp){
        int_temp = temp;
        mTv_Temp.setText(temp+"");
        mTv_Unit.setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Returns 0 for "--", so a caller cannot tell that value apart from a real 0.
     */
    public int getTemp(){
        if(mTv_Temp.getText().toString().contentEquals("--")){
            return 0;
        }
        return Integer.parseInt(mTv_Temp.getText().toString().trim());
    }

    /**
     * Shows "--" and hides the unit; after this, step buttons post the event instead of stepping.
     */
    public void setLine(){
        mTv_Temp.setText("--");
        mTv_Unit.setVisibility(View.GONE);
        invalidate();
    }

    OnClickListener Listener;

    interface OnClickListener{
        void onIncrese(int temp);
        void onDecrese(int temp);
    }

   /**
    * Must be set before a button is used, because the step methods call it without a null check.
    */
   public void setChangeListener(OnClickListener listener){
        Listener = listener;
    }

    public RelativeLayout getBorder(){
        return mRl_ctrl;
    }

    public LongClickImageView getMinusBtn(){
        return mIv_decrese;
    }

    public LongClickImageView getAddBtn(){
        return mIv_increse;
    }

    public TextView getTempNum(){
        return mTv_Temp;
    }

    public TextView getTempUnit(){
        return mTv_Unit;
    }

    public TextView getTvDec(){
        return mTv_Title;
    }
}
