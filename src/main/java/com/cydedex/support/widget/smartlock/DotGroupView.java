/*
 * Animates six vertically stacked dots as a rolling fade. A Timer task advances a shared index
 * every 200 ms and posts it to a Handler, which sets graded alpha on four consecutive dots from
 * the inflated layout. The animation starts as soon as the view is constructed, and stopAnimation
 * cancels it when the view leaves its window, so startAnimation must be called again to resume.
 */
package com.cydedex.support.widget.smartlock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Function: 六个点显示动画
 */
public class DotGroupView extends LinearLayout{

    private ImageView mIv0;
    private ImageView mIv1;
    private ImageView mIv2;
    private ImageView mIv3;
    private ImageView mIv4;
    private ImageView mIv5;

    /**
     * Dots in display order; the handler indexes it with values 0 to 5, so it needs all six
     * entries, which init adds after clearing it.
     */
    private ArrayList<ImageView> viewList = new ArrayList<>();

    TimerTask mTask;
    Timer mTimer;

    public DotGroupView(Context context,AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DotGroupView(Context context) {
        this(context, null);
    }

    public DotGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Built with the no-argument constructor, so messages run on the thread that created the view,
     * and alpha changes happen there rather than on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int m = msg.what;
            // a and b are the two dots before head m and c the one after, wrapping round six: for
            // m = 0, a = 4, b = 5, c = 1, so alpha goes 0.4, 0.6, 0.8, 1.0 over dots 4, 5, 0, 1.
            // The other two dots keep the alpha an earlier tick gave them.
            int a = (m+4)%6;
            int b = (m+5)%6;
            int c = (m+1)%6;
            changePic(viewList.get(a), -2);
            changePic(viewList.get(b), -1);
            changePic(viewList.get(m), 0);
            changePic(viewList.get(c), 1);
        }
    };

    /**
     * Any level outside -2 to 1 leaves the view's alpha unchanged.
     */
    public void changePic(ImageView view, int level){
        switch (level) {
            case -2:
                view.setAlpha(0.4f);
                break;

            case -1:
                view.setAlpha(0.6f);
                break;

            case 0:
                view.setAlpha(0.8f);
                break;

            case 1:
                view.setAlpha(1f);
                break;
        }
    }

    public void init(){
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_dot_group, this);
        mIv0 = (ImageView)findViewById(R.id.mIv_0);
        mIv1 = (ImageView)findViewById(R.id.mIv_1);
        mIv2 = (ImageView)findViewById(R.id.mIv_2);
        mIv3 = (ImageView)findViewById(R.id.mIv_3);
        mIv4 = (ImageView)findViewById(R.id.mIv_4);
        mIv5 = (ImageView)findViewById(R.id.mIv_5);

        viewList.clear();
        viewList.add(mIv0);
        viewList.add(mIv1);
        viewList.add(mIv2);
        viewList.add(mIv3);
        viewList.add(mIv4);
        viewList.add(mIv5);

        startAnimation();
    }

    /**
     * Advanced on the Timer thread before each message is sent, so the first tick posts 1, not 0.
     */
    int index = 0;
    public void startAnimation(){
        // A live task means the animation is already running, and returning avoids scheduling a
        // second task.
        if (mTask != null){
            return;
        }
        if (mTimer == null){
            mTimer = new Timer();
        }
        if (mTask == null){
            mTask = new TimerTask(){
                @Override
                public void run() {

                            index++;
                            index %= 6;

                    mHandler.sendEmptyMessage(index);

                }
            };
        }
        // Fires at once and then every 200 ms, so a full pass over the six dots takes 1.2 s.
        mTimer.schedule(mTask, 0, 200);
    }

    public void stopAnimation(){
        if (mTimer != null){
            // A cancelled Timer cannot schedule again, so both references are cleared and
            // startAnimation builds new ones.
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null){
            mTask.cancel();
            mTask = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }
}
