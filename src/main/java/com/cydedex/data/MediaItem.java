/*
 * Describes one captured media file, a photo, video, alert or clip, for a device channel, and is
 * stored in the "media" table through the annotated fields. The constructors with a file name
 * stamp the current time and derive a day label from it, and the longer ones also derive
 * screen_type from a device version string. Accessors classify the item by mType and fill the day
 * label lazily. fromJsonObj fills the fields through Nson.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimeUtil;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

/**
 * 媒体文件(图片/视频)实体
 */
@DBTableAnnotation(tableName = "media")
public class MediaItem extends BaseItem {
    private static final long serialVersionUID = 1L;

    /**
     * Values for mType. isVideo treats TYPE_VIDEO and TYPE_CLIP as video, and isAlert matches only
     * TYPE_ALERT.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_ALERT = 2;
    public static final int TYPE_CLIP  = 3;

    @DBFieldAnnotation
    public String mName = null;
    @DBFieldAnnotation
    public String mDevId = null;
    /**
     * The picture path is the unique column, so two rows cannot share one file name.
     */
    @DBFieldAnnotation(isUnique = true, notNull = false)
    public String mPicture  = null;
    @DBFieldAnnotation(notNull = false)
    public String mVideo    = null;

    @DBFieldAnnotation(notNull = false)
    public int mCurrChannel = 0;
    @DBFieldAnnotation(notNull = false)
    public int mChannelNum = 1;
    @DBFieldAnnotation
    public int mSize = 0;
    @DBFieldAnnotation
    public int mType = TYPE_PHOTO;

    /**
     * These fields carry no DBFieldAnnotation, unlike the fields above.
     */
    public long Id                  = -1;
    @DBFieldAnnotation
    public long mTime;
    /**
     * The day label cached from mTime by setYmdTime.
     */
    public String   mYmdTime;
    public long     mSection;

    /**
     * 1 only for version strings whose parsed first part is "4" and second part is "6"; otherwise
     * 0.
     */
    public int      screen_type = 0;
    public int      vType = 0;
    public String   device_version;

    public MediaItem() {
    }

    public MediaItem (int type) {
        mType = type;
    }

    public MediaItem(final String fileNamge, int type, final String devName){
        mPicture = fileNamge;
        mName = devName;
        mType = type;
        // Each constructor that takes a file name uses the creation time as the media time, not a
        // time passed in.
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);
    }

    public MediaItem(final String fileName, int type,
                     final String devName, final String devId, int currChannel, int channelNum, String version){
        mPicture = fileName;
        mName = devName;
        mDevId = devId;
        mCurrChannel = currChannel;
        mChannelNum = channelNum;
        mType = type;
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);
        // Parses the version after the other fields are set. A version that cannot be parsed
        // leaves screen_type at 0.
        setScreenType(version);
    }

    public MediaItem(final String fileName, int type,
                     final String devName, final String devId, int currChannel, int channelNum, String version, int vType){
        mPicture = fileName;
        mName = devName;
        mDevId = devId;
        mCurrChannel = currChannel;
        mChannelNum = channelNum;
        mType = type;
        mTime = System.currentTimeMillis();
        this.vType = vType;
        setYmdTime(mTime);
        setScreenType(version);
    }

    private void setScreenType(String version){
        // Any failure, such as a null version or one with no '.', is swallowed. device_version is
        // already set, and screen_type keeps its previous value.
        try {
            device_version = version;
            String[] versionNums = version.split("\\.");
            // Drops the first character of the first part. For example, "V4.6.2" splits to "V4",
            // "6", "2"; "V4" becomes "4", the second part is "6", and screen_type becomes 1.
            // "V4.5" or "V5.6" gives 0.
            String firNum = versionNums[0].substring(1).trim();
            if (firNum.equals("4")){
                String secNum = versionNums[1].trim();
                if (secNum.equals("6")){
                    screen_type = 1;
                }else{
                    screen_type = 0;
                }
            }else{
                screen_type = 0;
            }
        }catch (Exception e){
        }
    }

    public String getName() {
        return mName;
    }

    public void setType(int type) {
        mType = type;
        // Switching to a photo clears any video path. Other types keep it.
        if (mType == TYPE_PHOTO) {
            mVideo = null;
        }
    }

    public void setVideo (String video){
        mVideo = video;
    }

    public boolean isVideo(){
        return mType == TYPE_VIDEO || mType == TYPE_CLIP;
    }

    public boolean isAlert() {
        return mType == TYPE_ALERT;
    }

    public void setYmdTime(long time) {
        // Formats with the pattern "MMM dd, yyyy", so all items from the same day share one label.
        mYmdTime = TimeUtil.formatTimeLocal("MMM dd, yyyy", time);
    }

    public String getYmdTime() {
        // An item with no label, for example one built by a constructor that does not stamp the
        // time, gets the label derived from mTime on the first call, and it is cached.
        if (TextUtil.isStringEmpty(mYmdTime)) {
            setYmdTime(mTime);
        }
        return mYmdTime;
    }

    public void setSection(long section) {
        mSection = section;
    }

    public long getSection(){
        return mSection;
    }

    /**
     * JSONObject 生成对象
     * */
    public static MediaItem createFromJson(JSONObject json) {
        return createFromJson(MediaItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        boolean success = false;
        try {
            // Nson fills this object from the JSON. Any exception is logged and returns false, and
            // fields set before the failure may stay.
            Nson.fromJson(this, json);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "mName='" + mName + '\'' +
                ", mDevId='" + mDevId + '\'' +
                ", mPicture='" + mPicture + '\'' +
                ", mVideo='" + mVideo + '\'' +
                ", mCurrChannel=" + mCurrChannel +
                ", mChannelNum=" + mChannelNum +
                ", mSize=" + mSize +
                ", mType=" + mType +
                ", Id=" + Id +
                ", mTime=" + mTime +
                ", mYmdTime='" + mYmdTime + '\'' +
                ", mSection=" + mSection +
                ", screen_type=" + screen_type +
                ", vType=" + vType +
                ", device_version='" + device_version + '\'' +
                '}';
    }
}
