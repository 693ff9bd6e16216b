/*
 * Represents a comment or a like, with id, author, reply target, text and timestamp.
 * createFromJson parses the JSON and marks type 2 entries as likes, and toJsonObj writes back only
 * the fields that kind of entry needs.
 */
package com.cydedex.data;

import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class CommentItem extends EssayItem
{
    public static final String KEY_TEXT = "text";

    public static final String KEY_ID = "commentid";
    public static final String KEY_REPLY_ID = "replyid";
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_TIME_STAMP = "timestamp";


    private static final long serialVersionUID = 1L;

    public String commentid;
    public String userid;
    public String replyid;
    public String text;
    public long timestamp;
    public int type;
    /**
     * Set by the constructors, by setLiked, or by createFromJson from type; toJsonObj branches on
     * it.
     */
    private boolean isLike = false;

    public CommentItem(boolean isLike)
    {
        this.isLike = isLike;
    }

    public CommentItem(String commentId){
        this.commentid = commentId;
        isLike = false;
    }

    public CommentItem(boolean isLike, String commentId){
        this.isLike = isLike;
        this.commentid = commentId;
    }

    public CommentItem() {
    }

    public boolean isLike()
    {
        return isLike;
    }

    public void setLiked(boolean liked)
    {
        isLike = liked;
    }

    @Override
    public boolean fromJsonObj(JSONObject jobj) {
        try {
            Nson.fromJson(this, jobj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject toJsonObj() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(KEY_ID, commentid);
            jobj.put(KEY_USER_ID, userid);
            jobj.put(KEY_TIME_STAMP, timestamp);

            // A like carries only id, user and timestamp; text and replyid are written only for
            // comments.
            if (!isLike()) {
                jobj.put(KEY_TEXT, text);
                jobj.put(KEY_REPLY_ID, replyid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public String toString() {
        // Serializes through toJsonObj, so likes print without text or reply id.
        return toJsonObj().toString();
    }

    public static CommentItem createFromJson(JSONObject jobj) {
        CommentItem ret = new CommentItem();
        ret.fromJsonObj(jobj);
        // Runs after fromJsonObj so that the parsed type decides; even a failed parse still
        // returns a non-null item.
        if(ret.type == 2){
            ret.isLike = true;
        }
        return ret;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUserid() {
        return userid;
    }
}
