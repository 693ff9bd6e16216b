/*
 * Queries the external MediaStore files table through a support CursorLoader and turns each row
 * into a LocalMedia for a callback. findFile starts a loader whose id picks the query: 0 for
 * images and videos, 1 for images, 2 for videos and 3 for audio. The helper methods build the
 * matching SQL selection text and arguments. When the cursor arrives, each row is read by the
 * column names in PROJECTION, and the whole list is passed on in one call; getInstance supplies
 * one shared instance.
 */
package com.cydedex.support.widget.photo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

public class PhotoModel {
    private static PhotoModel instance;
    public static String TYPE_IMAGE="image";
    public static String TYPE_VIDEO="video";
    public static String TYPE_TITLES="titles";
    public static String TYPE_TRAILER="trailer";
    /**
     * Appended directly after the mime type column name to exclude GIFs from image queries.
     */
    private final String NOT_GIF = "!='image/gif'";
    /**
     * These limits are in the duration column's units. Nothing in this class assigns them or
     * isGif, so they stay 0 and false: no upper limit, no lower limit, and GIFs excluded.
     */
    private long videoMaxS = 0;
    private long videoMinS = 0;
    private boolean  isGif;
    private final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    private final String DURATION = "duration";
    /**
     * Newest rows come first, by descending id.
     */
    private final String ORDER_BY = MediaStore.Files.FileColumns._ID + " DESC";

    public static PhotoModel getInstance() {
        // Locks on the class so two threads cannot both create an instance.
        synchronized (PhotoModel.class) {
            if (instance == null)
                instance = new PhotoModel();
        }
        return instance;
    }


    /**
     * Passed as the lower bound for audio, so audio rows need a duration of at least 500.
     */
    private final int AUDIO_DURATION = 500;

    private int type = 0;

    /**
     * Starts a loader for the given id and passes the loaded media to the callback.
     *
     * @param loadType 媒体类型
     */
    public void findFile(final FragmentActivity activity, int loadType, final PhotoActivity.PhotoInter photoInterface) {
        type = loadType;
        activity.getSupportLoaderManager()
                .initLoader(loadType, null, new LoaderManager.LoaderCallbacks<Cursor>() {

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        CursorLoader cursorLoader = null;
                        // Any id other than 0 to 3 leaves the loader null.
                        switch (id) {
                            case 0:
                                // Its two placeholders take SELECTION_ALL_ARGS in order, image
                                // type first and then video type, and only the video branch
                                // carries the duration limit.
                                String selection = getSelectionArgsForAllMediaCondition(getDurationCondition(0, 0) ,isGif);
                                cursorLoader = new CursorLoader(
                                        activity,
                                        QUERY_URI,
                                        PROJECTION,
                                        selection, SELECTION_ALL_ARGS,
                                        ORDER_BY);

                                break;
                            case 1:
                                String[] selectionArgs = getSelectionArgsForSingleMediaType(MEDIA_TYPE_IMAGE);
                                // Images get no duration condition, and the GIF filter applies
                                // unless isGif is set.
                                cursorLoader = new CursorLoader(
                                        activity,
                                        QUERY_URI,
                                        PROJECTION, isGif ? SELECTION : SELECTION_NOT_GIF,
                                        selectionArgs, ORDER_BY);
                                break;
                            case 2:
                                selection = getSelectionArgsForSingleMediaCondition(getDurationCondition(0, 0));
                                selectionArgs = getSelectionArgsForSingleMediaType(MEDIA_TYPE_VIDEO);
                                cursorLoader = new CursorLoader(
                                        activity,
                                        QUERY_URI,
                                        PROJECTION, selection,
                                        selectionArgs, ORDER_BY);
                                break;
                            case 3:
                                selection = getSelectionArgsForSingleMediaCondition(getDurationCondition(0, AUDIO_DURATION));
                                selectionArgs = getSelectionArgsForSingleMediaType(MEDIA_TYPE_AUDIO);
                                cursorLoader = new CursorLoader(
                                        activity,
                                        QUERY_URI,
                                        PROJECTION, selection,
                                        selectionArgs, ORDER_BY);
                                break;
                        }
                        return cursorLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                        try {
                            List<LocalMedia> list = new ArrayList<>();
                            if (data != null) {
                                if (data.getCount() > 0) {
                                    data.moveToFirst();
                                    do {
                                        // Columns are looked up by name for each row.
                                        // getColumnIndexOrThrow throws for a missing column, and
                                        // the catch below then drops the whole load without
                                        // calling back.
                                        String path = data.getString(data.getColumnIndexOrThrow(PROJECTION[PROJECTION_PATH]));
                                        String pictureType = data.getString(data.getColumnIndexOrThrow(PROJECTION[PROJECTION_PICTURE_MIME_TYPE]));
                                        int pictureWidth = data.getInt(data.getColumnIndexOrThrow(PROJECTION[PROJECTION_PICTURE_WIDTH]));
                                        int pictureHeight = data.getInt(data.getColumnIndexOrThrow(PROJECTION[PROJECTION_PICTURE_HEIGHT]));
                                        int pictureDuration = data.getInt(data.getColumnIndexOrThrow(PROJECTION[PROJECTION_PICTURE_DURATION]));
                                        String pictrueName = data.getString(data.getColumnIndexOrThrow(PROJECTION[PROJECTION_PICTURE_NAME]));
                                        list.add(new LocalMedia(path, pictureDuration, pictureType, pictureWidth, pictureHeight,pictrueName));
                                    } while (data.moveToNext());
                                } else {
                                    System.out.println("没有相册");
                                }
                            }
                            // A null or empty cursor still leads to one callback, with an empty
                            // list.
                            photoInterface.fileList(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {

                    }
                });
    }

    //获取视频（最长 或最小时间）
    private String getDurationCondition(long exMax, long exMin) {
        // A zero maximum means unlimited, so Long.MAX_VALUE is used instead.
        long maxS = videoMaxS == 0 ? Long.MAX_VALUE : videoMaxS;
        // The lower bound is inclusive only when it is above zero. With all limits 0 this gives "0
        // < duration and duration <= 9223372036854775807"; for audio, exMin 500 gives "500 <=
        // duration and duration <= 9223372036854775807". A nonzero exMax caps the upper bound at
        // the smaller of itself and the configured maximum.
        return String.format(Locale.CHINA, "%d <%s duration and duration <= %d",
                Math.max(exMin, videoMinS),
                Math.max(exMin, videoMinS) == 0 ? "" : "=",
                exMax != 0 ? Math.min(maxS, exMax) : maxS);
    }

    //在selection语句中的参数
    private String[] getSelectionArgsForSingleMediaType(int mediaType) {
        // Supplies the single argument for the one placeholder in SELECTION, SELECTION_NOT_GIF or
        // the single-type condition.
        return new String[]{String.valueOf(mediaType)};
    }


    private static String getSelectionArgsForSingleMediaCondition(String condition) {
        // Rows with zero size are left out, and the condition text is joined after the type check.
        return MEDIA_TYPE + "=?"
                + " AND "
                + MediaStore.MediaColumns.SIZE + ">0"
                + " AND "
                + condition;
    }

    /**
     * 拼装用于查询所有媒体类型的语句
     *
     */
    private String getSelectionArgsForAllMediaCondition(String condition, boolean isGif) {
        // SQL's AND binds tighter than OR, so this groups as (image and not GIF) or (video and
        // duration condition), and the outer size check applies to both. With isGif false it reads
        // (media_type=? AND mime_type!='image/gif' OR media_type=? AND cond) AND _size>0.
        return "("
                + MEDIA_TYPE + "=?" + (isGif ? "" : (" AND " + MediaStore.Files.FileColumns.MIME_TYPE + NOT_GIF))
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + " AND "
                + condition
                + ")"
                + " AND "
                + MediaStore.MediaColumns.SIZE + ">0";
    }

    /**
     * 媒体文件数据库字段
     */
    private final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            "duration",
            MediaStore.MediaColumns.DISPLAY_NAME};
    /**
     * These are positions in PROJECTION; index 0, the id, is never read, and these constants must
     * move with any change to the array's order.
     */
    private static final int PROJECTION_PATH = 1;
    private static final int PROJECTION_PICTURE_MIME_TYPE = 2;
    private static final int PROJECTION_PICTURE_WIDTH = 3;
    private static final int PROJECTION_PICTURE_HEIGHT = 4;
    private static final int PROJECTION_PICTURE_DURATION = 5;
    private static final int PROJECTION_PICTURE_NAME = 6;

    /**
     * 查询条件(视频 或 图片)
     */


    private final String[] SELECTION_ALL_ARGS = {
            String.valueOf(MEDIA_TYPE_IMAGE),
            String.valueOf(MEDIA_TYPE_VIDEO),
    };


    /**
     * Used for case 1 when GIFs are allowed: a type placeholder plus a nonzero size.
     */
    private final String SELECTION =
            MEDIA_TYPE + "=?"
                    + " AND "
                    + MediaStore.MediaColumns.SIZE + ">0";

    /**
     * The same as SELECTION but with GIFs excluded, and it is the default for case 1.
     */
    private final String SELECTION_NOT_GIF =
            MEDIA_TYPE + "=?"
                    + " AND "
                    + MediaStore.MediaColumns.SIZE + ">0"
                    + " AND "
                    + MediaStore.Files.FileColumns.MIME_TYPE + NOT_GIF;
}
