/*
 * Base for data items that read themselves from JSON in fromJsonObj and write themselves back in
 * toJsonObj. createFromJson makes a new instance through the no-arg constructor, hands it the
 * JSON, and returns null when the subclass reports a parse failure. copy() returns a clone when
 * cloning is allowed.
 */
package com.cydedex.data.base;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseItem implements Serializable, Cloneable {
    private static final long serialVersionUID = 1;

    public abstract boolean fromJsonObj(JSONObject jSONObject);

    public JSONObject toJsonObj() {
        return new JSONObject();
    }

    /**
     * If clone is refused, the method returns this same instance, so a caller can get back the
     * original rather than a copy. The cast to T is unchecked.
     */
    public final <T extends BaseItem> T copy() {
        BaseItem item;
        try {
            item = (BaseItem) clone();
        } catch (CloneNotSupportedException e) {
            item = this;
        }
        return (T) item;
    }

    /**
     * A null obj returns null without creating anything. A class with no accessible no-arg
     * constructor throws a RuntimeException naming the class instead of returning null.
     */
    public static <T extends BaseItem> T createFromJson(Class<T> clazz, JSONObject obj) {
        BaseItem item = null;
        if (obj != null) {
            try {
                item = (BaseItem) clazz.newInstance();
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
