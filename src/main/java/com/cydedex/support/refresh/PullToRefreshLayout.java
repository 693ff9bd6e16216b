/*
 * Lets the user pull a device list down to reveal a header and start a refresh, by laying out the
 * header and content children at an offset held in dragDistance. dispatchTouchEvent grows that
 * offset from finger motion only while the list sits at its top, and moves the state between INIT
 * and RELEASE_TO_REFRESH around refreshThreshold. On release it may enter REFRESHING and call the
 * OnRefreshListener. A Timer then fires RefreshTimerTask every 5 ms, and handler shrinks the
 * offset step by step and requests layout, holding the header open while refreshing. reset ends a
 * refresh by restarting that retraction in state DONE, and setListView and setDevAdapter must be
 * called before the first touch and layout.
 */
package com.cydedex.support.refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.ui.event.MathUtils;
import com.cydedex.ui.homedevice.HomeDeviceAdapter;
import com.cydedex.ui.homedevice.SceneModeAdapter;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout implements View.OnTouchListener {

    /**
     * Pull states: INIT is set when the offset is back at 0 or a drag falls below the threshold,
     * RELEASE_TO_REFRESH when a drag reaches it, REFRESHING after such a release, and DONE at
     * start and by reset.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;

    private Timer timer;
    /**
     * Current downward offset of header and content in pixels; the move handling keeps it between
     * 0 and the layout's measured height, and the retraction ticks clamp it at 0.
     */
    public  float dragDistance = 0;
    /**
     * Offset a release must pass to refresh: 0.6 of the header's first child height, set on first
     * layout, so a 100 px child gives 60 px.
     */
    private float refreshThreshold = 0;
    /**
     * Pixels removed per retraction tick, recomputed from the offset on every tick.
     */
    public  float moveSpeed = 8;

    private boolean initialized = false;

    /**
     * Starts as DONE, so a drag cannot reach RELEASE_TO_REFRESH until a retraction tick has
     * brought the offset to 0 and set INIT.
     */
    private int state = DONE;

    private RefreshTimerTask scrollTask;

    private View headView;
    private DeviceListView listView;
    /**
     * When false, dispatchTouchEvent forces canPull off; every ACTION_UP sets it back to true.
     */
    public boolean pullEnabled = true;

    /**
     * True while the list is at its top so finger moves change the offset; it also chooses the
     * offset-based layout over plain RelativeLayout layout.
     */
    public boolean canPull = true;
    /**
     * Set by a drag during REFRESHING; while true, the retraction does not stop at the threshold.
     */
    private boolean refreshing = false;

    private OnRefreshListener refreshListener;

    private float downY;

    private View contentView;

    private RotateAnimation rotateAnimation;

    /**
     * Height of the header's first child: the header stops following the offset here, and the
     * animation scale reaches 1 here.
     */
    private float contentHeight;

    /**
     * Divisor applied to finger movement; it grows with the offset so pulling gets stiffer.
     */
    private float dampingFactor = 2;

    private HomeDeviceAdapter devAdapter;

    private View arrowView;

    private View tipView;

    SceneModeAdapter sceneAdapter;

    public void setListView(DeviceListView lv){
        listView = lv;
    }

    public void setDevAdapter(HomeDeviceAdapter adapter){
        devAdapter = adapter;
    }

    public void setScenceAdapter(SceneModeAdapter adapter){
        sceneAdapter = adapter;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Handles each retraction tick on the thread that created the layout. moveSpeed = 8 +
     * 5·tan(π/2 · d/H), with H the measured height, so the step is 8 px at offset 0, 13 px at half
     * height and rises steeply near H.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            moveSpeed = (float) (8 + 5 * Math.tan(Math.PI / 2
                    / (double) getMeasuredHeight()
                    * (dragDistance)));
            // While refreshing and not being dragged, reaching the threshold snaps the offset
            // there and cancels the task, so no further ticks come and the header stays open.
            if (state == REFRESHING && dragDistance <= refreshThreshold && !refreshing) {
                dragDistance = refreshThreshold;
                scrollTask.cancel();
            }
            if( canPull ){
                dragDistance-=moveSpeed;
            }

            // Fully retracted: clamp to 0, go back to INIT unless a refresh is still running, stop
            // ticking and stop the arrow's spin.
            if (dragDistance <= 0) {
                dragDistance = 0;
                if (state != REFRESHING ) {
                    setState(INIT);
                }
                scrollTask.cancel();
                arrowView.clearAnimation();
            }
            requestLayout();
        }

    };

    public PullToRefreshLayout(Context context) {
        super(context);
        init(context);

    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context );
    }

    /**
     * Creates the timer and a first task; nothing is scheduled until startScrollTimer runs.
     */
    private void init(Context context) {
        timer = new Timer();
        scrollTask = new RefreshTimerTask(handler);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so any current task is cancelled and a new
     * one is built. The timer is recreated if onDetachedFromWindow dropped it, and ticks start at
     * once and repeat every 5 ms.
     */
    private void startScrollTimer() {

        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new RefreshTimerTask(handler);

        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(scrollTask, 0, 5);
    }

    /**
     * The argument is not read. It restarts retraction and sets DONE, which is not REFRESHING, so
     * the handler retracts the header to 0 and then sets INIT.
     */
    public void reset( int moveHeight) {

        switch( moveHeight ){
            default:
                startScrollTimer();
                setState( DONE);
        }

    }

    /**
     * Stores the state; only REFRESHING has a visible effect, replacing the arrow's animation with
     * an endless linear spin of one turn per 2000 ms about its centre.
     */
    private void setState(int state) {
        this.state = state;
        switch (this.state) {

            case RELEASE_TO_REFRESH:
                break;
            case REFRESHING:
                arrowView.clearAnimation();
                RotateAnimation animation = new RotateAnimation(0, 1 * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF , 0.5f);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(2000);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setFillAfter(true);
                arrowView.setAnimation(animation);
                break;
            case DONE:
                this.state = DONE;
                break;

        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // First layout only: child 0 is the header and child 1 the content. The header must be a
        // ViewGroup whose first child sets contentHeight and which contains the views with ids mIv
        // and mTv.
        if (!initialized) {
            headView = getChildAt(0);
            contentView = getChildAt(1);
            contentView.setOnTouchListener(this);
            initialized = true;
            initChildViews( );

            ViewGroup mHeadItemGroup = (ViewGroup)headView;
            View topItem = mHeadItemGroup.getChildAt( 0 );
            float contentHeight = topItem.getMeasuredHeight();
            refreshThreshold = contentHeight * 0.6f;
            this.contentHeight = contentHeight;
        }

        // With canPull set, children are placed by the offset, and adapter item clicks are
        // switched off once the offset reaches a tenth of contentHeight, for example 10 px of a
        // 100 px header.
        if(  canPull){
            float scale = dragDistance/contentHeight;
            if(scale < 0.1f){
                devAdapter.setClickEnabled(true);
                if(sceneAdapter != null) {
                    sceneAdapter.clickEnabled = true;
                }
            } else {
                devAdapter.setClickEnabled(false);
                if(sceneAdapter != null) {
                    sceneAdapter.clickEnabled = false;
                }
            }

            // The scale is capped at 1, so arrow rotation, arrow size and tip shift stop changing
            // once the offset passes contentHeight.
            if(scale >= 1.0f){
                scale = 1.0f;
            }

            arrowView.setRotation(MathUtils.lerp(scale, 0, -360));
            arrowView.setScaleX(MathUtils.lerp(scale, 0.20f, 1.0f));
            arrowView.setScaleY(MathUtils.lerp(scale, 0.20f, 1.0f));
            tipView.setTranslationY(MathUtils.lerp(scale, 0, 60));
            // The header's bottom edge follows the offset but stops at contentHeight; with
            // contentHeight 100 and offset 150, the header's bottom sits at 100 while the
            // content's top moves to 150.
            if( dragDistance - contentHeight > 0 ){
                headView.layout(0, (int)contentHeight - headView.getMeasuredHeight(),
                        headView.getMeasuredWidth(), (int)contentHeight);
            } else {
                headView.layout(0, (int) dragDistance - headView.getMeasuredHeight(),
                        headView.getMeasuredWidth(), (int) dragDistance);
            }
            contentView.layout(0, (int) dragDistance, contentView.getMeasuredWidth(),
                    (int) dragDistance + contentView.getMeasuredHeight());
        } else {
            // Without canPull, normal RelativeLayout placement is used and dragDistance is
            // ignored.
            super.onLayout(changed, l, t, r, b);
        }
    }

    // resets the pressed and long-press state of the list through its private fields
    private void clearListPressState(){
        // Finds the list with id dev_list inside the content and, through reflection on
        // AbsListView, removes its pending long-press runnable from the list's handler and sets
        // mTouchMode to -1; any failure is only logged.
        AbsListView lv = (AbsListView) contentView.findViewById(R.id.dev_list);
        try{
            Field[] declaredFields = AbsListView.class.getDeclaredFields();
            for(int i=0; i< declaredFields.length; i++) {
                if(declaredFields[i].getName().equals("mPendingCheckForLongPress")) {
                    declaredFields[i].setAccessible(true);
                    lv.getHandler().removeCallbacks( (Runnable)declaredFields[i].get(lv) );
                } else if(declaredFields[i].getName().equals("mTouchMode")) {
                    declaredFields[i].setAccessible(true);
                    declaredFields[i].set(lv,  -1);
                }
            }
            // A state set holding only 0 has no pressed entry, so the selector drops its pressed
            // look.
            lv.getSelector().setState(new int[] { 0 });
        }
        catch(Exception e) {
            Logger.error("error : "+e.toString());
        }
    }

    private void initChildViews( ){
        arrowView = headView.findViewById(R.id.mIv);
        tipView = headView.findViewById(R.id.mTv);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if ( dragDistance == 0 ) {
        }
    }

    /**
     * Previous pointer position, compared on each move to tell vertical motion from horizontal
     * motion.
     */
    float lastY;
    float startY;
    float lastX;
    float downX;
    /**
     * Y of the previous event, so each move adds only its own delta to the offset.
     */
    private float lastDragY;

    /**
     * Sees touches before the children. canPull is recomputed on every event from whether the
     * list's first item is at position 0 with its top at or below the top padding, so listView
     * must already be set.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (pullEnabled) {
            canPull = listView.getChildCount() > 0
                    && listView.getFirstVisiblePosition() == 0
                    && listView.getChildAt(0).getTop() >= listView.getPaddingTop() ;
        } else {
            canPull = false;
        }

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = ev.getX();
            lastY = ev.getY();
            downX = ev.getX();
            startY = ev.getY();
            downY = ev.getY();
            lastDragY = downY;
            // Stops any retraction so the finger takes over the offset.
            if (scrollTask != null) {
                scrollTask.cancel();
            }

            // touches inside the pulled-down header are consumed
            if ( ev.getY() < dragDistance) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            // A release above the threshold clears refreshing, so during REFRESHING the retraction
            // stops at the threshold again; after a release below it the header retracts fully.
            if (dragDistance > refreshThreshold) {
                refreshing = false;
            }
            // Only a release in RELEASE_TO_REFRESH starts a refresh, and it calls the listener
            // once.
            if (state == RELEASE_TO_REFRESH) {
                setState(REFRESHING);
                if( refreshListener != null ){
                    refreshListener.onRefresh();
                }
            }

            pullEnabled = true;
            canPull = true;
            // Every release starts retraction, whether or not a refresh began.
            startScrollTimer();
            break;
        case MotionEvent.ACTION_MOVE:
            {
                float x = ev.getX();
                float y = ev.getY();
                // Mostly vertical movement re-checks whether the list is at its top; horizontal
                // moves keep the earlier value.
                if( Math.abs( x - lastX ) < Math.abs( y - lastY )){
                    canPull = listView.getChildCount() > 0
                            && listView.getFirstVisiblePosition() == 0
                            && listView.getChildAt(0).getTop() >= listView.getPaddingTop() ;
                    if( canPull ){
                        pullEnabled = true;
                        canPull = true;
                    }
                }
                lastX = x;
                lastY = y;

                if (canPull) {
                    // The finger delta is divided by dampingFactor, so 40 px at offset 0 adds 20
                    // px; the result is clamped to between 0 and the measured height.
                    dragDistance += (ev.getY() - lastDragY)/ dampingFactor;
                    if (dragDistance < 0) {
                        dragDistance = 0;
                    }
                    if(dragDistance > getMeasuredHeight()){
                        dragDistance = getMeasuredHeight();
                    }
                    // A drag during a refresh sets refreshing, so the next retraction may go past
                    // the threshold.
                    if (state == REFRESHING) {
                        refreshing = true;
                    }
                }
                lastDragY = ev.getY();
                // dampingFactor = 2 + 2·tan(π/2 · d/H): 2 at offset 0, 4 at half height, and
                // rising steeply near H.
                dampingFactor = (float) (2.0 + 2.0 * Math.tan(Math.PI / 2 / (double) getMeasuredHeight() * dragDistance));
                requestLayout();
                // Crossing the threshold flips between INIT and RELEASE_TO_REFRESH; REFRESHING and
                // DONE are left unchanged.
                if (dragDistance <= refreshThreshold && state == RELEASE_TO_REFRESH) {
                    setState(INIT);
                }
                if (dragDistance >= refreshThreshold && state == INIT) {
                    setState(RELEASE_TO_REFRESH);
                }

                if( dragDistance > 4 ){ //清除ListView点击状态
                    clearListPressState();
                }
                // While the content is pulled down, the move is consumed so the list does not
                // scroll as well.
                if (dragDistance > 0) {
                    return true;
                }
                break;
            }

        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs on the Timer's background thread and only posts a message, so all offset and layout
     * changes happen in handler.
     */
    class RefreshTimerTask extends TimerTask {

        Handler handler;

        public RefreshTimerTask(Handler handler) {

            this.handler = handler;
        }

        @Override
        public void run() {

            handler.sendMessage(handler.obtainMessage());
        }

    }

    /**
     * Returning false leaves content touches to normal handling; pulling is driven from
     * dispatchTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Stops the ticks and drops queued messages so the handler no longer changes a detached view;
     * startScrollTimer builds a new Timer when one is needed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

}
