/*
 * Plain holder of one cloud album file: getters and setters only, with no logic between fields.
 * The ndao annotations name the table and mark id as a unique column and hash as a column; the
 * other fields carry no annotation. The state, size and limit values are only stored here, and
 * whatever reads them gives them meaning. The class is Serializable and can be passed whole
 * between components.
 */
package com.cydedex.cloud_memory;

import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.io.Serializable;

/**
 * One file of the cloud album, uploaded or downloaded. Rows are kept in the "cloud_memory" table,
 * and the same fields travel as JSON to the cloud disk server and to the web page.
 * state: 0 waiting, 1 transferring, 2 paused, 3 finished, 8 failed, 9 cancelled.
 */
@DBTableAnnotation(tableName = "cloud_memory")
public class CloudMemoryFile implements Serializable {
    /**
     * Kept fixed so serialized copies stay readable while the field set does not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marked unique, so two rows of the table cannot share an id.
     */
    @DBFieldAnnotation(isUnique = true)
    private String id = "";
    @DBFieldAnnotation
    private String hash = "";

    private String name;
    private String path;
    private String mime;
    private String server;
    private String downloadUrl;
    private long size;
    private long trans;
    private int state;
    private long createTime;
    private long handleTime;
    private long duration;
    /**
     * Its accessors are isIsUpload and setIsUpload, and isDownload follows the same pattern.
     */
    private boolean isUpload;
    private boolean isDownload;
    /**
     * There is no setter, so code in this class never changes it from false; only something that
     * writes fields directly can set it.
     */
    private boolean exists;
    private int limit;
    private long limitSize;
    private long limitData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTrans() {
        return trans;
    }

    public void setTrans(long trans) {
        this.trans = trans;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isIsUpload() {
        return isUpload;
    }

    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public boolean isIsDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    /**
     * Named with a get prefix, unlike isIsUpload and isIsDownload.
     */
    public boolean getExists() {
        return exists;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public long getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    public long getLimitData() {
        return limitData;
    }

    public void setLimitData(long limitData) {
        this.limitData = limitData;
    }
}
