package com.cydedex.common;

import java.io.Serializable;

/**
 * Width and height of a video stream. Serializable because devices cache their streams.
 */
public class Size implements Serializable {

    private static final long serialVersionUID = 1L;

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
