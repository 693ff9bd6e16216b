/*
 * Runs the live camera scanner: the zxing CameraManager is set up in initViews, the preview frame
 * is placed once the surface exists, and a CaptureActivityHandler decodes frames and calls
 * handleDecode with each result. handleDecode beeps and vibrates, then hands the result to the
 * base class for lookup and navigation. The surfaceReady flag decides whether the camera is opened
 * from onResume or from surfaceCreated, while onPause and onDestroyView stop the handler and close
 * the driver. A two-page tips pager with two indicator dots sits alongside, and a tip link opens a
 * help or setup screen depending on brand.
 */
package com.cydedex.ui.devadd.qrcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Live camera scan screen. Decoding runs through cameraHandler, and decoded codes come back in
 * handleDecode.
 */
public class QrScanFragment extends ScanResultFragment implements com.google.zxing.decoding.CaptureCallback {

    /**
     * The tip page views, created once so the adapter adds and removes the same instances.
     */
    private ArrayList<View> tipViews;
    /**
     * Preview offsets computed once in surfaceCreated and reused by onResume when the surface
     * survives a pause.
     */
    private int previewLeft;
    private int previewTop;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume uses it to choose between opening
     * the camera now and waiting for the surface callback.
     */
    private boolean surfaceReady;

    private LinearLayout scanContainer;
    private SurfaceView surfaceView;
    private TextView cannotFindQrTip;
    private ViewfinderView viewfinderView;
    private ViewPager viewPager;
    private ImageView indicator0;
    private ImageView indicator1;

    /**
     * Created by the first successful initCamera and set to null on pause, so getHandler returns
     * null while the camera is closed.
     */
    private com.google.zxing.decoding.CaptureActivityHandler cameraHandler;
    /**
     * Left null in every shown path and passed as is to the capture handler; onResume clears them
     * again each time.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;

    /** Sound and vibration */
    private MediaPlayer beepPlayer;
    private boolean beepEnabled;
    private boolean vibrateEnabled;
    /**
     * Rewinds after each play so the next start replays the beep from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    public static QrScanFragment newInstance(StatusInfo statusInfo) {
        QrScanFragment fragment = new QrScanFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan, null);
    }

    @Override
    protected void initViews() {

        setTitleRes(R.string.add_product);

        scanContainer = (LinearLayout) findView(R.id.ll_tips);
        surfaceView = (SurfaceView) findView(R.id.scanner_view);
        cannotFindQrTip = (TextView) findView(R.id.tv_cannot_find_qrcode);
        // The secondary brand hides the tip link, so its branch in the click handler is not
        // reached from this view.
        if (BrandConfig.isSecondaryBrand()) {
            cannotFindQrTip.setVisibility(View.GONE);
        }
        cannotFindQrTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The primary, secondary and partner brands all open the trouble list; any other
                // brand falls through to the silent-mode step.
                if (BrandConfig.isPrimaryBrand() || BrandConfig.isSecondaryBrand()) {
                    showOrHideFragment(TroubleListFragment.newInstance(statusInfo), true);
                }
                else if (BrandConfig.isPartnerBrand()){
                    showOrHideFragment(TroubleListFragment.newInstance(statusInfo), true);
                }
                else {
                    // Add mode 1 is the same mode startAddMode maps to TurnOffSilentFragment; the
                    // 5G flag and product url are cleared so earlier lookup values do not carry
                    // over.
                    statusInfo.add_mode = 1;
                    statusInfo.is_support_5G = 0;
                    statusInfo.product_url = "";
                    showOrHideFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
                }
            }
        });

        // Both tip pages are inflated up front; getCount returns their number, which is two.
        tipViews = new ArrayList<View>();
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_tips_0, null));
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_tips_1, null));
        indicator0 = (ImageView) findView(R.id.iv_indicator_0);
        indicator1 = (ImageView) findView(R.id.iv_indicator_1);
        // Page 0 starts selected, matching the pager's initial page.
        indicator0.setSelected(true);
        indicator1.setSelected(false);
        viewPager = (ViewPager) findView(R.id.view_pager);
        viewPager.setAdapter(new TipsPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Any page other than 0 lights the second dot, which holds because there are only
                // two pages.
                if (i == 0) {
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicator0.setSelected(false);
                    indicator1.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Must run before any CameraManager.get() call in initCamera, onPause or onDestroyView.
        com.google.zxing.camera.CameraManager.init(CydedexApp.currentContext());
        viewfinderView = (ViewfinderView) findView(R.id.viewfinder_content);

        // Cleared so the next surfaceCreated computes the preview position and opens the camera.
        surfaceReady = false;
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressWarnings("deprecation")
    public void onResume() {
        super.onResume();
        SurfaceHolder holder = surfaceView.getHolder();
        if (surfaceReady) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(holder, previewLeft, previewTop);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            holder.addCallback(surfaceCallback);
            // Push-buffer type is deprecated and set automatically on newer Android versions; it
            // is kept here for older ones.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Reset on each resume after the camera may already have been started with them.
        decodeFormats = null;
        characterSet = null;

        beepEnabled = true;
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off for
        // this resume.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            beepEnabled = false;
        }
        // Only prepares the player; the sound is played from vibrate on a decode.
        playBeep();
        vibrateEnabled = true;
    }

    public void onPause() {
        super.onPause();
        // The decode loop is stopped before the camera driver closes; the handler is dropped so
        // the next initCamera builds a fresh one.
        if (cameraHandler != null) {
            cameraHandler.quitSynchronously();
            cameraHandler = null;
        }
        com.google.zxing.camera.CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cameraHandler != null) {
            cameraHandler.quitSynchronously();
            cameraHandler = null;
        }

        // The beep player is released only here, not on pause, so it survives pause and resume.
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }

        com.google.zxing.camera.CameraManager.get().closeDriver();
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // Guarded so the layout is measured and the camera opened only once per surface
            // lifetime.
            if (!surfaceReady) {
                // Place the preview frame from the screen width, the toolbar and the tips' position.
                int[] containerLocation = new int[2];
                scanContainer.getLocationOnScreen(containerLocation);
                Logger.d(containerLocation[0] + ", " + containerLocation[1]);
                final int[] toolbarLocation = new int[2];
                toolbar.getLocationOnScreen(toolbarLocation);
                Logger.d(toolbarLocation[0] + ", " + toolbarLocation[1]);
                // The frame is 11/16 of screen width wide and 8/16 high, centred horizontally and
                // vertically between the toolbar bottom and the tips container top. For a 1080 px
                // screen, a 150 px toolbar and a container at y = 1200: width 742, height 540,
                // previewLeft (1080 - 742) / 2 = 169, previewTop 150 + (1200 - 150 - 540) / 2 =
                // 405.
                int cameraWidth = DisplayUtils.getScreenWidth(activity) * 11 / 16;
                int cameraHeight = DisplayUtils.getScreenWidth(activity) * 8 / 16;
                previewLeft = (DisplayUtils.getScreenWidth(activity) - cameraWidth) / 2;
                previewTop = toolbar.getHeight() + (containerLocation[1] - toolbar.getHeight() - cameraHeight) / 2;
                // Set before opening the camera so a later onResume with the surface still alive
                // reuses the stored offsets.
                surfaceReady = true;
                initCamera(holder, previewLeft, previewTop);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // The next onResume will then install the callback again and wait for a new surface.
            surfaceReady = false;
        }
    };

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        // Gives beep and vibration feedback first, then the base class parses the code and
        // navigates.
        vibrate();
        super.handleDecode(result, barcode);
    }

    /**
     * Prepares the beep sound played on a scan result.
     */
    private void playBeep() {
        // One player is created and reused; it is skipped when the ringer mode disabled the beep
        // at resume.
        if (beepEnabled && beepPlayer == null) {
            // Lets the volume keys control the music stream, the stream the beep plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                // Raw resources are read through a descriptor with start offset and length; the
                // descriptor is closed once the data source is set.
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(0.8f, 0.8f);
                beepPlayer.prepare();
            } catch (IOException e) {
                // On a read failure the player is dropped, and vibrate's null check then skips the
                // beep.
                beepPlayer = null;
            }
        }
    }

    private void vibrate() {
        // Plays the prepared beep as well as vibrating, each gated by its own flag.
        if (beepEnabled && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public Handler getHandler() {
        // Null whenever the camera is closed or failed to open.
        return cameraHandler;
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Initializes the camera and starts the handler to begin previewing.
     */
    private void initCamera(SurfaceHolder surfaceHolder, int cameraLeft, int cameraTop) {
        // If the driver cannot open, with either an IOException or a RuntimeException, the method
        // returns without creating a handler, so nothing is decoded until a later resume succeeds.
        try {
            com.google.zxing.camera.CameraManager.get().openDriver(surfaceHolder, cameraLeft, cameraTop);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }

        // Kept if it already exists; since onPause nulls it, a new one is normally built after
        // each reopen.
        if (cameraHandler == null) {
            cameraHandler = new com.google.zxing.decoding.CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * Serves the stored tip views directly, using each view as its own page key.
     */
    private class TipsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tipViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same stored view is added to the pager and returned as the key that
            // isViewFromObject compares by identity.
            container.addView(tipViews.get(position));
            return tipViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view so it can be added again when the page is re-created.
            container.removeView(tipViews.get(position));
        }
    }

}
