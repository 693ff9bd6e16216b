/*
 * Guides the user to switch a device's Bluetooth on: a hand image keeps sliding down over a tip
 * image and bouncing, and a tap on the setting text or a quick double tap near the tip starts a
 * request chain. A one-thread scheduler runs hintTask after hintDelay and then repeatedly. The
 * task only posts message 1 to animHandler, which plays the four hand animators in sequence, and
 * onAnimationEnd swaps the tip drawable as each step ends. The chain runs connectDevice, then
 * startDevice, then openBluetoothSettings, sharing the requesting flag and one loading dialog
 * whose text changes between steps. The scheduler starts in initViews and is shut down in
 * onDestroyView or once setDeviceLan reports success.
 */
package com.cydedex.ui.devset.bluetooth;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BluetoothPivotFragment extends SwipeBackFragment implements Animator.AnimatorListener
{
    /**
     * Milliseconds; used both as the scheduler's first delay and as the longest gap between two
     * touches that still counts as a double tap.
     */
    private final long hintDelay = 1000;
    /**
     * Milliseconds from the end of one hintTask run to the start of the next; the four animations
     * together last 900 ms, so each cycle ends before the next message is posted.
     */
    private final long hintPeriod = 2000;
    /**
     * Time of the last ACTION_DOWN on the tip image; 0 until the first touch.
     */
    private long lastTouchTime = 0;
    /**
     * Pixel positions for the hand: it slides from 70 to 100, a 30 px move, and the bounce lifts
     * it to 90 and back.
     */
    private int handStartY = 70;
    private int handEndY = 100;
    private DeviceItem deviceItem = null;
    private DeviceBindManager controller = null;
    /**
     * Set when connectDevice starts a check and cleared when the existence result arrives, so
     * repeated taps cannot start a second check meanwhile.
     */
    private boolean requesting = false;

    private TextView settingText;
    private ScheduledThreadPoolExecutor scheduler;
    private Dialog loadingDialog;

    private ImageView tipImage;
    private ImageView handImage;

    private ObjectAnimator slideDownAnimator;
    private ObjectAnimator bounceUpAnimator;
    private ObjectAnimator bounceDownAnimator;
    private ObjectAnimator slideBackAnimator;

    /**
     * Runs on the scheduler thread, so it does no view work itself and only hands a message to
     * animHandler.
     */
    private TimerTask hintTask  = new TimerTask()
    {
        @Override
        public void run()
        {
            Message message = new Message();
            message.what = 1;
            animHandler.sendMessage( message );
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * animation below starts on that thread and not on the scheduler's.
     */
    @SuppressLint("HandlerLeak")
    private final Handler animHandler = new Handler()
    {
        @Override
        public void dispatchMessage( Message msg )
        {
            switch( msg.what )
            {
                case 1:
                {
                    AnimatorSet animationSet = new AnimatorSet();
                    // Every new set reuses the same four animators and plays them one after
                    // another for 400 + 50 + 50 + 400 ms.
                    animationSet.playSequentially( slideDownAnimator, bounceUpAnimator, bounceDownAnimator, slideBackAnimator );
                    animationSet.start();
                }
                break;
            }
        }
    };

    /**
     * Stores the item under "device_item", the key onCreate reads back.
     */
    public static BluetoothPivotFragment newInstance( DeviceItem item )
    {
        BluetoothPivotFragment settingsFragment = new BluetoothPivotFragment();
        Bundle args = new Bundle();
        args.putSerializable( "device_item", item );
        settingsFragment.setArguments( args );
        return settingsFragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        deviceItem = (DeviceItem)getSerializableArg( "device_item" );
    }
    @Override
    protected View createContentView( LayoutInflater inflater, ViewGroup container )
    {
        return inflater.inflate( R.layout.fragment_set_bluetooth_pivot, null );
    }

    @Override
    protected void initData( Bundle savedInstanceState )
    {
        setTitleRes(R.string.title_devset_povit_bluetooth );
    }

    @Override
    protected void initViews()
    {
        // Kept final so the touch listener below can use it for its centre test.
        final int screenWidth = DisplayUtils.getScreenWidth( activity );
        settingText = (TextView)findView( R.id.tv_bluetooth_setting );
        settingText.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                connectDevice();
            }
        } );
        tipImage = (ImageView)findView( R.id.iv_bluetooth_tip );
        tipImage.setOnTouchListener( new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch( View view, MotionEvent event )
            {
                int[] location = new int[2];
                view.getLocationInWindow( location );
                int action = event.getAction();
                // X is turned into window coordinates by adding the view's window offset, while Y
                // stays relative to the view, so the test below compares X with the screen centre
                // and Y with the view's top edge.
                float currentX = location[0] + event.getX();
                float currentY = event.getY();
                switch( action )
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // a quick second tap near the centre of the tip image acts like a click
                        long currentTime = System.currentTimeMillis();
                        if( currentTime - lastTouchTime < hintDelay )
                        {
                            // Accepts taps within 250 px either side of the centre and in the top
                            // 250 px of the view; on a 1080 px screen a tap at window x 700 gives
                            // 540 - 700 = -160, inside the range.
                            if( screenWidth / 2 - currentX > -250 && screenWidth / 2 - currentX < 250 && currentY > 0 && currentY < 250 )
                                connectDevice();
                        }
                        // Updated on every press, so in a run of quick taps each one after the
                        // first can call connectDevice, whose requesting guard then filters them.
                        lastTouchTime = currentTime;
                    }
                    break;
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        } );
        handImage = (ImageView)findView( R.id.iv_bluetooth_hand );
        handImage.setX( screenWidth / 2 );
        handImage.setY( handStartY );
        // The animators must exist before the scheduler starts, since the first hint message plays
        // all four.
        createHandAnimators();
        startHintScheduler();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Shuts the scheduler down so hintTask stops posting animations once the view is gone.
        stopHintScheduler();
    }

    private void createHandAnimators()
    {
        slideDownAnimator = ObjectAnimator.ofFloat( handImage, "translationY", handStartY, handEndY ).setDuration( 400 );
        bounceUpAnimator = ObjectAnimator.ofFloat( handImage, "translationY", handEndY, handEndY - 10 ).setDuration( 50 );
        bounceDownAnimator = ObjectAnimator.ofFloat( handImage, "translationY", handEndY - 10, handEndY ).setDuration( 50 );
        slideBackAnimator = ObjectAnimator.ofFloat( handImage, "translationY", handEndY, handStartY ).setDuration( 400 );
        slideDownAnimator.addListener( this );
        bounceUpAnimator.addListener( this );
        bounceDownAnimator.addListener( this );
        slideBackAnimator.addListener( this );
    }

    private void startHintScheduler()
    {
        // shutdownNow leaves an executor unusable, so a new one is built whenever the old one has
        // been shut down.
        if( scheduler == null || scheduler.isShutdown() )
            scheduler = new ScheduledThreadPoolExecutor( 1 );
        // With a fixed delay each gap is measured from the end of the previous run; the first run
        // comes after hintDelay.
        if( scheduler != null )
            scheduler.scheduleWithFixedDelay( hintTask, hintDelay, hintPeriod, TimeUnit.MILLISECONDS );
    }

    private void stopHintScheduler()
    {
        if( scheduler != null )
            scheduler.shutdownNow();
    }

    @Override
    public void onAnimationStart( Animator anim )
    {

    }

    @Override
    public void onAnimationEnd( Animator animator )
    {
        // Ends of slide-down and bounce-down show the pressed tip, ends of bounce-up and
        // slide-back show it normal, so one cycle draws two presses.
        if( animator.equals( slideDownAnimator ) || animator.equals( bounceDownAnimator ) )
            tipImage.setImageResource( R.drawable.devset_bluetooth_tip_clicked );
        else if( animator.equals( bounceUpAnimator ) || animator.equals( slideBackAnimator ) )
            tipImage.setImageResource( R.drawable.devset_bluetooth_tip_normal );
    }

    @Override
    public void onAnimationCancel( Animator animator )
    {

    }

    @Override
    public void onAnimationRepeat( Animator animator )
    {

    }

    /**
     * First step of the chain; on success the loading dialog stays open so startDevice can reuse
     * it.
     */
    private void connectDevice()
    {
        if( !requesting )
        {
            requesting = true;
            loadingDialog = DialogUtils.showLoadingDialogRes( getContext(), R.string.txt_bluetooth_finding_device );
            controller = new DeviceBindManager();
            controller.checkDeviceExists( deviceItem.physical_id, new DeviceBindManager.ExistenceListener()
            {
                @Override
                public void onExistenceResult( int errcode, boolean exists )
                {
                    // Results that arrive while isStateActive() is false are dropped without
                    // touching any view.
                    if( isStateActive() )
                    {
                        requesting = false;
                        // Only a success code together with exists true moves on; an error code
                        // and a device that was not found both lead to the not-in-LAN alert.
                        if( ErrorCodes.isSuccessCode( errcode ) && exists )
                            startDevice();
                        else
                        {
                            if( loadingDialog != null )
                                loadingDialog.cancel();
                            DialogUtils.showResAlert( getContext(), R.string.txt_not_in_lan, R.string.ok );
                        }
                    }
                }
            } );
        }
    }

    /**
     * Second step: retitles the loading dialog if one is open, then calls setDeviceLan for the
     * device's physical_id through a fresh DeviceBindManager.
     */
    private void startDevice()
    {
        if( loadingDialog != null )
        {
            TextView tvMessage = (TextView)loadingDialog.findViewById( R.id.tv_message );
            tvMessage.setText( R.string.txt_bluetooth_starting_device );
        }
        controller = new DeviceBindManager();
        controller.setDeviceLan( deviceItem.physical_id, new DeviceBindManager.LanSetListener()
        {
            @Override
            public void onLanSetResult( int errcode, JSONObject param )
            {
                if( isStateActive() )
                {
                    if( ErrorCodes.isSuccessCode( errcode ) )
                    {
                        // On success the hint animation stops for good and the hand is hidden
                        // before the system settings open.
                        stopHintScheduler();
                        handImage.setVisibility( View.GONE );
                        openBluetoothSettings();
                    }
                    else
                    {
                        if( loadingDialog != null )
                            loadingDialog.cancel();
                        // The toast names the device; requesting was already cleared, so the user
                        // can tap again to retry.
                        ResourceHelper.showShortToast( getString( R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name ) );
                    }
                }
            }
        } );
    }

    /**
     * Closes the loading dialog and opens the system Bluetooth settings screen through the host
     * activity.
     */
    private void openBluetoothSettings()
    {
        if( loadingDialog != null )
            loadingDialog.cancel();
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction( Settings.ACTION_BLUETOOTH_SETTINGS );
        activity.startActivity( intentOpenBluetoothSettings );
    }
}
