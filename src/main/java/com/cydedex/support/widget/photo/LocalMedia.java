package com.cydedex.support.widget.photo;

import java.io.Serializable;

/**
 * One picture, video or audio file of the device's media store. duration is in milliseconds and
 * pictureType is the MIME type, e.g. "image/jpeg".
 */
public class LocalMedia implements Serializable {

    private String path;
    private long duration;
    private String pictureType;
    private int width;
    private int height;
    private String name;

    public LocalMedia(String path, long duration, String pictureType, int width, int height, String name) {
        this.path = path;
        this.duration = duration;
        this.pictureType = pictureType;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public String getPictureType() {
        return pictureType;
    }
}
