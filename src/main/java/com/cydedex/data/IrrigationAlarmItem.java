/*
 * Holds one irrigation alarm record, filled from JSON by Nson. fromJsonObj then converts
 * create_time from seconds to milliseconds and splits the image_url object into original and small
 * URL lists under the keys "1" and "3". Video begin and end times are cut from fixed character
 * positions of the video file name on first use and cached in two private fields; getVideoTime
 * subtracts them. getUrl picks a list by image type, and imageCount bounds the indexes valid in
 * both lists.
 */
package com.cydedex.data;

import android.content.Context;
import android.text.TextUtils;

import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.FileCacheHelper;
import com.obvelix.nson.Nson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationAlarmItem extends BaseItem
{
	private static final long serialVersionUID = 1L;

	public static final int ORIGINAL_IMAGE = 1;//大图
	public static final int SMALL_IMAGE = 3;  //小图
	// 默认表示是设置预警浏览
	public static final int VIEW_MODE_DEFAULT = 0;
	// 预警浏览
	public static final int VIEW_MODE_ALERT = 1;
	// 云播放浏览
	public static final int VIEW_MODE_CLOUD_PLAY_BACK = 2;
	// 视频状态，表示 非视频
	public static final int VIDEO_STATUS_NOT_VIDEO = -1;
	// 视频状态，表示 视频录制中
	public static final int VIDEO_STATUS_RECORDING = 0;
	// 视频状态，表示 视频录制成功，可以播放
	public static final int VIDEO_STATUS_SUCCESSED = 1;
	// 视频状态，表示 失败
	public static final int VIDEO_STATUS_FAILED = 2;

	public String id;
	public String from_id;//	string	物理设备id
	public String passive_id;		// string	被分享设备id
	public int channel = 0;//    int	分享设备通道  默认是0
	public int type = 0;//    int     报警类型，默认为0
	public int analysetype=-1;//  int	算法类型
	public long create_time;//抓拍时间(以毫秒为单位)
	public long video_file_size = 0;//视频文件大小(以byte为单位)
	public String video_file_name = null;//视频文件名
	public String video_file_url = null;//视频下载地址
	public int view_mode = 0;//0:默认是设置预警选择播放模式，1：预警浏览模式，2：云播放浏览
	public int cloud_playback = 0;//云播放模式
	public int video_status = -1;    // -1:不是视频，0视频录制中，1视频录制成功，可以播放，2失败
	public int no_read_urgent = 0;//	预警聚合过程中，根据来源设备，维护优先级:标记值0/1；1-急需查看;0-不必查看
	public int water_level=0;
	public int water_trend=-1;
	// 浇灌时间默认是10分钟
	public int watering_time=10;
	public String pipe_info="";
	// 存储原始图
	public ArrayList<String> orig_url = new ArrayList<String>();
	// 存储压缩图
	public ArrayList<String> small_url = new ArrayList<String>();
	// 视频开始时间
	private int mVideoBeginTime = 0;
	// 视频结束时间
	private int mVideoEndTime = 0;

	
	public IrrigationAlarmItem(){ }

	public int imageCount()
	{
		return Math.min(orig_url.size(), small_url.size());
	}

	public String getDescribe(Context context)
	{

			// Ignores the context and builds fixed English text, so a watering_time of 10 gives
			// "Watering for 10mins".
			return "Watering for "+watering_time+"mins";
	}

	public boolean isVideo()
	{
		// Decided by the download URL alone, not by video_status.
		return !TextUtils.isEmpty(video_file_url);
	}

	public int videoBeginTime()
	{
		if (isVideo() && mVideoBeginTime == 0)
		{
			try
			{
				// Characters 16-17, 18-19 and 20-21 give the hour, minute and second: "14", "05"
				// and "30" yield 14*3600 + 5*60 + 30 = 50730. A name shorter than 22 characters,
				// or with non-digits there, is caught and leaves 0.
				String fileName = FileCacheHelper.getFileName(video_file_name);
				int hour = Integer.valueOf(fileName.substring(16, 18));
				int min = Integer.valueOf(fileName.substring(18, 20));
				int sec = Integer.valueOf(fileName.substring(20, 22));
				mVideoBeginTime = hour * 3600 + min * 60 + sec;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return mVideoBeginTime;
	}

	public int videoEndTime()
	{
		if (isVideo() && mVideoEndTime == 0)
		{
			try
			{
				// Uses the same scheme with characters 23-28, so the name needs at least 29
				// characters.
				String fileName = FileCacheHelper.getFileName(video_file_name);
				int hour = Integer.valueOf(fileName.substring(23, 25));
				int min = Integer.valueOf(fileName.substring(25, 27));
				int sec = Integer.valueOf(fileName.substring(27, 29));
				mVideoEndTime = hour * 3600 + min * 60 + sec;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return mVideoEndTime;
	}

	public int getVideoTime()
	{
		// The result is in seconds, and it is 0 for an item that is not a video.
		return videoEndTime() - videoBeginTime();
	}

	public String getUrl(int type){
		return getUrl(type,0);
	}
	public String getUrl(int type ,int index)
	{
		String url = null;
		// Types other than SMALL_IMAGE and ORIGINAL_IMAGE return null. An index outside the chosen
		// list throws IndexOutOfBoundsException, and so does getUrl(type) on an empty list.
		if (type == SMALL_IMAGE)
		{
			url = small_url.get(index);
		}
		else if (type == ORIGINAL_IMAGE)
		{
			url = orig_url.get(index);
		}

		return url;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj)
	{
		try
		{
			Nson.fromJson(this, jsonObj);

			// A missing or non-numeric create_time throws and returns false, even though Nson has
			// already filled the other fields. A value of 1500 becomes 1500000.
			create_time = jsonObj.getLong("create_time") * 1000;

			// Image parsing errors are swallowed here, so an alarm without image_url still counts
			// as parsed. URLs are appended to whatever the lists already hold.
			try
			{
				JSONObject u = jsonObj.getJSONObject("image_url");

				String mOrg = u.getString(String.valueOf(ORIGINAL_IMAGE));
				// "a.jpg,b.jpg" adds two entries. A string without a comma, even an empty one, is
				// added as a single entry.
				if (mOrg.contains(",")) {
					String[] org = mOrg.split(",");
					for (int i = 0; i < org.length; i++) {
						orig_url.add(org[i]);
					}
				} else {
					orig_url.add(mOrg);
				}

				String mSmall = u.getString(String.valueOf(SMALL_IMAGE));
				if (mSmall.contains(",")) {
					String[] small = mSmall.split(",");
					for (int i = 0; i < small.length; i++) {
						small_url.add(small[i]);
					}

				} else {
					small_url.add(mSmall);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return false;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return false;
		}

		return true;
	}

	public static IrrigationAlarmItem createFromJson(JSONObject obj)
	{

		return createFromJson(IrrigationAlarmItem.class, obj);
	}

}
