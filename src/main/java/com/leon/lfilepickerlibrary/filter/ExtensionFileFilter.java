/*
 * Accepts every directory and each file whose name ends with one of the suffixes in all-lower or
 * all-upper case, so ".jpg" matches "a.jpg" and "a.JPG" but not "a.Jpg". A null or empty suffix
 * array accepts every file.
 */
package com.leon.lfilepickerlibrary.filter;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFileFilter implements FileFilter {

    private String[] extensions;

    public ExtensionFileFilter(String[] suffix) {
        extensions = suffix;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        if (extensions != null && extensions.length > 0) {
            for (int i = 0; i < extensions.length; i++) {
                if (file.getName().endsWith(extensions[i].toLowerCase()) || file.getName().endsWith(extensions[i].toUpperCase())) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }
}
