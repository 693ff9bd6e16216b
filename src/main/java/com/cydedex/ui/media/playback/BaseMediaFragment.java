/*
 * Base for playback fragments. It builds a video player and a play view through subclass factory
 * methods and starts an AudioPlayer. Decoded data then arrives through the listener callbacks:
 * picture data goes to the play view and audio bytes go to the audio player. Snapshots from the
 * play view are saved through MediaItemDao, or straight into MediaStore above API 29, each with a
 * snap sound and a toast. When a saving preference is on, a background thread takes raw stream
 * bytes or Y-plane frames from a queue and writes them to a file. release tears all of this down
 * and runs from both onDestroyView and onDestroy.
 */
package com.cydedex.ui.media.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.audio.AudioPlayer;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.transfer.TransferListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("HandlerLeak")
public abstract class BaseMediaFragment extends SwipeBackFragment implements AudioPlayer.PlayDataListener,TransferListener{
	/**
	 * Static, and only ever set to true in this class, so once a save preference turns it on it
	 * stays on for every instance in the process.
	 */
	private static boolean saveEnd = false;
	//视频播放器,可从派生类赋值
	protected AbsPlayView playerView = null;
	protected VideoPlayer videoPlayer = null;
	protected AudioPlayer audioPlayer = null;
	/**
	 * 接收到的数据长度
	 */
	protected long receivedBytes = 0;

	/**
	 * Time in milliseconds of the last accepted capture, used by getSnapBitmap to keep captures at
	 * least 200 ms apart.
	 */
	protected long lastSnapshotTime = 0;

	/**
	 * Read by initPlayer when it sets the decode mode; setMuted only stores it.
	 */
	private boolean muted = false;
	/**
	 * Number of snapshot saves handed to the DAO whose result has not come back yet;
	 * captureAndSave allows at most two.
	 */
	private int pendingSnapshots = 0;
	//SoundPool相关
	/**
	 * sound ID
	 */
	private int soundId = 0;
	/**
	 * sound池
	 */
	private SoundPool soundPool = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Swipe-back is turned off for playback, and the mute flag is stored before initPlayer
		// reads it.
		setSwipeGestureEnabled(false);
		//默认不静音
		setMuted(false);
		initPlayer();
		super.onActivityCreated(savedInstanceState);
		//初始化声音池
		initSound(activity);
	}

	/**
	 * Init the media player
	 */
	protected void initPlayer() {
		// Subclasses supply both the player and its view, and createPlayer always receives null
		// here, not the saved state. A null player skips the observer and decode-mode steps.
		videoPlayer = createPlayer(null);
		playerView= createPlayView(rootView);
		audioPlayer = new AudioPlayer();
		
		if (videoPlayer != null) {
			videoPlayer.setObserver(this);
		}
		if (audioPlayer != null) {
			audioPlayer.setListener(this);
			// Audio playback starts at once; bytes arrive later through onData.
			audioPlayer.play();
		}
		if (videoPlayer != null) {
			// muted is what setMuted stored from onActivityCreated; a subclass may override setMuted.
			videoPlayer.setDecodeMode(muted, 0);
		}
		// If both preferences are on, the Y-data check runs second and leaves saveMode at 2.
		if (UserPrefs.getBoolean("key_is_save_raw_data", false)) {
			saveEnd = true;
			saveMode = 1;
		}
		if (UserPrefs.getBoolean("key_is_save_y_data", false)){
			saveEnd = true;
			saveMode = 2;
		}
		if (saveEnd) {
			// The queue is created only when missing. The writer thread starts immediately, before
			// any frame is queued, and blocks on the queue.
			if (frameQueue == null) frameQueue = new LinkedBlockingQueue<Frame>();
			startWriteThread();
		}
	}

	/**
	 * Release the playerStreamManager
	 */
	protected void releasePlayer() {
		// The video player is destroyed and nulled, but the audio player is only stopped and kept,
		// so the next initPlayer replaces it with a new instance.
		if (videoPlayer != null) {
			videoPlayer.destroy();
			videoPlayer = null;
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
	}

	/**
	 * Set the mute state
	 * 
	 * @param muted  true, enable mute <br>
	 *               false, disable mute
	 */
	protected void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * Init the sound pool
	 * 
	 * @param context
	 */
	protected void initSound(Context context) {
		// The pool is built only when none exists or no sound is loaded, so repeated calls reuse
		// it. It plays up to 3 streams at once on the music stream.
		if (soundPool == null || soundId == 0) {
			soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			soundId = soundPool.load(context, R.raw.sound_snap, 1);
		}
	}

	/**
	 * Release the sound pool
	 */
	protected void releaseSound() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			soundId = 0;
		}
	}

	/**
	 * Play the snap sound
	 */
	protected void playSnapSound() {
		// Recreates the pool if releaseSound has cleared it, so the sound can still play
		// afterwards.
		initSound(getActivity());
		if (soundPool != null && soundId != 0) soundPool.play(soundId, 1, 1, 0, 0, 1);
	}

	/**
	 * Force release the playerStreamManager and other resources
	 */
	public void release() {
		// On a second pass, the sound pool, video player and writer thread are already cleared and
		// are skipped, while the audio player is stopped again.
		releaseSound();
		releasePlayer();
		if (saveEnd) {
			if (writeThread != null) {
				// The writer loop exits only after it sees saveMode at 0. Zeroing the mode first
				// and then queueing a Frame with null data wakes the thread blocked in take; it
				// writes nothing for that frame, re-checks the mode and closes the file.
				writeThread = null;
				saveMode = 0;
				frameQueue.clear();
				frameQueue.add(new Frame(null));
				frameQueue = null;
			}
		}
	}

	@Override
	public void onDestroyView() {
		release();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/**
	 * Get the video playerStreamManager
	 * 
	 * @return
	 */
	protected <T extends VideoPlayer> T getPlayer() {
		// Unchecked cast: the caller picks T, and a player of another type fails with
		// ClassCastException where the result is assigned.
		return (T) videoPlayer;
	};

	protected boolean hasPlayer() {
		return videoPlayer != null;
	}

	/**
	 * 创建视频播放器 
	 * @param savedInstanceState
	 * @return
	 */
	protected abstract VideoPlayer createPlayer(Bundle savedInstanceState);

	/**
	 * 获取播放视图
	 * @param rootView
	 */
	protected abstract AbsPlayView createPlayView(View rootView);


	/**
	 * Check if in playing state
	 * 
	 * @return
	 */
	public boolean isPlaying() {
		// False when no player exists; otherwise true only for play state 3.
		return videoPlayer != null && videoPlayer.getPlayState() == 3;
	};

	/**
	 * Pause the playerStreamManager
	 */
	public void pausePlayback() {
		if (videoPlayer != null) videoPlayer.pause();
	};

	/**
	 * Resume the playerStreamManager
	 */
	public void resumePlayback() {
		if (videoPlayer != null) videoPlayer.resume();
	};

	public void toggleAudio() {
		// Turns sound off when the audio state is 3 and on for any other state.
		if (videoPlayer.getAudioState() == 3) {
			videoPlayer.closeSound();
		} else {
			videoPlayer.openSound();
		}
	}

	public void startStream() {
		if (audioPlayer != null) audioPlayer.clear();
	}

	@Override
	public void onComplete(int event, boolean success, String message) {
		// Only events 6 and 7 are handled, turning audio output on and off; other events, the
		// success flag and the message are ignored.
		switch(event) {
		case 6:
			if (audioPlayer != null) audioPlayer.setEnabled(true);
			break;
		case 7:
			if (audioPlayer != null) audioPlayer.setEnabled(false);
			break;
		}
	}

	@Override
	public void onMessage(int event, String message) {}

	@Override
	public void onProgress(int what, int value) {}

	@Override
	public void onDataRange(byte[] data, int width, int height) {
        // The width argument is used as the byte count. It sets both the amount added to
        // receivedBytes and how many leading bytes of data are copied for saving.
        receivedBytes += width;
		if (saveEnd && saveMode == 1) {
			synchronized (writeThread) {
				// A copy is queued, so the saved frame stays intact if the caller reuses its
				// array.
				byte[] bytes = new byte[width];
				System.arraycopy(data, 0, bytes, 0, width);
				Frame frame = new Frame(bytes);
				frameQueue.add(frame);
				writeThread.notify();
			}
		}
	}

	@Override
	public void onError(int width, int height) {
		// Width and height always go to the play view. They are kept for the Y-data file name and
		// for MediaStore snapshots only while saveMode is 2.
		if (playerView != null) {
			playerView.setVideoSize(width, height);
		}
		if (saveEnd && saveMode == 2) {
			Logger.debug("width = "+width +" -- height = "+height);
			videoWidth = width;
			videoHeight = height;
		}
	}

	@Override
	public void onEncryptedData(byte[] yData, byte[] uData, byte[] vData, int ecryptVer) {
		if (playerView != null)
			playerView.setVideoData(yData, uData, vData);
		if (saveEnd && saveMode == 2) {
			synchronized (writeThread) {
				// Only the Y plane is written to the file; U and V go to the view alone.
				byte[] bytes = new byte[yData.length];
				System.arraycopy(yData, 0, bytes, 0, bytes.length);
				Frame frame = new Frame(bytes);
				frameQueue.add(frame);
				writeThread.notify();
			}
		}
	}

	@Override
	public void onIndexes(int[] indexless, int length) {
        // The int array goes to the view as RGB render data; length is not used.
        if (playerView != null) playerView.setRenderRgb(indexless);
	}

	@Override
	public void onData(byte[] data, int length) {
		// Audio bytes also count toward receivedBytes, alongside the counts added in onDataRange.
		receivedBytes += length;
		if (audioPlayer != null) {
            audioPlayer.write(data, length);
		}
	}

	@Override
	public void onStart(int isByte) {
	}

	@Override
	public void onPlayData(byte[] data, int length) {
	}

	public static interface SnapshotCallback {
		public void onSaveFinished(boolean success);
	}

	public static interface SnapshotCallback2 {
		public void onSnapshotSaved(boolean success, MediaItem item);
	}

	/**
	 * Snap and save the current item snapshot
	 * 
	 * @param item
	 * @return
	 */
	public boolean takeSnapshot(final MediaItem item, final SnapshotCallback callback) {
		// The handler does nothing, not even call callback, once isStateActive is false. If the
		// save is skipped before reaching the DAO, the handler is never called at all. The
		// returned value comes from captureAndSave and is always false.
		return snapshotAndSave(item, new ResultCallback() {
			@Override
			public void onCaptureResult(boolean success, MediaItem item) {
				if (!isStateActive()) return;
				if (success) {
					playSnapSound();
					Logger.log("MediaItem", "pic:" + item.mPicture);
					ResourceHelper.showLongToastRes(R.string.tip_snapshot_save_success);
				} else {
					ResourceHelper.showShortToastRes(R.string.tip_snapshot_save_failed);
				}
				if (callback != null) callback.onSaveFinished(success);
			}
		});
	}

	/**
	 * Snap and save the current item snapshot
	 * 
	 * @param item
	 * @return
	 */
	public boolean takeSnapshotWithCallback(final MediaItem item, final SnapshotCallback2 callback) {
		// Same flow as takeSnapshot, but the caller also receives the MediaItem that the DAO
		// returned.
		return snapshotAndSave(item, new ResultCallback() {
			@Override
			public void onCaptureResult(boolean success, MediaItem item) {
				if (!isStateActive()) return;
				if (success) {
					playSnapSound();
					Logger.log("MediaItem", "pic:" + item.mPicture);
					ResourceHelper.showLongToastRes(R.string.tip_snapshot_save_success);
				} else {
					ResourceHelper.showShortToastRes(R.string.tip_snapshot_save_failed);
				}
				if (callback != null) callback.onSnapshotSaved(success, item);
			}
		});
	}

	public boolean saveSnapshot(final MediaItem item, String path, final SnapshotCallback callback) {
		// Above API 29 the image goes straight to MediaStore: item is not used, the result
		// callback gets a null item, and the SnapshotCallback gets only the success flag.
		if (Build.VERSION.SDK_INT > 29){
			// saveToMediaStore calls the handler before it returns, so the toast and callback run
			// on the calling thread. It returns true even when the insert fails.
			return saveToMediaStore(path, new ResultCallback() {
				@Override
				public void onCaptureResult(boolean success, MediaItem item) {
					if (!isStateActive()) return;
					if (success) {
						playSnapSound();
						ResourceHelper.showLongToastRes(R.string.tip_snapshot_save_success);
					} else {
						ResourceHelper.showShortToastRes(R.string.tip_snapshot_save_failed);
					}
					if (callback != null) callback.onSaveFinished(success);
				}
			});}
		else return snapshotAndSave(item, new ResultCallback() {
			@Override
			public void onCaptureResult(boolean success, MediaItem item) {
				if (!isStateActive()) return;
				if (success) {
					playSnapSound();
					Logger.log("MediaItem", "pic:" + item.mPicture);
					ResourceHelper.showLongToastRes(R.string.tip_snapshot_save_success);
				} else {
					ResourceHelper.showShortToastRes(R.string.tip_snapshot_save_failed);
				}
				if (callback != null) callback.onSaveFinished(success);
			}
		});
	}

	public static interface ResultCallback {
		public void onCaptureResult(boolean success, MediaItem item);
	}

	private boolean snapshotAndSave(MediaItem item, ResultCallback callback) {
		return captureAndSave(item, -1, -1, callback);
	}

	/**
	 * Set only by onError while saveMode is 2. Otherwise they stay 0, and that is what
	 * saveToMediaStore and the Y-data file name use.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private boolean saveToMediaStore(String path,ResultCallback callback) {
		Bitmap bitmap = getSnapBitmap(videoWidth,videoHeight);
		// insertImage returns null when it cannot store the image, and that null becomes the
		// failure result; path serves as both title and description.
		String url = bitmap != null ? MediaStore.Images.Media.insertImage(CydedexApp.getAppContext().getContentResolver(), bitmap, path,path) : null;
		callback.onCaptureResult(url != null,null);
		return true;
	}

	private boolean captureAndSave(MediaItem item, final int width, final int height, final ResultCallback callback) {
		// At most two saves may be pending. With two outstanding, an empty mPicture or no bitmap,
		// nothing is saved and callback is never called. Example: a third call while two DAO saves
		// are still running returns false with no result.
		if (pendingSnapshots < 2) {
			// getSnapBitmap runs before the mPicture check, so even a call that saves nothing
			// starts a new 200 ms wait.
			final Bitmap snapshot = getSnapBitmap(width, height);
			if (!TextUtils.isEmpty(item.mPicture) && snapshot != null) {
				// The count rises before the DAO call. It falls either in the DAO callback or
				// right away when saveItemWithPicture returns false; a null DAO also takes the
				// immediate branch.
				pendingSnapshots++;
				MediaItemDao dao = MediaItemDao.getInstance();
				if (dao == null || dao.saveItemWithPicture(item, snapshot,new DaoCache.ItemResultCallback<MediaItem>() {
					@Override
					public void onItemResult(int cmdId, MediaItem item) {
						if (pendingSnapshots > 0) pendingSnapshots--;
						if (callback != null) callback.onCaptureResult(ErrorCodes.isSuccessCode(cmdId), item);
						// The bitmap is recycled after callback has run, so handlers must not keep
						// it.
						snapshot.recycle();
					}
				}) == false) {
					if (pendingSnapshots > 0) pendingSnapshots--;
					snapshot.recycle();
				};
			}
		}
		// The outcome of the save is reported only through callback.
		return false;
	}

	public Bitmap getSnapBitmap(int width, int height) {
		// 不能太过于频繁地截图
		if (System.currentTimeMillis() - lastSnapshotTime >= 200) {
			// Example: a capture accepted at 1000 ms makes a call at 1150 ms return null and one
			// at 1200 ms succeed. The time is stored even when playerView is null.
			lastSnapshotTime = System.currentTimeMillis();
			return playerView != null ? playerView.getSnapBitmap(width, height) : null;
		}
		return null;
	}

	public AbsPlayView getPlayView() {
		return playerView;
	}

	/**
	 * Queue entry for the writer thread. A Frame whose data is null is written as nothing and
	 * serves as the wake-up that lets release stop the loop.
	 */
	public class Frame{
		public byte[] data;

		public Frame(byte[] data) {
			super();
			this.data = data;
		}
	}

	private Thread writeThread;
	private LinkedBlockingQueue<Frame> frameQueue;
	/**
	 * 0 means nothing is being saved, 1 writes raw stream bytes from onDataRange, and 2 writes
	 * Y-plane bytes from onEncryptedData.
	 */
	private int saveMode = 0;
	// 将收到的原始数据或Y数据写入文件
	private void startWriteThread() {
		writeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String ltime;
				// The file name is fixed when the thread starts, so mode 2 uses videoWidth and
				// videoHeight as they are at that moment.
				if (saveMode == 2) {
					ltime = "test_y_datas_"+videoWidth+"_"+videoHeight+"_"+System.currentTimeMillis()+".y";
				}else {
					ltime = "test_raw_datas_"+System.currentTimeMillis()+".h264";
				}
				ltime = FileCacheHelper.getDirPath("/funlux/photo/")+ltime;
				Logger.debug("file path = "+ltime);
				try {
					if (frameQueue != null) {
						// The file is opened once and overwritten rather than appended. Any open
						// or write failure ends the thread with a debug log.
						FileOutputStream outputStream = new FileOutputStream(ltime, false);
						while (saveMode >0) {
							if (frameQueue != null) {
								try {
									// take blocks until a frame arrives; an interrupt is printed
									// and the loop re-checks saveMode.
									Frame frame = frameQueue.take();
									if (frame != null && frame.data != null) 
										outputStream.write(frame.data);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						outputStream.close();
					}
				} catch (FileNotFoundException e) {
					Logger.debug("file not found");
				} catch (IOException e) {
					Logger.debug("io exception");
				}
			}
		});
		writeThread.start();
	}
}
