/*
 * Caches moments in a local table and mirrors server actions on them: fetching pages, publishing
 * with image uploads, posting and deleting comments, and deleting moments. Successful network
 * results are written to the table through execute. They are then announced to registered
 * MomentListener objects after the direct callback has run. A per-user cursor map records the last
 * momentid of each list loaded, and loadLocalMoments uses it to page through the cache when a
 * load-more request fails. The server time from the last fetch that did not clear the cache is
 * kept and sent when publishing.
 */
package com.cydedex.manager;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.api.MomentApi;
import com.cydedex.data.CommentItem;
import com.cydedex.data.EssayItem;
import com.cydedex.data.MomentItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MomentDao extends DaoCache<MomentItem> {

	/**
	 * Add and remove lock this set's own monitor, and notifications copy it under that same lock.
	 */
	protected Set<MomentListener> listeners = new HashSet<MomentListener>();

	public void addListener(MomentListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(MomentListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void notifyMomentChanged(int type, MomentItem moment) {
		if (listeners.size() > 0) {
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove itself during the callback without disturbing the loop. In this class type 0
			// marks a published moment and type 1 a deleted one.
			Set<MomentListener> copy = new HashSet<MomentListener>();
			synchronized (listeners) {
				for (MomentListener listener : listeners) {
					copy.add(listener);
				}
			}
			for (MomentListener l : copy) {
				l.onMomentChanged(type, moment);
			}
		}
	}

	public void notifyCommentChanged(int type, String momentId,
			CommentItem comment) {
		if (listeners.size() > 0) {
			// Same copy-then-call pattern as above. This class sends type 0 for an added comment
			// and type 1 for a deleted one.
			Set<MomentListener> copy = new HashSet<MomentListener>();
			synchronized (listeners) {
				for (MomentListener listener : listeners) {
					copy.add(listener);
				}
			}
			for (MomentListener l : copy) {
				l.onCommentChanged(type, momentId, comment);
			}
		}
	}

	public interface MomentListener {
		public void onMomentChanged(int type, MomentItem moment);

		public void onCommentChanged(int type, String momentId,
				CommentItem comment);
	}

	public interface MomentsCallback {
		public void onMomentsLoaded(List<MomentItem> list);
	}

	private static MomentDao instance = null;

	public static MomentDao getInstance()
	{
		if (null == instance)
		{
			synchronized (MomentDao.class)
			{
				if (null == instance)
				{
					instance = new MomentDao();
				}
			}
		}
		return instance;
	}

	@Override
	protected BaseDao<MomentItem> getDao() {
		return dao != null ? dao : Ndao
				.getBaseDao(MomentItem.class, DatabaseHelper.getCurrent());
	}

	/**
	 * Maps a user id to the momentid of the last item in the latest list loaded for that user; a
	 * missing entry reads as "0".
	 */
	private Map<String, String> cursors = new HashMap<String, String>();
	/**
	 * Server time from the last fetch whose clearCache flag was false. It starts at 0 and is sent
	 * with each new moment.
	 */
	private long serverTime = 0L;

	private MomentDao() {
	}

	private void updateCursor(String userid, List<MomentItem> list) {
		if (list != null && list.size() > 0) {
			// A null or empty list leaves the cursor unchanged.
			MomentItem item = list.get(list.size() - 1);
			putCursor(userid, item.momentid);
		}
	}

	private void putCursor(String userid, String value) {
		cursors.put(userid, value);
	}

	private String getCursor(String userid) {
		String cursor = cursors.get(userid);
		if (cursor == null) {
			cursor = "0";
		}
		return cursor;
	}

	private String buildQuery(String userid, String cursor, int count) {
		// With a user id, the query filters on userid, and a non-empty cursor adds momentid <
		// cursor; values go through sqlEscapeString. Rows are ordered by momentid, and a count of
		// 0 or less becomes 20. Example: user "u1", cursor "0" and count 20 give select * from T
		// where momentid<'0' and userid='u1'  ORDER BY momentid limit 20 ;. Returns null when no
		// dao is available.
		String sql = null;
		BaseDao<MomentItem> dao = getDao();
		if (dao != null) {
			String query = String.format("select * from %s", dao.getTableName());
			StringBuilder whereBuilder = new StringBuilder();
			if(!TextUtils.isEmpty(userid)){
				//user is defined,get user's moments only
				if(!TextUtils.isEmpty(cursor)){
					whereBuilder.append(String.format("where %s<%s and %s=%s",
							"momentid", DatabaseUtils.sqlEscapeString(cursor),
							"userid", DatabaseUtils.sqlEscapeString(userid)));
				} else {
					whereBuilder.append(String.format("where %s=%s", "userid",
							DatabaseUtils.sqlEscapeString(userid)));
				}
			} else {
				//user undefined, use cursor only
				if(!TextUtils.isEmpty(cursor)){
					whereBuilder.append(String.format("where %s<%s",
							"momentid", DatabaseUtils.sqlEscapeString(cursor)));
				}
			}
			String where = whereBuilder.toString();
			int limit = count > 0 ? count : 20;
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append(query);
			sqlBuilder.append(" ");
			sqlBuilder.append(where);
			sqlBuilder.append("  ");
			sqlBuilder.append(String.format("ORDER BY momentid"));
			sqlBuilder.append(" ");
			sqlBuilder.append(String.format("limit %d ;", limit));
			sql = sqlBuilder.toString();
		}
		return sql;
	}

	public void loadLatest(final String userid, final MomentsCallback callback) {
		// The cursor is reset to "0", but the query is built with no cursor, so it reads the
		// user's first 20 cached moments. After loading, the cursor moves to the last of them.
		String cursor = "0";
		putCursor(userid, cursor);
		String sql = buildQuery(userid, null, 20);
		execute(2, sql, new DaoResultCallback() {
			@Override
			public void onCallback(boolean ok, Object obj) {
				if (callback != null) {
					List<MomentItem> list = (List<MomentItem>) obj;
					// The cursor only advances when a callback was given, because this step sits
					// inside that check.
					updateCursor(userid, list);
					callback.onMomentsLoaded(list);
				}
			}
		});
	}

	public void refreshMoments(String userId, MomentListCallback callback) {
		String cursor = "0";
		String direction = "0";
		int page_size = 20;
		// Asks the server for a page of 20 with cursor and direction both "0", and marks the
		// handler as a refresh.
		MomentApi.getMomentList(userId,
				0L, 0L, cursor, direction, page_size, new MomentFetchHandler(
						true, userId, callback));
	}

	public void loadMoreMoments(String userId, String direction,
			MomentListCallback callback) {
		String cursor = "0";
		int page_size = 20;
		// Sends the same fixed cursor "0" as refresh; only the direction from the caller differs.
		// The handler is marked as not a refresh, which turns on the local fallback when the
		// request fails.
		MomentApi.getMomentList(userId,
				0L, 0L, cursor, direction, page_size, new MomentFetchHandler(
						false, userId, callback));
	}

	class MomentFetchHandler implements MomentApi.MomentListCallback {
		boolean refresh;
		String userId;
		MomentListCallback callback;

		public MomentFetchHandler(boolean refresh, String userId,
				MomentListCallback callback) {
			this.refresh = refresh;
			this.userId = userId;
			this.callback = callback;
		}

		@Override
		public void onMomentListLoaded(int errCode, boolean clearCache,
				long servertime, boolean bottom, List<MomentItem> list, List<String> viewMoments) {
			// A clearCache reply deletes every cached row of this user before anything else, even
			// when no callback was given.
			if (clearCache) {
				BaseDao<MomentItem> dao = getDao();
				if (dao != null) {
					String sql = "delete from " + dao.getTableName()
							+ " where " + "userid" + "="
							+ DatabaseUtils.sqlEscapeString(userId);
					execute(7, sql, null);
				}
			}
			if (callback != null) {
				// Only a failed load-more falls back to the cache. A failed refresh is forwarded
				// with whatever list the server reply carried.
				if (!ErrorCodes.isSuccessCode(errCode) && !refresh) {
					loadLocalMoments(errCode, userId, callback);
				} else {
					updateCursor(userId, list);
					// record servertime for posting new moments
					if (!clearCache) {
						// Server time is taken only from replies that do not clear the cache.
						serverTime = servertime;
						EssayItem.setServerTime(servertime);
					}
					callback.onMomentList(errCode, clearCache, list);
				}
			}
		}
	}

	private void loadLocalMoments(final int errCode, final String userid,
			final MomentListCallback callback) {
		String cursor = getCursor(userid);
		// Pages on from the stored cursor. When none is recorded, getCursor gives "0", so the
		// query asks for momentid < '0'.
		String sql = buildQuery(userid, cursor, 20);
		execute(2, sql, new DaoResultCallback() {
			@Override
			public void onCallback(boolean ok, Object obj) {
				if (callback != null) {
					List<MomentItem> list = (List<MomentItem>) obj;
					// A hit advances the cursor so the next fallback reads the page after it. An
					// empty page is reported as null with clearCache false.
					if (list != null && list.size() > 0) {
						updateCursor(userid, list);
						callback.onMomentList(errCode, false, list);
					} else {
						callback.onMomentList(errCode, false, null);
					}
				}
			}
		});
	}

	public interface MomentListCallback {
		public void onMomentList(int errCode, boolean clearCache,
				List<MomentItem> list);
	}

	public interface CommentListener {
		public void onCommentResult(int errCode, String momentId,
				CommentItem comment);
	}

	public interface ResultCallback {
		public void onResult(int errCode);
	}

	public interface MomentCallback {
		public void onMomentResult(int errCode, MomentItem moment);
	}

	/**
	 * Uploads the given paths one at a time, using itself as the callback for each upload, and
	 * publishes the moment once every path has a URL.
	 */
	class MultiUploadHandler implements MomentApi.FileUploadCallback {
		MomentItem moment = new MomentItem();
		List<String> imagePaths;
		List<String> uploadedUrls = new ArrayList<String>();
		MomentCallback callback;
		String userId;

		public MultiUploadHandler(List<String> imagePaths, String userId,
				MomentCallback callback) {
			this.callback = callback;
			this.imagePaths = imagePaths;
			this.userId = userId;
		}

		@Override
		public void onFileUploaded(int errCode, String resultFile) {
			// An empty result URL stops the chain: the callback gets the error code and a null
			// moment, and nothing is published.
			if (TextUtils.isEmpty(resultFile)) {
				if (callback != null) {
					callback.onMomentResult(errCode, null);
				}
			} else {
				uploadedUrls.add(resultFile);
				// The index of the next upload equals the number of URLs so far. Example with
				// three paths: after the first result the count is 1, so path 1 uploads; after the
				// third the count is 3 and postMoment runs with all three URLs in upload order.
				if (uploadedUrls.size() < imagePaths.size()) {
					MomentApi.uploadFile(imagePaths.get(uploadedUrls.size()),
							this);
				} else {
					postMoment(userId, uploadedUrls, callback);
				}
			}
		}
	}

	public void uploadMoment(final String userid, final List<String> paths,
			final MomentCallback callback) {
		// With no paths the moment is published at once with null URLs. Otherwise only path 0 is
		// uploaded here, and the handler chains the rest.
		if (TextUtil.isListEmpty(paths)) {
			postMoment(userid, null, callback);
		} else {
			String path = paths.get(0);
			MomentApi.uploadFile(path, new MultiUploadHandler(paths, userid,
					callback));
		}
	}

	private void postMoment(final String userid, List<String> newUrls,
			final MomentCallback callback) {
		// Sends the current time in milliseconds, as text, as the first argument, along with the
		// serverTime kept from the last fetch.
		MomentApi.publishMoment(String.valueOf(System.currentTimeMillis()), 0,
				serverTime, userid, newUrls, new MomentApi.MomentPublishCallback() {
					@Override
					public void onMomentPublished(int errCode, long time,
							MomentItem moment) {
						// On success the moment is stored, and the all_moments cursor takes its id
						// if it is still "0". The caller's callback then runs, and only after that
						// are listeners told, with type 0.
						if (ErrorCodes.isSuccessCode(errCode) && moment != null) {
							execute(5, moment, null);
							if (getCursor("all_moments").equals("0")) {
								putCursor("all_moments", moment.momentid);
							}
						}
						if (callback != null) {
							callback.onMomentResult(errCode, moment);
						}
						if (ErrorCodes.isSuccessCode(errCode) && moment != null) {
							notifyMomentChanged(0, moment);
						}
					}
				});
	}

	public void addReply(final String momentId, String commentId,
			String replyTo, final CommentListener listener) {
		// A reply carries the id of the comment being answered and the target; a plain comment
		// sends both as null.
		sendComment(momentId, commentId, replyTo, true, listener);
	}

	public void addComment(final String momentId, final CommentListener listener) {
		sendComment(momentId, null, null, false, listener);
	}

	private void sendComment(final String momentId, String commentId,
			String replyTo, boolean isReply, final CommentListener listener) {
		MomentApi.postComment(String.valueOf(System.currentTimeMillis()), 0,
				momentId, isReply, replyTo, commentId,
				new MomentApi.CommentPostCallback() {
					@Override
					public void onCommentPosted(int errCode, CommentItem comment) {
						if (ErrorCodes.isSuccessCode(errCode) && comment != null) {
							// The array has the layout onSpecialExecute reads: type 1 to add, then
							// the moment id, then the comment.
							Object[] param = { 1, momentId, comment };
							execute(14, param, null);
						}
						if (listener != null) {
							listener.onCommentResult(errCode, momentId, comment);
						}
						if (ErrorCodes.isSuccessCode(errCode) && comment != null) {
							notifyCommentChanged(0, momentId, comment);
						}
					}
				});
	}

	@Override
	public void onSpecialExecute(BaseDao<MomentItem> dao, Object object) {
		// Reads the array built by sendComment or deleteComment. If no cached moment has that id,
		// the call ends without touching the table.
		Object[] objs = (Object[]) object;
		int type = (Integer) objs[0];
		String momentId = (String) objs[1];
		MomentItem moment = dao.queryItem(dao.getSelectionOfUniqueFields(),
				new String[] { momentId }, null);
		CommentItem comment = (CommentItem) objs[2];
		if (moment == null) {
			return;
		}
		// Type 1 adds the comment and type 2 removes it. Any other type still writes the row back
		// unchanged.
		if (type == 1) {
			moment.addComment(comment);
		} else if (type == 2) {
			moment.delComment(comment);
		}
		dao.updateItem(moment);
	}

	public void deleteComment(final String momentId,
			final CommentItem comment, final ResultCallback callback) {
		// comment must be non-null, because its commentid is read before the request is sent.
		MomentApi.deleteComment(momentId, comment.commentid,
				new MomentApi.CommentDeleteCallback() {
					@Override
					public void onDeleteResult(int errCode) {
						if (ErrorCodes.isSuccessCode(errCode)) {
							// Type 2 removes the comment from the cached moment; listeners are
							// then told with type 1.
							Object[] param = { 2, momentId, comment };
							execute(14, param, null);
						}
						if (callback != null) {
							callback.onResult(errCode);
						}
						if (ErrorCodes.isSuccessCode(errCode)) {
							notifyCommentChanged(1, momentId, comment);
						}
					}
				});
	}

	public static void praiseMoment(String momentId,
			final MomentApi.PictureListCallback callback) {
		// Only fetches the moment's picture list and hands the reply to the caller's callback;
		// nothing is cached.
		MomentApi.getPictureList(momentId, callback);
	}

	public void cancelPraise(String momentId, final MomentApi.MomentDetailCallback callback) {
		// Only requests the moment's details; nothing is cached or announced.
		MomentApi.getMomentDetail(momentId, callback);
	}

	public void loadCommentList(MomentItem moment, final MomentApi.CommentListCallback callback){
		String baseId = null;
		// The id of the last comment already loaded is the base for the next page of 20; with no
		// comments loaded the base is null.
		if(!TextUtil.isListEmpty(moment.comment)){
			baseId = moment.comment.get(moment.comment.size()-1).commentid;
		}
		MomentApi.getCommentList(moment.momentid, baseId, 20, new MomentApi.CommentListCallback() {
			@Override
			public void onCommentListLoaded(int errCode, List<CommentItem> comments, List<CommentItem> replies) {
				// callback must be non-null, since it is called without a check.
				callback.onCommentListLoaded(errCode, comments, replies);
			}
		});
	}
	
	public void deleteMoment(final String momentId, final MomentApi.CommentDeleteCallback callback) {
		// The delete goes through MomentApi.deleteComment with a null comment id.
		MomentApi.deleteComment(momentId, null, new MomentApi.CommentDeleteCallback() {
			@Override
			public void onDeleteResult(int errCode) {
				if (ErrorCodes.isSuccessCode(errCode)) {
					String sql = String.format("delete from %s where momentid=%s",
							getDao().getTableName(), DatabaseUtils.sqlEscapeString(momentId));
					execute(7, sql, null);
				}
				if (callback != null) {
					callback.onDeleteResult(errCode);
				}
				if (ErrorCodes.isSuccessCode(errCode)) {
					// Listeners get a MomentItem that holds only the id.
					MomentItem moment = new MomentItem(momentId);
					notifyMomentChanged(1, moment);
				}
			}
		});
	}

	public void upgradeTable(SQLiteDatabase db, int oldVersion,
	                         int newVersion)
	{
		// For version 26 and below the table is dropped and recreated, which discards every cached
		// moment; newVersion is not used.
		if (oldVersion <= 26)
		{
			BaseDao<MomentItem> dao = getDao();
			if (dao != null)
			{
				dao.dropTable(db);
				dao.createTable(db);
			}
		}

	}

}
