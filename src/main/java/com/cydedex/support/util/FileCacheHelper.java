/*
 * Resolves and manages on-device locations for cached media, logs and small app files, and
 * provides general file I/O helpers. initDirs must run first: it records the external storage root
 * and a cache root, creates each named subdirectory under them, and fills the two path maps that
 * getDirPath consults. On SDK levels above Q, getDirPath skips the maps and returns the app's
 * internal cache directory for every name. Path builders such as getImagePath name files from
 * DigestCipher.md5 of a URL, while the snapshot and video builders use a millisecond timestamp.
 * The remaining methods copy, delete, measure, read and write files, and publish a video into
 * MediaStore.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cydedex.CydedexApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so the directory maps below are shared by every caller in the process.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class FileCacheHelper {

    // Subdirectory names placed under externalRoot; each string is also the key stored in
    // primaryDirPaths.
    private static final String[] primaryDirNames = new String[]{
            "/funlux/log/",
            "/funlux/crash/",
            "/funlux/crash/anr/",
            "/funlux/photo/",
            "/funlux/cloudMemory/"
    };

    // Subdirectory names placed under cacheRoot; clearCache empties only the directories
    // registered from this list.
    private static final String[] cacheDirNames = new String[]{
            "/funlux/icon/",
            "/funlux/image/",
            "/funlux/snapshot/",
            "/funlux/video/",
            "/funlux/download/",
            "/funlux/bg/",
            "/funlux/face/",
            "/funlux/flashback/",
            "/fresco/"
    };

    // Stays null until initDirs finds external storage.
    private static String externalRoot = null;

    // Cache root chosen by initDirs; getCacheSize measures everything under it, not only the
    // cacheDirNames subdirectories.
    private static String cacheRoot = null;

    private static HashMap<String, String> primaryDirPaths = new HashMap<>();

    private static HashMap<String, String> cacheDirPaths = new HashMap<>();

    public static String getImagePath(String url) {
        if (url == null) return getDirPath("/funlux/image/");
        String md5 = DigestCipher.md5(url);
        String extension = "jpg";
        String name = md5 + "." + extension;
        String dir = getDirPath("/funlux/image/");
        return dir + name;
    }

    // The caller passes the extension without a dot: "png" yields md5 + ".png".
    public static String getImagePathWithExt(String path, String extension) {
        if (path == null) return getDirPath("/funlux/image/");
        String md5 = DigestCipher.md5(path);
        String name = md5 + "." + extension;
        String dir = getDirPath("/funlux/image/");
        return dir + name;
    }

    public static String getFacePath(String url) {
        if (url == null) return getDirPath("/funlux/face/");
        String md5 = DigestCipher.md5(url);
        String name = md5 + "." + "jpg";
        String dir = getDirPath("/funlux/face/");
        return dir + name;
    }

    public static String getVideoPath(String path) {
        if (path == null) return getDirPath("/funlux/video/");
        String extension = getUrlExtension(path);
        String name = TextUtils.isEmpty(extension) ? DigestCipher.md5(path) : (DigestCipher.md5(path) + "." + extension);
        String dir = getDirPath("/funlux/video/");
        return dir + name;
    }

    // Builds "prefix-channel-yyyyMMdd-HHmmss-SSS.jpg"; for example prefix "cam" and channel 2 give
    // "cam-2-" followed by the timestamp and ".jpg". Two calls in the same millisecond produce the
    // same name.
    public static String getSnapshotPath(String prefix, int channel) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        String nowStr = format.format(new Date());
        String name = prefix + "-" + channel + "-" + nowStr;
        String dir = getDirPath("/funlux/snapshot/");
        return dir + name + ".jpg";
    }

    // Unlike the snapshot name, "_" separates the channel from the timestamp here:
    // "cam-2_<timestamp>.h264".
    public static String getH264VideoPath(String prefix, int channel) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        String nowStr = format.format(new Date());
        String name = prefix + "-" + channel + "_" + nowStr + ".h264";
        String dir = getDirPath("/funlux/video/");
        return dir + name;
    }

    // codecType 1 selects ".h265"; any other value falls back to ".h264".
    public static String getVideoCachePath(String prefix, int channel, int codecType) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        String nowStr = format.format(new Date());
        String name;
        if (codecType == 1) {
            name = prefix + "-" + channel + "_" + nowStr + ".h265";
        } else {
            name = prefix + "-" + channel + "_" + nowStr + ".h264";
        }
        // Above Q the file goes straight into the internal cache directory, the same directory
        // getDirPath would return there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/" + name;
        }
        String dir = getDirPath("/funlux/video/");
        return dir + name;
    }

    // Returns true on every path, even when a root is unavailable and nothing is set up, so
    // callers can't detect failure from the result.
    public static boolean initDirs(Context context) {
        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir == null) return true;

        externalRoot = externalDir.getPath();
        File cacheDir;
        // When external storage is mounted the external cache directory is used; otherwise the
        // internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) return true;
            cacheRoot = cacheDir.getPath();
        } else {
            cacheDir = context.getCacheDir();
            if (cacheDir == null) return true;
            cacheRoot = cacheDir.getPath();
        }

        for (String name : primaryDirNames) {
            String path = externalRoot + name;

            // The ensureDir result is ignored and the path is recorded anyway; getDirPath checks
            // the directory again on each lookup.
            FileCacheHelper.ensureDir(path);

            primaryDirPaths.put(name, path);
        }

        for (String name : cacheDirNames) {
            String path = cacheRoot + name;

            FileCacheHelper.ensureDir(path);

            cacheDirPaths.put(name, path);
        }

        return true;
    }

    // Returns a directory path ending in "/", or null when the name is not one of the registered
    // names, when initDirs has not filled the maps, or when the directory can't be created. Above
    // Q every name resolves to the same internal cache directory.
    public static String getDirPath(String name) {
        String dirPath = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dirPath = CydedexApp.getAppContext().getCacheDir().getAbsolutePath() + "/";
            return dirPath;
        }
        if (primaryDirPaths.containsKey(name)) {
            dirPath = primaryDirPaths.get(name);
            // If the directory was removed after initDirs, this call recreates it before the path
            // is returned.
            if (ensureDir(dirPath)) {
                return dirPath;
            }
        } else if (cacheDirPaths.containsKey(name)) {
            dirPath = cacheDirPaths.get(name);
            if (ensureDir(dirPath)) {
                return dirPath;
            }
        }

        return null;
    }

    // Checks only exists(), so an existing regular file at the path also counts as success.
    // Otherwise mkdirs creates any missing parents as well.
    public static boolean ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    // PNG is lossless, so the quality value 80 has no effect. The file is overwritten, not
    // appended, and only IOException is caught.
    public static void saveBitmap(Bitmap b, String fileName) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 80, output);
            byte[] data = output.toByteArray();

            writeBytes(fileName, data, false);

            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Children are always visited with deleteDir false, so nested subdirectories are emptied of
    // files but kept. Only the top directory is deleted, and only when deleteDir is true.
    public static void deleteRecursive(File f, boolean deleteDir) {
        try {
            if (!f.exists()) {
                return;
            }
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                File[] files = f.listFiles();
                // listFiles returns null when the directory can't be listed. Both null and an
                // empty listing are treated as an empty directory.
                if(files == null || files.length == 0) {
                    if(deleteDir) f.delete();
                    return;
                }

                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(files[i], false);
                }

                if (deleteDir) f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePath(String path, boolean deleteRoot) {
        File dir = new File(path);
        if (!dir.exists()) return;
        deleteRecursive(dir, deleteRoot);
    }

    // The destination comes first and the source second. An existing destination is overwritten.
    // The method returns false if the source is missing or if any exception is thrown during the
    // copy.
    public static boolean copyFile(String dest, String src) {
        try {
            File srcFile = new File(src);
            if (!srcFile.exists()) return false;

            InputStream inputStream = new FileInputStream(srcFile);
            FileOutputStream outputStream = new FileOutputStream(dest);
            byte[] buffer = new byte[2048];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Returns true when there is nothing to delete or when the path is a directory, which is left
    // untouched. Otherwise it returns the result of delete().
    public static boolean deleteIfFile(File file) {
        if (!file.exists()) return true;
        if (!file.isFile()) return true;
        return file.delete();
    }

    public static boolean deleteFile(String filePath) {
        return deleteIfFile(new File(filePath));
    }

    // File name, method and line are taken from element 4 of the stack array, so the array must
    // hold at least five frames. Output looks like "yyyy-MM-dd HH:mm:ss Foo -- bar() -- line = 42
    // -- text", with ".java" stripped from the file name.
    private static String buildLogLine(StackTraceElement elem[],
                                       String content) {
        StringBuilder log = new StringBuilder();

        String clsName = elem[4].getFileName();

        log.append(TimeUtil.formatNow("yyyy-MM-dd HH:mm:ss") + " ");

        if (!TextUtils.isEmpty(clsName)) {
            log.append(clsName.replace(".java", ""));
        }

        String mthName = elem[4].getMethodName();
        // Runtimes report this placeholder when a method name is unavailable, so it is left out
        // rather than printed.
        if (!TextUtils.isEmpty(mthName)
                && !"<unknown method>".equals(mthName)) {
            log.append(" -- ");
            log.append(mthName);
            log.append("()");
        }

        int line = elem[4].getLineNumber();
        // A line number that is zero or negative means it is unknown or the frame is native, so it
        // is omitted.
        if (line > 0) {
            log.append(" -- line = ");
            log.append(line);
        }

        if (!TextUtils.isEmpty(content)) {
            log.append(" -- ");
            log.append(content);
        }

        return log.toString();
    }

    // clsName is used as the target file path, not as a class name. The line is built on the
    // caller's thread and then written from the AsyncRequest result callback.
    public static void writeLog(final String clsName, final String content) {
        if (content == null) return;
        // Capturing the stack here, before the hand-off, ensures the frame at index 4 comes from
        // the caller's call chain rather than from the callback's thread.
        final String line = buildLogLine(Thread.currentThread().getStackTrace(), content);
        com.cydedex.result.AsyncRequest.send(0, line, new com.cydedex.result.ResponseListener() {
            @Override
            public Object parse(int i, Object obj) {
                return null;
            }

            @Override
            public void onResult(Object obj) {
                writeToFile(clsName, line, true);
            }
        });
    }

    // Appends only when append is set and the file already exists; otherwise the file is created
    // or truncated. Content is encoded with the platform default charset.
    private static void writeToFile(String fileName, String content, boolean append) {
        FileOutputStream out = null;
        try {
            File file = new File(fileName);

            if (append && file.exists()) {
                out = new FileOutputStream(file, append);
            } else {
                file.createNewFile();
                out = new FileOutputStream(file);
            }

            out.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    // FileOutputStream creates a missing file but not its parent directory, so that directory must
    // already exist. All exceptions are only printed.
    public static void writeBytes(String fileName, byte[] content, boolean append) {
        try {
            File file = new File(fileName);
            FileOutputStream outputStream = new FileOutputStream(file, append);

            outputStream.write(content);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // fileName is resolved inside the app's internal files directory, and the same
    // append-or-truncate rule as writeToFile applies.
    public static void writeToFilesDir(String fileName, String content, boolean append) {
        FileOutputStream out = null;
        try {
            File fileDir = CydedexApp.currentContext().getFilesDir();
            String filePath = fileDir.getPath();
            File file = new File(filePath, fileName);

            if (append && file.exists()) {
                out = new FileOutputStream(file, append);
            } else {
                file.createNewFile();
                out = new FileOutputStream(file);
            }

            out.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    // Returns null when the file is missing or reading fails. openFileInput accepts only a bare
    // name, so a name containing a path separator throws, and the catch-all turns that into a null
    // result. Bytes are decoded with the default charset.
    public synchronized static String readFromFilesDir(String fileName) {
        String result = null;

        File fileDir = CydedexApp.currentContext().getFilesDir();
        String filePath = fileDir.getPath();
        File file = new File(filePath, fileName);
        if (!file.exists()) return result;

        FileInputStream fis = null;
        try {
            fis = CydedexApp.currentContext().openFileInput(fileName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.close();

            result = outputStream.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // Returns false when there is no files directory, the file is absent, or the delete fails.
    public static boolean deleteFromFilesDir(String fileName) {
        boolean result = false;

        File fileDir = CydedexApp.currentContext().getFilesDir();
        if (fileDir != null) {
            String filePath = fileDir.getPath();
            File file = new File(filePath, fileName);

            if (file.exists()) {
                result = file.delete();
            }
        }

        return result;
    }

    // find() succeeds for any run of non-space characters that contains "?", so in effect whenever
    // the URI has a query.
    static final Pattern queryPattern = Pattern.compile("\\S*[?]\\S*");

    public static String getUrlExtension(String uri) {
        String ext = "";

        Matcher matcher = queryPattern.matcher(uri);

        String[] sections = uri.toString().split("/");
        String lastSection = sections[sections.length - 1];

        if (matcher.find()) {
            String[] parts = lastSection.split("\\?");
            parts = parts[0].split("\\.");

            ext = parts.length > 1 ? parts[1] : "";
        } else {
            String[] parts = lastSection.split("\\.");
            if (parts.length > 1) {
                ext = parts[1];
            } else {
                ext = parts[0];
            }
        }

        return ext;
    }

    // Uses the last dot: "a.tar.gz" gives "gz". It returns null when there is no dot, when the
    // name ends in a dot, or when the input is null or empty.
    public static String getExtension(String fileName) {
        String exName = null;

        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');

            if ((i > -1) && (i < (fileName.length() - 1))) {
                exName = fileName.substring(i + 1);
            }
        }

        return exName;
    }

    // Keeps the trailing slash: "/a/b/c.txt" gives "/a/b/". A path with no "/" is returned
    // unchanged.
    public static String getParentPath(String filePath) {
        String parentPath = filePath;

        if (filePath != null && filePath.length() > 0) {
            int i = filePath.lastIndexOf('/');

            if ((i > -1) && (i < (filePath.length()))) {
                parentPath = filePath.substring(0, i + 1);
            }
        }

        return parentPath;
    }

    // "/a/b/c.txt" gives "c.txt". A path ending in "/" gives "", and a path with no "/" is
    // returned unchanged.
    public static String getFileName(String filePath) {
        String name = filePath;

        if (filePath != null && filePath.length() > 0) {
            int i = filePath.lastIndexOf('/');

            if ((i > -1) && (i < (filePath.length()))) {
                name = filePath.substring(i + 1);
            }
        }

        return name;
    }

    public static String getCacheSize() {
        return getDirSizeText(cacheRoot);
    }

    // Iterates the map that initDirs fills, so it does nothing before initDirs runs. deleteRoot
    // false keeps each registered directory in place.
    public static void clearCache() {
        for (Map.Entry<String, String> entry : cacheDirPaths.entrySet()) {
            deletePath(entry.getValue(), false);
        }
    }

    // Any exception leaves size at 0, so the result is "0B". A missing path is not a directory,
    // goes to getFileSize, and also reports 0.
    public static String getDirSizeText(String path) {
        long size = 0;
        File file = new File(path);
        try {
            if (file.isDirectory()) {
                size = getDirSize(file);
            } else {
                size = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatSize(size);
    }

    // FileInputStream.available reports the bytes left in the file as an int, so sizes are capped
    // at Integer.MAX_VALUE.
    private static long getFileSize(File file) throws IOException {
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            int size = fis.available();
            fis.close();
            return size;
        }

        return 0;
    }

    // A null listing throws a NullPointerException here; getDirSizeText catches it and reports
    // "0B".
    public static long getDirSize(File f) throws IOException {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirSize(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    // Uses binary steps of 1024. The "#.00" pattern always prints two decimals: 512 gives
    // "512.00B", 1536 gives "1.50KB", and 1572864 gives "1.50MB". Only exactly 0 prints as "0B".
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (size == 0) {
            fileSizeString = "0B";
        } else if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    // Uses the same md5 + ".jpg" naming as getImagePath but looks in the photo directory, which
    // above Q resolves to the internal cache directory.
    public static boolean isPhotoCached(Context context, String url) {
        String md5 = DigestCipher.md5(url);
        String extension = "jpg";
        String name = md5 + "." + extension;
        String dir = getDirPath("/funlux/photo/");
        return new File(dir + name).exists();
    }

    // An existing destination is never overwritten. A copy failure is only logged and printed.
    public static void copyAssetIfAbsent(Context context, String assetPath, String destPath) {
        File destFile = new File(destPath);
        if(!destFile.exists()) {
            Logger.debug("file does not exist, create");
            IOException exception;
            try {
                copyAsset(context, assetPath, destPath);
                exception = null;
            } catch (IOException ex) {
                exception = ex;
            }
            if(exception == null) {
                Logger.debug("copy successfully");
            } else {
                Logger.debug("copy unsuccessfully");
                exception.printStackTrace();
            }
        } else {
            Logger.info("direction exists, file exists");
        }
    }

    // The loop ends when read returns -1 at the end of the asset.
    private static void copyAsset(Context context, String assetPath, String destPath) throws IOException {
        OutputStream myOutput = new FileOutputStream(destPath);

        InputStream myInput = context.getAssets().open(assetPath);

        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        while(length>0){
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
    }

    // Returns true only after every byte has been copied and the scan broadcast has been sent. A
    // missing file or a stream failure returns false.
    public static boolean saveVideoToGallery(String videoPath) {
        boolean saveState = false;
        //1.获得媒体文件的MIME类型
        File videoFile = new File(videoPath);
        // The MIME type is guessed from the file's extension and may be null for an unknown
        // extension.
        String type = URLConnection.getFileNameMap().getContentTypeFor(videoFile.getName());
        String title = videoFile.getName();
        //2.首先向系统媒体文件提供者插入一条信息，获取加入该信息后的Uri地址。
        //   该Uri指向系统中某一个保存媒体文件的位置：如保存路径、保存类型
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.MIME_TYPE, type);
        // RELATIVE_PATH exists only from Q onward, so below Q MediaStore chooses where the file
        // goes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        }
        ContentResolver contentResolver = CydedexApp.getAppContext().getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider does not create the row; no bytes are written in
        // that case.
        if (uri == null) {
            return saveState;
        }
        try {
            OutputStream os = contentResolver.openOutputStream(uri);
            FileInputStream in = new FileInputStream(videoFile);

            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) > 0) {
                os.write(buf, 0, len);
            }

            in.close();
            os.close();
            // Sends a media-scan request for the new content URI so gallery apps pick up the
            // video.
            CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            saveState = true;
        } catch (IOException e) {
        }
        return saveState;
    }
}
