package com.cydedex.support.widget.cropper;

/**
 * A point of a detection area, as fractions of the view size.
 */
public class Node {

    public float x;
    public float y;

    public Node(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
