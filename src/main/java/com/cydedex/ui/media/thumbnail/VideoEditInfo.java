/*
 * Holds one thumbnail's saved file path and its frame time in ms, sent as the message object by
 * ThumbnailGenerator.
 */
package com.cydedex.ui.media.thumbnail;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {

    public String path;
    public long time = 0;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
