/*
 * Camera barcode scanner for the add-device flow, built on ZXing capture classes. It sizes a
 * framing window from screen metrics, opens the camera once the preview surface exists, and hands
 * each decode to ScanResultFragment after a beep and a vibration. onResume either starts the
 * camera directly or waits for surfaceCallback; onPause and onDestroyView stop the capture handler
 * and close the driver, so each resume reopens it. A two-page tips pager with dot indicators and a
 * link to manual ID entry sit beside the preview.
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
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class ScanBarcodeFragment extends ScanResultFragment implements com.google.zxing.decoding.CaptureCallback {
    private ViewPager tipsPager;
    private LinearLayout tipsLayout;
    private ImageView indicatorFirst;
    private ImageView indicatorSecond;
    private SurfaceView previewView;
    private TextView manualInputLink;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; it lets onResume reopen the camera at once
     * when the surface survived a pause.
     */
    private boolean surfaceReady;
    private boolean vibrateEnabled;
    private boolean beepEnabled;
    private MediaPlayer beepPlayer;
    private ArrayList<View> tipViews;

    /**
     * Reset to null on each resume, together with characterSet, before being passed to a new
     * CaptureActivityHandler.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * Non-null only while capture runs; getHandler exposes it to the ZXing decode classes, and
     * startCamera creates at most one.
     */
    private com.google.zxing.decoding.CaptureActivityHandler captureHandler;
    /**
     * Top-left of the framing rectangle on screen, computed once in surfaceCreated and reused when
     * onResume restarts the camera.
     */
    private int previewX;
    private int previewY;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    public static ScanBarcodeFragment newInstance(StatusInfo statusInfo) {
        ScanBarcodeFragment fragment = new ScanBarcodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan_bar_code, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.add_product);
        tipsLayout = findView(R.id.ll_tips);
        previewView = findView(R.id.scanner_view);
        manualInputLink = findView(R.id.tv_manual_input_device_id);
        manualInputLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideFragment(ManualInputFragment.newInstance(statusInfo), true);
            }
        });

        // Both tip pages are inflated once and kept in tipViews; the pager adds and removes these
        // same instances instead of inflating new ones.
        tipViews = new ArrayList<View>();
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_barcode_tips_0, null));
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_barcode_tips_1, null));
        indicatorFirst = findView(R.id.iv_indicator_0);
        indicatorSecond = findView(R.id.iv_indicator_1);
        indicatorFirst.setSelected(true);
        indicatorSecond.setSelected(false);
        tipsPager = findView(R.id.view_pager);
        tipsPager.setAdapter(new TipsPagerAdapter());
        tipsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // There are only two pages: position 0 lights the first dot and any other position
                // lights the second.
                if (position == 0) {
                    indicatorFirst.setSelected(true);
                    indicatorSecond.setSelected(false);
                } else {
                    indicatorFirst.setSelected(false);
                    indicatorSecond.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The static CameraManager must be initialised here before get() is used in startCamera,
        // onPause and onDestroyView.
        com.google.zxing.camera.CameraManager.init(CydedexApp.currentContext());
        viewfinderView = findView(R.id.viewfinder_content);
        surfaceReady = false;
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = previewView.getHolder();
        // If the surface already exists the camera opens now; otherwise surfaceCallback opens it
        // once the surface is created.
        if (surfaceReady) {
            startCamera(surfaceHolder, previewX, previewY);
        } else {
            surfaceHolder.addCallback(surfaceCallback);
            // The push-buffer type was needed for camera previews on old platforms and is ignored
            // from API 11 on.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        beepEnabled = true;
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The beep plays only in normal ringer mode; silent or vibrate mode turns it off while
        // vibration stays on.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            beepEnabled = false;
        }

        // Runs after beepEnabled is decided, so a muted phone never creates the player.
        startBluetoothAdd();
        vibrateEnabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is stopped first so decoding ends before the camera driver is released.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        com.google.zxing.camera.CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        // The beep player is kept across pauses and released only here.
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }
        com.google.zxing.camera.CameraManager.get().closeDriver();
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The guard makes repeated surfaceCreated calls open the camera only once per surface.
            if (!surfaceReady) {
                int[] location = new int[2];
                tipsLayout.getLocationOnScreen(location);
                Logger.debug(location[0] + ", " + location[1]);

                int[] partHeight = new int[2];
                toolbar.getLocationOnScreen(partHeight);
                Logger.debug(partHeight[0] + ", " + partHeight[1]);

                // The frame is 11/16 of the screen width wide and 8/16 tall. On a 1080 px screen
                // that gives 742 by 540 and previewX = (1080 - 742) / 2 = 169; with the tips at y
                // 1400 and a 150 px toolbar, previewY = (1400 - 150 - 540) / 2 + 150 = 505,
                // centring the frame between the toolbar and the tips.
                int width = com.cydedex.support.util.DisplayUtils.getScreenWidth(activity) * 11 / 16;
                int height = DisplayUtils.getScreenWidth(activity) * 8 / 16;
                previewX = (DisplayUtils.getScreenWidth(activity) - width) / 2;
                previewY = (location[1] - toolbar.getHeight() - height) / 2 + toolbar.getHeight();

                surfaceReady = true;
                startCamera(holder, previewX, previewY);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so the next resume waits for a fresh surface instead of opening the camera
            // on a dead one.
            surfaceReady = false;
        }
    };

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Feedback is given before the base class handles the decoded result.
        startZinkAdd();
        super.handleDecode(rawResult, barcode);
    }

    /**
     * Prepares the beep sound played after a successful scan.
     */
    private void startBluetoothAdd() {
        if (beepEnabled && beepPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(0.8f, 0.8f);
                beepPlayer.prepare();
            } catch (IOException e) {
                // On a read or prepare error the player is dropped and scans stay silent.
                beepPlayer = null;
            }
        }
    }

    /**
     * Plays the beep and vibrates after a successful scan.
     */
    private void startZinkAdd() {
        // The beep is skipped if preparation failed or the ringer was not in normal mode.
        if (beepEnabled && beepPlayer != null) {
            beepPlayer.start();
        }

        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void startCamera(SurfaceHolder surfaceHolder, int previewX, int previewY) {
        // If opening the camera fails, the error is swallowed and the method returns early, so no
        // new handler is created and no decoding starts; a handler that already exists is kept.
        try {
            com.google.zxing.camera.CameraManager.get().openDriver(surfaceHolder, previewX, previewY);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new com.google.zxing.decoding.CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * Serves the pre-inflated tipViews; isViewFromObject can compare by identity because
     * instantiateItem returns the view itself.
     */
    private class TipsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tipViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tipViews.get(position));
            return tipViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tipViews.get(position));
        }
    }
}
