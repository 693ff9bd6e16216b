package com.cydedex.data;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the common image list: data holds the image urls.
 */
public class ImageListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String result;

    private List<String> data;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
