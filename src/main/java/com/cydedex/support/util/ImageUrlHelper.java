package com.cydedex.support.util;

import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.support.prefs.GlobalPrefs;

public class ImageUrlHelper
{
    public static String buildImageUrl(String url)
    {
        // Null input returns an empty string, not null.
        String imageUrl = "";
        if (url != null)
        {
            HttpRequest httpParam = new HttpRequest(HostConfig.HostType.HOST_TYPE_FILE_SERVER, HostConfig.fileGetPath);
            httpParam.addParam("tokenid", AccountManager2.getTokenId());
            httpParam.addParam("url", url);
            // The method as HttpRequest reports it picks the form: GET and DELETE use buildUrl
            // alone, and any other method gets buildQueryString appended after "?".
            if (httpParam.isGet() || httpParam.isDelete())
            {
                // Logging is off unless the key_is_open_image_log preference is set.
                if (GlobalPrefs.getBoolean("key_is_open_image_log", false))
                    Logger.log("httpParam.getUrl() = " + httpParam.buildUrl());
                imageUrl = httpParam.buildUrl();
            }
            else
            {
                if (GlobalPrefs.getBoolean("key_is_open_image_log", false))
                    Logger.log("url = " + httpParam.buildUrl());
                imageUrl = httpParam.buildUrl() + "?" + httpParam.buildQueryString();
            }
        }
        return imageUrl;
    }

    /**
     * An absolute local path (starting with "/") goes through toFileUrl. Anything else is a
     * file-server url and goes through buildImageUrl.
     */
    public static String getImageUrl(String url)
    {
        if (url != null && url.startsWith("/"))
            return toFileUrl(url);
        return buildImageUrl(url);
    }

    /**
     * 文件为本地文件时加上 file://
     */
    public static String toFileUrl(String path)
    {
        String tempUrl = "";
        if (path != null)
            tempUrl = "file://" + path;
        return tempUrl;
    }

}
