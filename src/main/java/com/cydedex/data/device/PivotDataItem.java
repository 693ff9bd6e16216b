/*
 * Describes one media or data entry by type, name, count, dimensions, duration, index and flags.
 * It is passed between Android components as a Parcelable and can be copied with clone.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

public class PivotDataItem implements Parcelable, Cloneable {
	public int dataType;
	public String dataName;
	public int count;
	public int width;
	public int height;
	public int duration;
	public int index;
	public int flags;

	/**
	 * Object.clone copies field by field; every field is an int or a String, so the copy shares no
	 * mutable state with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dataType);
		dest.writeString(dataName);
		dest.writeInt(count);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(duration);
        // flags is written before index, and readPivotDataItem reads them in that same order;
        // swapping either side would exchange the two values.
        dest.writeInt(this.flags);
        dest.writeInt(this.index);
	}
	
	public static final Parcelable.Creator<PivotDataItem> CREATOR = new Creator<PivotDataItem>() {

		public PivotDataItem createFromParcel(Parcel source) {
			return readPivotDataItem(source);
		}

		public PivotDataItem[] newArray(int size) {
			return newPivotDataItemArray(size);
		}

		public PivotDataItem readPivotDataItem(Parcel source) {

			PivotDataItem item = new PivotDataItem();
			item.dataType = source.readInt();
			item.dataName = source.readString();
			item.count = source.readInt();
			item.width = source.readInt();
			item.height = source.readInt();
			item.duration = source.readInt();
            item.flags = source.readInt();
            item.index = source.readInt();
			return item;
		}

		public PivotDataItem[] newPivotDataItemArray(int size) {
			return new PivotDataItem[size];
		}
	};
	
}
