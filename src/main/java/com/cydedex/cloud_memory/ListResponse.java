/*
 * Serializable holder for a list of CloudMemoryFile records, plus a result string that has no
 * accessor.
 */
package com.cydedex.cloud_memory;

import java.io.Serializable;
import java.util.List;

public class ListResponse implements Serializable {

    private String result;
    private List<CloudMemoryFile> data = null;

    public void setData( List<CloudMemoryFile> data ) {
        this.data = data;
    }

    public List<CloudMemoryFile> getData() {
        return data;
    }
}
