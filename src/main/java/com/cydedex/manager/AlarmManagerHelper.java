/*
 * Shared helper, reached through getInstance, that wraps AlarmApi calls for listing, marking and
 * deleting alarms and loads alarm images through ImageLoader. Query methods forward paging
 * arguments to AlarmApi and, in its callback, sort the returned items and hand them on with the
 * reported total minus a fixed page size. Successful mark-read and delete calls answer the
 * caller's callback first and then send an event to each registered AlarmListener: 2 for a
 * modified alarm, 1 for deleted IDs. Image methods try the locally cached file first and turn to
 * the network URL when that load fails.
 */
package com.cydedex.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.api.AlarmApi;
import com.cydedex.api.HttpCallbacks.ModelListWithIntCallback;
import com.cydedex.api.HttpCallbacks.ResultCallback;
import com.cydedex.data.AlarmItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alarm manager class.
 */
public class AlarmManagerHelper
{

	public interface AlarmListener
	{
		/**
		 * Alarm data changes callback
		 *
		 * @param event event type, 1 for deleted alarms, 2 for a modified alarm
		 * @param aids alarm ID list or null
		 * @param alarm modified alarm data, or null
		 */
		public void onAlarmChanged(int event, List<String> aids, AlarmItem alarm);

	}

	public interface AlarmListCallback
	{
		/**
		 *  Result callback of an alarm query.
		 *
		 * @param ret_code return code.
		 * @param results sorted alarm list, or null.
		 * @param index total count reported minus the page size.
		 */
		public void onAlarmsResult( int ret_code, List<AlarmItem> results, int index );
	}

	public interface AlarmIdsListener
	{
		/**
		 *  Result callback about alarm IDS.
		 *
		 * @param result return code.
		 * @param alarmIDs alarm ID list this callback is invoked for.
		 */
		public void onIdsResult( int result, List<String> alarmIDs );
	}

	public interface BitmapListener
	{
		/**
		 *  Result callback return when do download image action.
		 *
		 * @param errcode  ret code of result.
		 * @param bitmap bitmap data.
		 */
		public void onBitmapResult( int errcode, Bitmap bitmap );
	}

	/**
	 * Created on the first getInstance call.
	 */
	private static AlarmManagerHelper instance = null;

	/**
	 * Guarded by its own monitor for add and remove; notifyListeners copies it under the same lock
	 * before calling out.
	 */
	protected Set<AlarmListener> listeners = new HashSet<AlarmListener>();

	/**
	 * A listener added twice is kept once, since the set ignores duplicates.
	 */
	public void addListener(AlarmListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(AlarmListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public static AlarmManagerHelper getInstance()
	{
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner one keeps two threads that both saw null from each creating one.
		if ( instance == null )
		{
			synchronized ( AlarmManagerHelper.class )
			{
				if ( instance == null )
				{
					instance = new AlarmManagerHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Page size for most queries; it is also subtracted from the reported total to give the index
	 * passed to AlarmListCallback.
	 */
	private static final int PAGE_ALARM_AMOUNT	= 20;

	/**
	 * Alarm query method.
	 */
	public boolean queryAlarms( String userId, String devId, String filter, String type, long sTime, AlarmListCallback callback )
	{
		// A null channel and zero begin and end times are forwarded unchanged.
		return queryAlarmsInRange(userId, devId, null, filter, type, sTime, 0, 0, callback);
	}

	public boolean queryAlarmsByType( String userId, String devId, String filter, String type, long sTime, AlarmListCallback callback )
	{
		return queryAlarmsByTypeInRange(userId, devId, null, filter, type, sTime, 0, 0, callback);
	}

	public boolean queryAlarmsInRange( String userId, String devId, String channel, String filter, String type, long sTime, long beginTime, long endTime, AlarmListCallback callback ) {
		return queryAlarmsPage( userId, devId, channel, filter, type, sTime, PAGE_ALARM_AMOUNT, beginTime, endTime, callback );
	}

	public boolean queryAlarmsInRangeFiltered( String userId, String devId, String channel, String filter, String type, String movingObjectId, long sTime, long beginTime, long endTime, AlarmListCallback callback ) {
		return queryAlarmsPageFiltered( userId, devId, channel, filter, type, movingObjectId, sTime, PAGE_ALARM_AMOUNT, beginTime, endTime, callback );
	}


	public boolean queryAlarmsByTypeInRange( String userId, String devId, String channel, String filter, String type, long sTime, long beginTime, long endTime, AlarmListCallback callback ) {
		// Uses a page of 100 instead of PAGE_ALARM_AMOUNT, and queryAlarmsPageByType subtracts the
		// same 100 from the total.
		return queryAlarmsPageByType( userId, devId, channel, filter, type, sTime, 100, beginTime, endTime, callback );
	}

	public boolean queryAlarmsPage( String userId, String devId, String channel, String filter, String type, long sTime, int count, long beginTime, long endTime, final AlarmListCallback callback ) {


		// The fifth argument is 0 here, 1 in queryLatestAlarms and 3 in queryAlarmsPageByType;
		// AlarmApi alone gives it meaning.
		return AlarmApi.queryAlarms( userId, devId, channel, filter, 0, sTime, count, beginTime, endTime, type, new ModelListWithIntCallback<AlarmItem>() {
			@Override
			public void onResult(int result, List<AlarmItem> items, int total) {
				// Computed from PAGE_ALARM_AMOUNT, not from count, so total 45 gives index 25
				// whatever count was requested.
				int index = total - PAGE_ALARM_AMOUNT;
				if ( callback != null ) {
					// Sorts in place by AlarmItem's natural order before handing on; a null list
					// passes through unsorted.
					if ( items != null ) Collections.sort(items);
					callback.onAlarmsResult( result, items, index );
				}
			}
		} );
	}

	public boolean queryAlarmsPageFiltered( String userId, String devId, String channelId, String filter, String type, String movingObjectId, long sTime, int count, long beginTime, long endTime, final AlarmListCallback callback ) {


		// Same flow as queryAlarmsPage, with movingObjectId also forwarded to
		// AlarmApi.queryAlarmsByObject.
		return AlarmApi.queryAlarmsByObject(userId, devId, channelId, filter, 0, sTime, count,
				beginTime, endTime, type, movingObjectId, new ModelListWithIntCallback<AlarmItem>() {
					@Override
					public void onResult(int result, List<AlarmItem> items, int total) {
						int index = total - PAGE_ALARM_AMOUNT;
						if ( callback != null ) {
							if ( items != null ) Collections.sort(items);
							callback.onAlarmsResult( result, items, index );
						}
					}
				} );
	}


	public boolean queryAlarmsPageByType( String userId, String devId, String channel, String filter, String type, long sTime, int count, long beginTime, long endTime, final AlarmListCallback callback ) {

		return AlarmApi.queryAlarms( userId, devId, channel, filter, 3, sTime, count, beginTime, endTime, type, new ModelListWithIntCallback<AlarmItem>() {
			@Override
			public void onResult(int result, List<AlarmItem> items, int total) {
				int index = total - 100;
				if ( callback != null ) {
					if ( items != null ) Collections.sort(items);
					callback.onAlarmsResult( result, items, index );
				}
			}
		} );
	}

	public boolean queryLatestAlarms( String userId, String devId, final AlarmListCallback callback ) {
		// Fixed page of PAGE_ALARM_AMOUNT, with zero start and range times and no filter or type.
		return AlarmApi.queryAlarms(userId, null, devId, null, 1, 0, PAGE_ALARM_AMOUNT, 0, 0, null, new ModelListWithIntCallback<AlarmItem>() {
			@Override
			public void onResult(int result, List<AlarmItem> items, int total) {
				int index = total - PAGE_ALARM_AMOUNT;
				if ( callback != null ) {
					if ( items != null ) Collections.sort(items);
					callback.onAlarmsResult( result, items, index );
				}
			}
		} );
	}

	public boolean queryAlarmsSince( String userId, String alarmId, String type, long beginTime, final AlarmListCallback callback ) {
		// Forwards alarmId and beginTime to AlarmApi.queryAlarmsByGroup with the standard page
		// size; the result is handled as in the other queries.
		return AlarmApi.queryAlarmsByGroup( userId, alarmId, beginTime, PAGE_ALARM_AMOUNT, type, new ModelListWithIntCallback<AlarmItem>() {
			@Override
			public void onResult(int result, List<AlarmItem> items, int total) {
				int index = total - PAGE_ALARM_AMOUNT;
				if ( callback != null ) {
					if ( items != null ) Collections.sort(items);
					callback.onAlarmsResult( result, items, index );
				}
			}
		} );
	}

	/**
	 * Mark alarm read or unread.
	 *
	 * @param alarm alarm data, must not be null
	 * @param markRead read state value to set
	 * @return true if operation proceed, false otherwise
	 */
	public boolean markAlarmRead(final AlarmItem alarm, final int markRead, final ResultCallback callback)
	{

		// The caller's callback runs before the local update, so inside it alarm.if_read still
		// holds the old value.
		return AlarmApi.markAlarmRead(alarm.id, markRead, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if (callback != null)
				{
					callback.onResult(result);
				}

				if (ErrorCodes.isSuccessCode(result))
				{

					// The AlarmItem passed in is changed in place, so every holder of this same
					// object sees the new state.
					alarm.if_read = markRead;

					// 2: alarm modified
					notifyListeners(2, null, alarm);
				}
			}
		});
	}

	/**
	 * Alarm delete method
	 *
	 * @param alarm alarm prepared to delete.
	 *
	 */
	public boolean deleteAlarm( final AlarmItem alarm, final AlarmIdsListener listener )
	{
		// A null alarm returns false without calling the API or any callback.
		if (alarm == null) return false;

		Set<AlarmItem> items = new HashSet<AlarmItem>();
		items.add( alarm );
		return deleteAlarms( items, listener );
	}

	/**
	 * Alarm delete method, multi item at a time.
	 *
	 * @param alarms alarms prepaired to delete.
	 *
	 */
	public boolean deleteAlarms( final Set<AlarmItem> alarms, final AlarmIdsListener listener )
	{
		final List<String> ids = new ArrayList<String>();

		String id_set = null;
		// When the set is reported empty, id_set stays null and ids stays empty, and deleteAlarm
		// is still called.
		if ( !TextUtil.isSetEmpty( alarms ) ) {
			int index = 0;
			for ( AlarmItem alarm : alarms ) {
				ids.add( alarm.id );
				// Joins the IDs with "-", e.g. a1, b2 and c3 give "a1-b2-c3", in the set's
				// iteration order.
				id_set = index > 0 ? (id_set + "-" + alarm.id) : alarm.id;
				index++;
			}
		}

		// ids is final and captured by the callback, so the listener and notifyListeners receive
		// the list built for this request.
		return AlarmApi.deleteAlarm(id_set, new ResultCallback() {
			@Override
			public void onResult(int result) {
				// The caller's listener hears every result, failures included; AlarmListeners hear
				// only on success.
				if ( listener != null ) listener.onIdsResult( result, ids );
				if ( ErrorCodes.isSuccessCode(result) ) {
					// 1: alarms deleted
					notifyListeners( 1, ids, null );
				}
			}
		} );
	}

	/**
	 * Alarm get image method
	 *
	 * @param alarm alarm data
	 * @param index photo index.
	 * @param listener bitmap ret for listener.
	 *
	 */
	public boolean loadAlarmImage( final AlarmItem alarm, int index, final BitmapListener listener )
	{
		boolean bRet = false;
		// Returns true once a load has started, not once it succeeds; the bitmap arrives later
		// through listener.
		if ( alarm != null && !TextUtils.isEmpty( alarm.getUrl(index) ) ) {
			// Maps the remote URL to a local cache path, which toFileUrl turns into a file URL for
			// the first attempt.
			String ImagePath= FileCacheHelper.getImagePath(alarm.getUrl(index));
			ImageLoader.loadImage( ImageUrlHelper.toFileUrl(ImagePath), new SimpleImageLoadingListener() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					// A null bitmap from the local load is dropped without calling listener or
					// trying the network.
					if ( listener != null && bitmap != null ) {
						listener.onBitmapResult( 0, bitmap );
					}
				}
				@Override
				public void onFailure(String err_msg) {
					// On local failure the same URL is fetched from the network; index can be read
					// here because it is effectively final.
					ImageLoader.loadImage( ImageUrlHelper.getImageUrl(alarm.getUrl(index)), new SimpleImageLoadingListener() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							// Unlike the local path, this calls listener even when bitmap is null.
							if ( listener != null ) listener.onBitmapResult( 0, bitmap );
						}
						@Override
						public void onFailure(String err_msg) {
							// When both loads fail, listener is never called.
							Logger.debug("error, net image deos not exist(" + err_msg + ")");
						}
					} );
				}
			});
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Image load method, local cache first, network otherwise.
	 *
	 * @param width image width, not used.
	 * @param url the image url.
	 * @param listener bitmap ret for listener.
	 *
	 */
	public boolean loadLocalImage( int width, final String url, final BitmapListener listener )
	{
		// width is never read; an empty url leaves bRet false and starts no load, otherwise the
		// two-step flow matches loadAlarmImage.
		boolean bRet = false;
		if ( TextUtils.isEmpty( url ) ) {

		}
		else {
			String ImagePath = FileCacheHelper.getImagePath(url);
			ImageLoader.loadImage( ImageUrlHelper.toFileUrl(ImagePath), new SimpleImageLoadingListener() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					if ( listener != null && bitmap != null ) {
						listener.onBitmapResult( 0, bitmap );
					}
				}
				@Override
				public void onFailure(String err_msg) {
					Logger.debug("error, local file does not exist(" + err_msg + ")");
					ImageLoader.loadImage( ImageUrlHelper.getImageUrl(url), new SimpleImageLoadingListener() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							if ( listener != null ) listener.onBitmapResult( 0, bitmap );
                        }
						@Override
						public void onFailure(String err_msg) {
							Logger.debug("error, net image deos not exist(" + err_msg + ")");
                        }
                    } );
                }
            });
                // true means a load was started, not that an image arrived.
                bRet = true;
        }
		return bRet;
	}

    /**
     * Alarm image cache method
     *
     * @param context context of view.
     * @param url the image url.
     * @return false if url is empty, otherwise the photo cache result.
     *
     */
    public boolean isAlarmImageSaved(Context context, final String url) {
        boolean ret = false;

        if (TextUtils.isEmpty(url)) {

        } else {

            // The check uses the local cache path derived from url, not url itself.
            String path = FileCacheHelper.getImagePath(url);
            ret = FileCacheHelper.isPhotoCached(context, path);

        }

        return ret;
    }

    /*
     * save the Alarm Photo which from network.
     */
    public boolean saveAlarmImage(final String url,final Context context)
    {
        boolean bSave = false;
        if (TextUtils.isEmpty(url))
        {

        }
        else
        {
            // The saved name is the MD5 of the cache path plus ".jpg" in the photo directory, so
            // one url always maps to one file.
            final String path = FileCacheHelper.getImagePath(url);
            final String fileName = DigestCipher.md5(path) + ".jpg";
            final String filePath = FileCacheHelper.getDirPath("/sampleapp/photo/") + fileName;
            File f = new File(filePath);
            // An existing file skips the download, but the method still returns true.
            if(!f.exists())
            {
            // First copies from the local cache path; if that fails, a second load from the
            // network writes to the same filePath with no listener.
            ImageLoader.loadImage(ImageUrlHelper.toFileUrl(path), filePath,new OnSaveListener() {
                @Override
                public void onResult(boolean result) {
                    Logger.debug("ImageLoader.loadImage=" + result);
                    if (result == false) {
                        ImageLoader.loadImage(ImageUrlHelper.getImageUrl(url), filePath, null);
                    }
                    // Asks the media scanner to index filePath so the image shows in galleries;
                    // any exception is printed and swallowed.
                    try {
                        Uri uri = Uri.parse("file://" + filePath);
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        context.sendBroadcast(scanIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            }
            bSave = true;
        }
        return bSave;
    }
	// -------------------- internal method ----------------------

	protected void notifyListeners( int event, List<String> aids, AlarmItem alarm )
	{
		// The size check runs outside the lock only as a quick exit; the copy below is taken under
		// the lock.
		if ( listeners.size() > 0 )
		{
			// Callbacks run on this copy outside the lock, so a listener may add or remove
			// listeners during a callback without a ConcurrentModificationException.
			Set<AlarmListener> copy = new HashSet<AlarmListener>();

			synchronized ( listeners )
			{
				for ( AlarmListener l : listeners )
				{
					copy.add( l );
				}
			}

			for ( AlarmListener l : copy )
			{
				// Order among listeners follows HashSet iteration and is unspecified.
				l.onAlarmChanged( event, aids, alarm );
			}
		}
	}
}
