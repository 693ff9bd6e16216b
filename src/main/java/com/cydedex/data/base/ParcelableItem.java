/*
 * Parcelable counterpart of BaseItem. It has the same clone-or-self copy and the same reflective
 * createFromJson, which gives null for null input or a failed fromJsonObj. Writing to and reading
 * from a Parcel is left to subclasses.
 */
package com.cydedex.data.base;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class ParcelableItem implements Parcelable, Cloneable{
    public final <T extends ParcelableItem> T copy() {
        ParcelableItem item;
        try {
            item = (ParcelableItem) clone();
        } catch (CloneNotSupportedException e) {
            item = this;
        }
        return (T) item;
    }

    public abstract boolean fromJsonObj(JSONObject jSONObject);

    /**
     * A failing newInstance, for example when there is no public no-arg constructor, throws a
     * RuntimeException naming the class.
     */
    public static <T extends ParcelableItem> T createFromJson(Class<T> clazz, JSONObject obj) {
        ParcelableItem item = null;
        if (obj != null) {
            try {
                item = (ParcelableItem) clazz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(clazz.getSimpleName() + "::newInstance() failed.");
            }
            if (!(item == null || item.fromJsonObj(obj))) {
                item = null;
            }
        }
        return (T) item;
    }
}
