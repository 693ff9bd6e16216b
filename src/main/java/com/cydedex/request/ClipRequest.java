/*
 * Posts a clip id with the session token to the access host's clip download path, as a form POST
 * since the two-argument HttpRequest constructor is used.
 */
package com.cydedex.request;

import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;

/**
 * Video clip requests.
 */
public class ClipRequest {

    /**
     * 请求下载片段，服务器准备好文件后由下载管理器取回
     */
    public static boolean requestClip(long clip_id) {
        boolean ret = false;
        // Without a valid session nothing is sent and false is returned.
        if (AccountManager2.isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.downloadClipPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            request.addParam("clip_id", clip_id);
            // No result callback is given; the return value is whatever sendRequest reports.
            ret = HttpRequestManager.sendRequest(request, null);
        }
        return ret;
    }
}
