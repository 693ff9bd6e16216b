/*
 * Holds one moment and keeps its likes and comments as two CommentItem lists, with running counts
 * beside them, in the "moment" table; the list fields are excluded from that table. Each incoming
 * item goes to the like list or the comment list according to its isLike flag. Adding and deleting
 * keep like_count and comment_count in step with the lists, and isLiked looks for the signed-in
 * user's id among the likes.
 */
package com.cydedex.data;

import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.TextUtil;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@DBTableAnnotation(tableName = "moment") @ParserAnnotation(method = "createFromJson") public class MomentItem extends EssayItem {
	private static final long serialVersionUID = 1L;
	
	@DBFieldAnnotation(isUnique = true) public String momentid;
	@DBFieldAnnotation(notNull = false) public String userid;
	@DBFieldAnnotation(notNull = false) public String describe;
	@DBFieldAnnotation(notNull = false) public int comment_count = 0;
	@DBFieldAnnotation(notNull = false) public int like_count = 0;
	@DBFieldExcluderAnnotation public List<String> resourceid;
	@DBFieldExcluderAnnotation public List<CommentItem> comment = new ArrayList<CommentItem>();
	@DBFieldExcluderAnnotation public List<CommentItem> like = new ArrayList<CommentItem>();

	@DBFieldAnnotation(notNull = false) public long timestamp = 0;
	@DBFieldAnnotation(notNull = false) public int flag = 0;

	public MomentItem() {

	}

	
	public MomentItem(String _momentid) {
		momentid = _momentid;
	}

	public boolean isLiked() {
		return myLikeComment() != null;
	}

	/**
	 * Returns the first like whose userid equals AccountManager2.getUserId(), or null when the
	 * list is null, empty or holds no such like.
	 */
	public CommentItem myLikeComment() {
		if (!TextUtil.isListEmpty(like)) {
			for (CommentItem comment : like) {
				if (comment.userid.equals(AccountManager2.getUserId())) return comment;
			}
		}
		return null;
	}

	public void addComment(CommentItem newItem) {
		if (newItem.isLike()) {
			if (like == null) {
				like = new ArrayList<CommentItem>();
			}
			// Only a repeat like from the signed-in user is dropped; likes from other users are
			// appended and counted even if that user has liked before.
			if (isLiked() && newItem.userid.equals(AccountManager2.getUserId())) {
				//already liked;
			} else {
				like.add(newItem);
				like_count++;
			}
		} else {
			if (comment == null) {
				comment = new ArrayList<CommentItem>();
			}
			comment.add(newItem);
			comment_count++;
		}
	}

	/**
	 * Matches by commentid in the list chosen by target.isLike(), removes the first match only and
	 * decrements that count; returns true only when something was removed.
	 */
	public boolean delComment(CommentItem target) {
		boolean ret = false;
		if (target.isLike() && !TextUtil.isListEmpty(like)) {
			CommentItem matched = null;
			for (CommentItem item : like) {
				if (target.commentid.equals(item.commentid)) {
					matched = item;
					break;
				}
			}
			if (matched != null) {
				like.remove(matched);
				like_count--;
				ret = true;
			}
		}
		if (!target.isLike() && !TextUtil.isListEmpty(comment)) {
			CommentItem matched = null;
			for (CommentItem item : comment) {
				if (target.commentid.equals(item.commentid)) {
					matched = item;
					break;
				}
			}
			if (matched != null) {
				comment.remove(matched);
				comment_count--;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * create MomentItem from json object
	 *
	 * @param jsonObj
	 * @return MomentItem
	 */
	public static MomentItem createFromJson(JSONObject jsonObj) {
		// This factory is the method named by the ParserAnnotation on the class; the result of
		// fromJsonObj is not checked, so a failed parse still returns an item.
		MomentItem item = new MomentItem();
		item.fromJsonObj(jsonObj);
		return item;
	}

	@Override public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this, jsonObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override public long getTimestamp() {
		return timestamp;
	}

	@Override public String getUserid() {
		return userid;
	}
}
