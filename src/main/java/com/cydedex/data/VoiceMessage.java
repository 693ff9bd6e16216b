/*
 * Holds one voice message entry with an ID, name, URL and a use flag, filled from JSON by Nson.
 * compareTo orders messages by ID, ignoring case, from highest to lowest.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class VoiceMessage extends BaseItem implements Comparable<VoiceMessage> {
    
    private static final long serialVersionUID = 1L;
    
    public static final int MEDIA_TYPE = 0;
    
    public static final int STATE_NULL = -1;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    
    public String id = null;
    public String name = null;
    public String url = null;
    public int use = 0;
    
    /**
     * Any nonzero use counts as used.
     */
    public boolean isUsed() {
        return 0 != use;
    }
    
    @Override
    public boolean fromJsonObj(JSONObject root) {
        try {
            Nson.<VoiceMessage> fromJson(this, root);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static VoiceMessage createFromJson(JSONObject root) {
        return createFromJson(VoiceMessage.class, root);
    }
    
    @Override
    public int compareTo(VoiceMessage another) {
        // Compares the other ID against this one, which reverses the natural order, so "b" sorts
        // before "a". A null id throws NullPointerException.
        return another.id.compareToIgnoreCase(this.id);
    }
}
