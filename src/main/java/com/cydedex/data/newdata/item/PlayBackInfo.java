/*
 * A playback item that records which playback source applies, with itemType set to TYPE_PLAY_BACK.
 * Unlike most sibling items it writes itemType before its own field. The order is BaseInfo data,
 * then itemType, then playBackType, and the protected constructor reads them back in that order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 回放
 */

public class PlayBackInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    /**
     * These are the values expected in playBackType, but the shown code does not check the int
     * passed to the constructor against them.
     */
    public static final int NULL_PLAY_BACK = 0;
    public static final int LOCAL_PLAY_BACK = 1;
    public static final int CLOUD_PLAY_BACK = 2;

    /**
     * Starts at NULL_PLAY_BACK, but both constructors overwrite it.
     */
    public int playBackType = NULL_PLAY_BACK;
    protected PlayBackInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
        playBackType = in.readInt();
    }

    public PlayBackInfo(String uuid, String name, int dev_type, String picUrl, int roomId,
                        boolean isOnline, boolean hasCloudService, int playBackType) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_PLAY_BACK;
        this.playBackType = playBackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
        dest.writeInt(playBackType);
    }

    public static final Parcelable.Creator<PlayBackInfo> CREATOR = new Parcelable.Creator<PlayBackInfo>() {
        @Override
        public PlayBackInfo createFromParcel(Parcel in) {
            return new PlayBackInfo(in);
        }

        @Override
        public PlayBackInfo[] newArray(int size) {
            return new PlayBackInfo[size];
        }
    };
}
