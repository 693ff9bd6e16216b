/*
 * Shows a swipeable, full-screen browser over a list of media items passed in an intent, one page
 * per item. Each page is a picture or video fragment built by MediaPagerAdapter. onCreate filters
 * the list, then setupPager binds the adapter and picks the start page. onPageChanged and
 * FragmentCallback keep currentFragment, the title and the picture or video control bar in step
 * with the visible page. Button clicks act on the item at the pager's current position: saving a
 * picture, deleting through MediaItemDao, driving video playback, or converting a video to MP4
 * through ClientCore, with an Mp4ConvertObserver reporting the result back.
 */
package com.cydedex.ui.event.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaBrowseActivity extends BaseActivity2 implements View.OnClickListener {

	/**
	 * Wraps the single item in an ArrayList so the extra has the same Serializable list shape that
	 * startList sends and onCreate reads back under "media_list".
	 */
	public static void startSingle(Context context, MediaItem item, int selectIndex) {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		items.add(item);
		Intent intent = new Intent(context, MediaBrowseActivity.class);
		intent.putExtra("media_list", items);
		intent.putExtra("select_index", selectIndex);
		context.startActivity(intent);
	}

	public static void startList(Context context, List<MediaItem> items, int selectIndex) {
		Intent intent = new Intent(context, MediaBrowseActivity.class);
		// The cast requires the passed list to be Serializable at run time, as ArrayList is; any
		// other implementation throws ClassCastException here.
		intent.putExtra("media_list", (Serializable)items);
		intent.putExtra("select_index", selectIndex);
		context.startActivity(intent);
	}

	private ViewPager 		viewPager;
	private MediaPagerAdapter pagerAdapter;
	
	private ViewGroup 		pictureControlBar;
	private ViewGroup 		videoControlBar;
	
	/**
	 * Items kept for display after onCreate drops those with mType 3. It stays null when nothing
	 * is kept. It is the same list instance the adapter pages over, so removals here change the
	 * pager's count.
	 */
	private List<MediaItem> 		mediaList;
	/**
	 * Fragment of the page last reported as visible; onPageChanged pauses it if it is a video
	 * before switching, and it may be null when the adapter has not built that page.
	 */
	private Fragment				currentFragment = null;
	
	private ImageButton 	btnPictureSave;
	private ImageButton 	btnPictureDelete;
	private ImageButton 	btnVideoSave;
	private ImageButton 	btnVideoPlay;
	private ImageButton 	btnVideoAudio;
	private ImageButton 	btnVideoSnapshot;
	private ImageButton 	btnVideoDelete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Keeps the screen on while browsing; onDestroy clears the same flags.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	    Intent data = getIntent();
	    int index = 0;
		List<MediaItem> items = null;
	    if (data != null && data.hasExtra("media_list")) {
			items = (List<MediaItem>)data.getSerializableExtra("media_list");
			index = data.getIntExtra("select_index", 0);
	    }
		
	    //从保存的状态中恢复
		if(savedInstanceState!=null && savedInstanceState.containsKey("media_list")){
			// Saved-state values, when present, override the intent extras.
			items = (List<MediaItem>)savedInstanceState.getSerializable("media_list");
			index = savedInstanceState.getInt("select_index",0);
		}

		// Each dropped item at or before the requested position shifts the target one place left.
		// For example, items [A, B, C] with B of mType 3 and select_index 2 give mediaList [A, C]
		// and selectIndex 1, still pointing at C. The selectIndex >= 0 guard stops the count at
		// -1, which setupPager clamps to 0.
		int selectIndex = index;
	    if(items != null) {
	    	for(int i = 0; i < items.size(); ++i) {
	    		if(items.get(i).mType != 3) {
	    			if(mediaList == null) {
	    				mediaList = new ArrayList<MediaItem>();
	    			}
	    			mediaList.add(items.get(i));
	    		}else if(i <= index && selectIndex >= 0) {
	    			selectIndex--;
	    		}
	    	}
	    }
		// initViews must run before setupPager, which uses viewPager and, through onPageChanged,
		// the control bars.
		initViews();
		setupPager(selectIndex);
	}
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// initViews looks up its views in this layout, so it must already be set when onCreate
		// reaches initViews.
		setContentView(R.layout.activity_video_browse);
		setTitle(R.string.title_browser_image);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	private void initViews() {
		viewPager 			= (ViewPager)findViewById(R.id.viewpager_container);
		
		pictureControlBar 	= (ViewGroup)findViewById(R.id.picture_control_bar);
		videoControlBar		= (ViewGroup)findViewById(R.id.video_control_bar);
		
		btnPictureSave		= (ImageButton)findViewById(R.id.picture_btn_save);
		btnPictureDelete	= (ImageButton)findViewById(R.id.picture_btn_delete);
		
		btnVideoPlay 		= (ImageButton)findViewById(R.id.video_btn_play);
		btnVideoSnapshot 	= (ImageButton)findViewById(R.id.video_btn_snapshot);
		btnVideoAudio		= (ImageButton)findViewById(R.id.video_btn_audio);
		btnVideoSave		= (ImageButton)findViewById(R.id.video_btn_save);
		btnVideoDelete		= (ImageButton)findViewById(R.id.video_btn_delete);
		
		// Keeps one neighbouring page on each side alive; farther pages are destroyed and leave
		// the adapter's fragment map.
		viewPager.setOffscreenPageLimit(1);
		
		btnPictureSave.setOnClickListener(this);
		btnPictureDelete.setOnClickListener(this);
		btnVideoPlay.setOnClickListener(this);
		btnVideoSnapshot.setOnClickListener(this);
		btnVideoAudio.setOnClickListener(this);
		btnVideoSave.setOnClickListener(this);
		btnVideoDelete.setOnClickListener(this);
	}

	private void setupPager(int index) {
		pagerAdapter	= new MediaPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setItems(mediaList);
		pagerAdapter.setListener(new FragmentCallback());
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int arg0) {
				onPageChanged(arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
		});
		viewPager.setCurrentItem(index);
		// A new pager already shows page 0, and setCurrentItem fires onPageSelected only when the
		// position changes. So for index 0, or a negative index clamped here, the first page is
		// announced by hand.
		if(index <= 0) {
			onPageChanged(Math.max(index, 0));
		}
	}
	
	public void onPageChanged(int position) {

		// Pauses the outgoing video before currentFragment is replaced.
		if(currentFragment != null && currentFragment instanceof BrowseVideoFragment) {
			((BrowseVideoFragment)currentFragment).pausePlayback();
		}
		
		if(pagerAdapter != null) {
			// Null when the adapter has not built or has dropped that page; FragmentCallback fills
			// it once the first fragment attaches.
			currentFragment = pagerAdapter.getFragment(position);
		}
		
		if(mediaList != null && position < mediaList.size()) {
			MediaItem item = mediaList.get(position);
			if(item.isVideo()) {
				setTitle(R.string.title_browser_video);
			} else {
				setTitle(R.string.title_browser_image);
			}
			
			// Visibility is switched only when the needed bar is hidden, so paging between two
			// items of the same kind leaves the bars untouched.
			if(item.isVideo() && videoControlBar.getVisibility() != View.VISIBLE) {
				pictureControlBar.setVisibility(View.GONE);
				videoControlBar.setVisibility(View.VISIBLE);
			} else if(!item.isVideo() && pictureControlBar.getVisibility() != View.VISIBLE){
				videoControlBar.setVisibility(View.GONE);
				pictureControlBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adapter hooks that wire each video fragment to playerCallback when it is instantiated and
	 * unhook it when it is destroyed.
	 */
	class FragmentCallback implements MediaPagerAdapter.PageListener {
		@Override
		public void onFragmentAttached(Fragment fragment, int position) {
			if(fragment != null) {
				
				if(fragment instanceof BrowseVideoFragment) {
					((BrowseVideoFragment)fragment).setListener(playerCallback);
					// An attached video resets the play button to unselected and disables snapshot
					// and audio until playerCallback reports a state that enables them.
					btnVideoPlay.setSelected(false);
					btnVideoSnapshot.setEnabled(false);
					btnVideoAudio.setEnabled(false);
				}
				
				// Records the first fragment attached so currentFragment is set before any page
				// change; later attaches leave it to onPageChanged.
				if(currentFragment == null) {
					currentFragment = fragment;
				}
			}
		}

		@Override
		public void onFragmentDetached(Fragment fragment, int position) {
			// Pausing and clearing the listener stop a destroyed video fragment from playing on or
			// updating this activity's buttons.
			if(fragment != null && fragment instanceof BrowseVideoFragment) {
				((BrowseVideoFragment)fragment).pausePlayback();
				((BrowseVideoFragment)fragment).clearListener();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// Every button acts on mediaList at the pager's current position, so nothing happens once
		// the list is empty or was never filled.
		if(mediaList == null || mediaList.isEmpty()) {
			return ;
		}
		
		switch (v.getId()) {
		case R.id.picture_btn_save:
			//保存图片
		{
			// Without the permissions for flag 2, this only requests them with request code 1 and
			// returns; the tap must be repeated after they are granted.
			if(!PermissionUtils.hasPermissions(this, 2)) {
				PermissionUtils.requestPermissionsForFlags(this, 2, 1);
				return;
			}
			
			final MediaItem curItem = mediaList.get(viewPager.getCurrentItem());
			if(!curItem.isVideo()) {
				Logger.debug("bean.mPicture="+curItem.mPicture);
				final View view = v;
				// 判断缓存中是否已经存在，如果存在提示已保存
				if(FileCacheHelper.isPhotoCached(this,curItem.mPicture)){
					ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
					break;
				}
				if (!TextUtils.isEmpty(curItem.mPicture)) {
					//缓存本地的路径
					String fileNameUrl = DigestCipher.md5(curItem.mPicture)+".jpg";
					final String localPath = FileCacheHelper.getDirPath("/appmedia/photo/") + fileNameUrl;
					//文件的存储路径
					File file = new File(localPath);
					// 如果已存在则不再保存
					if (file.exists()) {
						return;
					}
					ImageLoader.loadImage(ImageUrlHelper.getImageUrl(curItem.mPicture), localPath,
							new OnSaveListener() {
								@Override
								public void onResult(final boolean success) {
									// Posting through the clicked view runs the toast and the
									// broadcast on the UI thread, whatever thread reports the save
									// result.
									view.post(new Runnable() {
										@Override
										public void run() {
											ResourceHelper.showShortToastRes((success) ? R.string.tip_save_image_success
													: R.string.tip_save_image_failed);
											//通知系统图库扫描该文件
											try {
												// The scan broadcast is sent for both outcomes; any
												// exception from building or sending it is ignored.
												Uri contentUri = Uri.parse("file://" + localPath);
												Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,contentUri);
												sendBroadcast(i);
											} catch (Exception e) {
											}
										}
									});
								}
							});
				}
			}
		}
			break;
		case R.id.picture_btn_delete:
		case R.id.video_btn_delete:
			//删除
		{
			// Captured here so the dialog and the asynchronous delete act on this item even if the
			// pager moves meanwhile.
			final MediaItem item = mediaList.get(viewPager.getCurrentItem());
			if(item != null) {
				DialogUtils.showResConfirm(MediaBrowseActivity.this, item.isVideo()?R.string.txt_events_delete_video:R.string.txt_events_delete_image, R.string.cancel, R.string.delete, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							MediaItemDao dao = MediaItemDao.getInstance();
							if(dao != null) {
								dao.deleteItem(item, new DaoCache.BoolCallback() {
									@Override
									public void onBoolResult(boolean success) {
										if(success) {
											// mediaList is shared with the adapter, so removing
											// the item here shrinks the pager's count before
											// notifyDataSetChanged.
											int index = mediaList.indexOf(item);
											mediaList.remove(index);
											if(pagerAdapter != null) {
												// Emptying the map makes getItemPosition return
												// POSITION_NONE for every live fragment.
												// notifyDataSetChanged then rebuilds all pages
												// against the shortened list instead of leaving a
												// page at a shifted position.
												pagerAdapter.clearFragments();
												if(mediaList.isEmpty()) {
													pagerAdapter.notifyDataSetChanged();
													MediaBrowseActivity.this.finish();
												} else {
													// If the deleted page was the visible one, the title
													// and bars are refreshed for the item taking its
													// place, or the previous one if the last was
													// deleted. With 3 items and index 2 deleted, the
													// size becomes 2, so onPageChanged(1) runs.
													if(index == viewPager.getCurrentItem()) {
														onPageChanged(index==mediaList.size() ? index-1:index);
													}
													pagerAdapter.notifyDataSetChanged();
												}
											}
										}
										
									}
								});
							}
						}
					}
				});	
			}
		}
			break;
		case R.id.video_btn_play:
			//播放
			{
				// Play, snapshot and audio act only when the current page's fragment is a
				// BrowseVideoFragment held in the adapter's map; otherwise the tap does nothing.
				Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
				if(fragment != null && fragment instanceof BrowseVideoFragment) {
					BrowseVideoFragment videoFrg = (BrowseVideoFragment)fragment;
					Logger.info("MediaBrowserActivity -- state = " + videoFrg.getPlayerState());
					videoFrg.onPlayViewClicked();
				}
			}
			break;
		case R.id.video_btn_snapshot:
			//截图
			if(!PermissionUtils.hasPermissions(this, 2)) {
				// Snapshots need the same flag-2 permissions; the request uses code 2 and the tap
				// is dropped.
				PermissionUtils.requestPermissionsForFlags(this, 2, 2);
				return;
			}
			
			// playerCallback enables snapshot and audio only in the states that show the pause
			// icon, so these checks ignore taps while the play icon is shown.
			if(btnVideoSnapshot.isEnabled())
			{
				Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
				if(fragment != null && fragment instanceof BrowseVideoFragment) {
					((BrowseVideoFragment)fragment).takeSnapshot();
				}
			}
			break;
		case R.id.video_btn_audio:
			//音频
			if(btnVideoAudio.isEnabled())
			{
				Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
				if(fragment != null && fragment instanceof BrowseVideoFragment) {
					((BrowseVideoFragment)fragment).toggleAudio();
				}
			}
			
			break;
		case R.id.video_btn_save:
			//保存视频
		{
			if(!PermissionUtils.hasPermissions(this, 2)) {
				PermissionUtils.requestPermissionsForFlags(this, 2, 2);
				return;
			}
			
			final MediaItem item = mediaList.get(viewPager.getCurrentItem());
			if(item.isVideo()) {
				DeviceManager deviceMgr = DeviceManager.getInstance();
				if(deviceMgr != null) {
					// The device record decides the path. One with a hub_id goes to downloadVideo,
					// which checks download rights on the device loaded under that hub_id;
					// otherwise the item's own device is checked here.
					deviceMgr.loadDevice(item.mDevId, new DeviceManager.DeviceCallback() {
						@Override
						public void onDevice(DeviceItem device) {
							if(device != null && !TextUtils.isEmpty(device.hub_id)) {
								downloadVideo(device.hub_id, item);
								return;
							}
							// A null device skips this check; an owned device or one granted
							// "vdownload" may proceed.
							if(device != null && !device.isOwned() && !device.hasPermission("vdownload")) {
								ResourceHelper.showShortToastRes(R.string.tip_status_video_download_limited);
								return;
							}

							String h264FilePath = item.mVideo;
							Logger.log("h624FilePath", "h624FilePath:" + h264FilePath);
							// 根据扩展名截取文件名

							String substring;
							// Takes the text between the last "/" and the .h265 or .h264
							// extension. For example, an mVideo of "/a/b/clip.h264" gives "clip",
							// and the MP4 is named clip.mp4 in the /appmedia/photo/ cache
							// directory.
							if(h264FilePath.endsWith("h265")){
								substring = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265"));
							}else{
								substring = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264"));
							}
							String mp4FileName = FileCacheHelper.getDirPath("/appmedia/photo/") + substring + ".mp4";
							File file = new File(mp4FileName);
							// An existing MP4 of that name counts as already saved, and no
							// conversion starts.
							if(file.exists()) {
								ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
							}else {
								// Save stays disabled until the Mp4ConvertObserver receives a
								// conversion event.
								btnVideoSave.setEnabled(false);
								String h264FilePath2 = item.mVideo;
								String mp4FileName2 = FileCacheHelper.getDirPath("/appmedia/photo/") + substring + ".mp4";

								// The observer is registered before the conversion starts, so a
								// promptly reported result still reaches it.
								ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(mp4FileName2));
								ClientCore.H264ToMP4(item.mVideo, mp4FileName2);
							}
						}
					});
				}
			}
		}
			break;
		}
	}
	
	/**
	 * Same conversion as the video save branch, but gated by the device loaded under the given hub
	 * id, and it starts without checking whether the MP4 already exists.
	 */
	private void downloadVideo(String deviceId, final MediaItem item) {
		DeviceManager deviceMgr = DeviceManager.getInstance();
		if(deviceMgr != null) {
			deviceMgr.loadDevice(deviceId, new DeviceManager.DeviceCallback() {
				@Override
				public void onDevice(DeviceItem device) {
					if(device != null && !device.isOwned() && !device.hasPermission("vdownload")) {
						ResourceHelper.showShortToastRes(R.string.tip_status_video_download_limited);
						return;
					}
					
					btnVideoSave.setEnabled(false);
					
					final String h264FilePath = item.mVideo;
					final String substring;
					if(h264FilePath.endsWith("h265")){
						substring = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265"));
					}else{
						substring = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264"));
					}
					String mp4FileName = FileCacheHelper.getDirPath("/appmedia/photo/") + substring + ".mp4";

					ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(mp4FileName));
					ClientCore.H264ToMP4(item.mVideo, mp4FileName);
				}
			});
		}
	}
	
	/**
	 * Matches conversion results to one output path. It removes itself on a matching success or on
	 * a failure, and re-enables save on every event it receives.
	 */
	class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {
		/**
		 * Output path this observer waits for; compared case-insensitively with the file_path
		 * field of each success event.
		 */
		String filePath = null;
		public Mp4ConvertObserver(String path) {
			filePath = path;
		}
		@Override
		public void onEvent(ZEventCode event, String param) {
			switch(event)
			{
			case Z_H264_TO_MP4_OK:
			{
				// This local shadows the field, which is read as this.filePath below.
				String filePath = JsonUtils.getJsonString(param, "file_path");
				if(this.filePath.equalsIgnoreCase(filePath)) {
					ServerEngine.getInstance().removeObserver(this);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + this.filePath)));
					ResourceHelper.showShortToastRes(R.string.device_updating_downloaded);
				} else {
					// A success for another path shows the failure toast but keeps this observer
					// registered for its own result.
					ResourceHelper.showShortToastRes(R.string.txt_download_failed);
				}
			}
			break;
			case Z_H264_TO_MP4_FAILED:
				// Any failure event unregisters the observer, whichever conversion it came from.
				ServerEngine.getInstance().removeObserver(this);
				ResourceHelper.showShortToastRes(R.string.txt_download_failed);
				break;
			default:
				break;
			}
			btnVideoSave.setEnabled(true);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty grantResults array, which Android delivers when the request is interrupted,
		// leaves this true.
		boolean isPermissionGranted = true;
		for(int i = 0; i < grantResults.length; ++i) {
			if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
				isPermissionGranted = false;
			}
		}
		
		if(isPermissionGranted) {
			switch(requestCode) {
			default:
				break;
			}
		}
	}
	
	/**
	 * Maps playback reports from video fragments onto the video buttons; which 1 carries a play
	 * state and which 2 an audio state.
	 */
	private BrowseVideoFragment.PlayStateListener playerCallback = new BrowseVideoFragment.PlayStateListener() {
		@Override
		public void onPlayStateChanged(int newState, int which) {
			switch(which)
			{
			case 1: //播放
				{
					switch(newState)
					{
						// States 0, 2, 4 and 5 show the play icon and disable snapshot and audio;
						// 1, 3 and 6 show the pause icon and enable them; any other state leaves
						// the buttons as they are.
						case 0:
						case 2:
						case 4:
						case 5:
							btnVideoPlay.setImageResource(R.drawable.media_play_play);
							btnVideoSnapshot.setEnabled(false);
							btnVideoAudio.setEnabled(false);
							break;
						case 1:
						case 3:
						case 6:
							btnVideoPlay.setImageResource(R.drawable.media_play_pause);
							btnVideoSnapshot.setEnabled(true);
							btnVideoAudio.setEnabled(true);
							break;
					}
				}
				break;
			case 2: //音频
				// Audio state 3 selects the sound-on icon; any other value selects sound-off.
				btnVideoAudio.setImageResource((newState == 3) ? R.drawable.media_play_sound_on : R.drawable.media_play_sound_off);
				break;
			}
		}
	};
}
