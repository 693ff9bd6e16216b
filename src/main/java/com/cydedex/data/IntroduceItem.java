package com.cydedex.data;

import java.io.Serializable;

/**
 * One page of the introduction. With image_type 0, url is the name of a drawable; otherwise it is
 * an image url.
 */
public class IntroduceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public String title;
    public String desc;
    public int image_type;
    public String url;

    public IntroduceItem(int index, String title, String desc, int image_type, String url) {
        this.index = index;
        this.title = title;
        this.desc = desc;
        this.image_type = image_type;
        this.url = url;
    }
}
