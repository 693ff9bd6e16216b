/*
 * Stand-in for the builder of the LFilePicker file picker library (com.leon.lfilepickerlibrary,
 * not served by Maven Central), under the library's own class and member names. It builds the
 * picker request and starts it for a result from the given fragment; the picker answers with the
 * chosen files as the string list extra "paths". No picker activity is installed here, so no
 * result comes back unless one is.
 */
package com.leon.lfilepickerlibrary;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class LFilePicker {

    public static final String ACTION_PICK_FILES = "com.leon.lfilepickerlibrary.action.PICK_FILES";

    private Fragment fragment;
    private int requestCode;
    private boolean isGreater = true;
    private boolean multiMode = true;
    private String[] fileFilter;
    private int maxNum = Integer.MAX_VALUE;
    private long fileSize;

    /** The fragment that starts the picker and receives its result. */
    public LFilePicker withSupportFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** With false, only files smaller than the size limit are offered. */
    public LFilePicker withIsGreater(boolean isGreater) {
        this.isGreater = isGreater;
        return this;
    }

    /** Several files may be picked at once. */
    public LFilePicker withMutilyMode(boolean multiMode) {
        this.multiMode = multiMode;
        return this;
    }

    /** File name endings to offer, e.g. ".txt". */
    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    /** Most files in one pick. */
    public LFilePicker withMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    /** Size limit in bytes. */
    public LFilePicker withFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public void start() {
        Intent intent = new Intent(ACTION_PICK_FILES);
        intent.putExtra("isGreater", isGreater);
        intent.putExtra("mutilyMode", multiMode);
        intent.putExtra("fileFilter", fileFilter);
        intent.putExtra("maxNum", maxNum);
        intent.putExtra("fileSize", fileSize);
        fragment.startActivityForResult(intent, requestCode);
    }
}
