/*
 * Lists the non-hidden entries a filter accepts in a directory and sorts them with FileComparator.
 * It can also drop files above or below a size, and it formats byte counts for display.
 */
package com.leon.lfilepickerlibrary.utils;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileUtils {

    public static List<File> listFilesSorted(String directoryPath, FileFilter fileFilter) {
        File[] files = new File(directoryPath).listFiles(fileFilter);
        List<File> sortedList = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, which yields an empty
        // list.
        if (files == null) return new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isHidden()) {
                sortedList.add(files[i]);
            }
        }
        Collections.sort(sortedList, new FileComparator());
        return sortedList;
    }

    public static String formatSize(long originSize) {
        if (originSize <= 0) return "0";
        String[] unit = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Number of 1024 steps in the size: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so 1, and
        // 1536/1024 = 1.5 is rounded half-even by "#" to "2 KB".
        int digitGroups = (int) (Math.log10(originSize) / Math.log10(1024));
        return new DecimalFormat("#").format(originSize / Math.pow(1024, digitGroups)) + " " + unit[digitGroups];
    }

    public static long getFileLength(File file) {
        // Returns -1 for null, missing or non-file paths.
        return !isValidFile(file) ? -1 : file.length();
    }

    public static boolean isValidFile(File file) {
        return file != null && file.exists() && file.isFile();
    }

    public static List<File> listFilesBySize(String directoryPath, FileFilter fileFilter, boolean hasUpper, long sizeInBytes) {
        List<File> fileList = listFilesSorted(directoryPath, fileFilter);
        Iterator<File> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file.isFile() && !file.isHidden()) {
                long fileSize = getFileLength(file);
                // With hasUpper true only files of at least sizeInBytes stay, otherwise only files
                // of at most that size. With 1024 and hasUpper true, a 500-byte file is removed;
                // directories always stay.
                if (hasUpper) {
                    if (fileSize < sizeInBytes) {
                        iterator.remove();
                    }
                } else {
                    if (fileSize > sizeInBytes) {
                        iterator.remove();
                    }
                }
            }
        }
        return fileList;
    }
}
