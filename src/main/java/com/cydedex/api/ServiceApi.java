/*
 * Every request path first checks the account session and returns false without sending anything
 * when it is not valid; otherwise it builds an HttpRequest for the support host, adds the account
 * tokenid and returns whatever HttpRequestManager.sendRequest returns. Replies are parsed by
 * ModelResultHandler or ModelListResultHandler into the bean class given and handed to the
 * caller's callback. Image sends take two asynchronous steps: MomentApi.uploadFile first, then
 * startChat or sendMessage from inside the upload callback.
 */
package com.cydedex.api;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.bean.service.EndBean;
import com.cydedex.bean.service.GetInfoBean;
import com.cydedex.bean.service.MessageBean;
import com.cydedex.bean.service.SendMsgBean;
import com.cydedex.bean.service.StartBean;
import com.cydedex.data.base.BaseItem;
import com.cydedex.data.base.JsonItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;

/**
 * Customer service chat on the support host. A conversation starts with the key of the chosen
 * question type and a first message (chatstart), which returns the conversation token; later
 * messages go with that token (chatsendmsg). Images are uploaded to the file server first and sent
 * as a message whose content is the returned url.
 */
public class ServiceApi extends HttpCallbacks {

    /**
     * 获取客服信息：会话token、状态、欢迎语及问题类型
     */
    public static boolean fetchServiceInfo(ModelCallback<GetInfoBean> callback) {
        // A false return means no request went out and the callback will never be called, so
        // callers must not wait for it.
        if (!AccountManager2.isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_SUPPORT, HostConfig.chatGetInfoPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("language", CydedexApp.getLanguageCode());
        // startChat sends the same language and platform pair.
        request.addParam("platform", BrandConfig.chatPlatformId);
        return HttpRequestManager.sendRequest(request, new ModelResultHandler<GetInfoBean>(GetInfoBean.class, callback));
    }

    /**
     * 分页获取会话的历史消息，addition 为消息总数
     */
    public static boolean fetchHistory(String token, int page, int count, ModelListWithIntCallback<MessageBean> callback) {
        if (!AccountManager2.isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_SUPPORT, HostConfig.chatHistoryPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("token", token);
        request.addParam("page", page);
        request.addParam("count", count);
        // The list handler takes the int-addition callback here and the string-addition one in
        // fetchMessages.
        return HttpRequestManager.sendRequest(request, new ModelListResultHandler<MessageBean>(MessageBean.class, callback));
    }

    /**
     * 获取 lastMsgId 之后的新消息，addition 为其中最后一条消息的id
     */
    public static boolean fetchMessages(String token, String lastMsgId, ModelListWithStringCallback<MessageBean> callback) {
        if (!AccountManager2.isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_SUPPORT, HostConfig.chatGetMsgByMidPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("token", token);
        // The last message id handed back in the addition can be passed here on the next call, so
        // only messages after it are fetched.
        request.addParam("msgid", lastMsgId);
        return HttpRequestManager.sendRequest(request, new ModelListResultHandler<MessageBean>(MessageBean.class, callback));
    }

    /**
     * 以选中的问题类型和第一条文字消息开始会话
     */
    public static boolean submitText(String key, String msg, ModelCallback<StartBean> callback) {
        // The session check happens inside startChat.
        return startChat(key, MessageBean.TYPE_TEXT, msg, StartBean.class, callback);
    }

    /**
     * 以选中的问题类型和第一张图片开始会话
     */
    public static boolean submitImage(final String key, String path, final ModelCallback<JsonItem> callback) {
        // Checked before the upload so a signed-out user uploads nothing; startChat checks again
        // when the upload finishes, and if the session has lapsed by then it returns false and the
        // callback is never called.
        if (!AccountManager2.isSessionValid()) return false;
        // True only means the upload was started; the outcome of the chat request arrives only
        // through the callback, and it is parsed as a plain JsonItem rather than a StartBean.
        return null != MomentApi.uploadFile(path, new MomentApi.FileUploadCallback() {
            @Override
            public void onFileUploaded(int code, String url) {
                // On a failing code or a missing url no chat request is made and the callback gets
                // the upload's code with a null item.
                if (ErrorCodes.isSuccessCode(code) && url != null) {
                    // The boolean from startChat is dropped, because nothing inside the upload
                    // callback can return it.
                    startChat(key, MessageBean.TYPE_IMAGE, url, JsonItem.class, callback);
                } else if (callback != null) {
                    callback.onResult(code, null);
                }
            }
        });
    }

    /**
     * 会话中发送文字消息
     */
    public static boolean sendText(String token, String msg, ModelCallback<SendMsgBean> callback) {
        // The session check happens inside sendMessage.
        return sendMessage(token, MessageBean.TYPE_TEXT, msg, SendMsgBean.class, callback);
    }

    /**
     * 会话中发送图片消息
     */
    public static boolean uploadImage(final String token, String path, final ModelCallback<JsonItem> callback) {
        // Same two-step flow as submitImage, with the conversation token in place of the question
        // key.
        if (!AccountManager2.isSessionValid()) return false;
        return null != MomentApi.uploadFile(path, new MomentApi.FileUploadCallback() {
            @Override
            public void onFileUploaded(int code, String url) {
                if (ErrorCodes.isSuccessCode(code) && url != null) {
                    sendMessage(token, MessageBean.TYPE_IMAGE, url, JsonItem.class, callback);
                } else if (callback != null) {
                    // Passes on the upload's error code, so the caller cannot tell an upload
                    // failure from a send failure by the callback alone.
                    callback.onResult(code, null);
                }
            }
        });
    }

    /**
     * 结束会话并提交评价
     */
    public static boolean submitComment(String token, int key, String comment, ModelCallback<EndBean> callback) {
        if (!AccountManager2.isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_SUPPORT, HostConfig.chatEndPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("token", token);
        // key is an int here, unlike the String question key that startChat sends.
        request.addParam("key", key);
        request.addParam("comment", comment);
        return HttpRequestManager.sendRequest(request, new ModelResultHandler<EndBean>(EndBean.class, callback));
    }

    /**
     * clazz picks the type the reply is parsed into: StartBean for a text start, JsonItem for an
     * image start.
     */
    private static <T extends BaseItem> boolean startChat(String key, int type, String content, Class<T> clazz,
            ModelCallback<T> callback) {
        if (!AccountManager2.isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_SUPPORT, HostConfig.chatStartPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("key", key);
        request.addParam("type", type);
        // For TYPE_TEXT content is the message text, for TYPE_IMAGE the url the file server
        // returned.
        request.addParam("content", content);
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("platform", BrandConfig.chatPlatformId);
        return HttpRequestManager.sendRequest(request, new ModelResultHandler<T>(clazz, callback));
    }

    /**
     * Like startChat but keyed by the conversation token instead of the question key, and without
     * language or platform.
     */
    private static <T extends BaseItem> boolean sendMessage(String token, int type, String content, Class<T> clazz,
            ModelCallback<T> callback) {
        if (!AccountManager2.isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_SUPPORT, HostConfig.chatSendMsgPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("token", token);
        request.addParam("type", type);
        request.addParam("content", content);
        return HttpRequestManager.sendRequest(request, new ModelResultHandler<T>(clazz, callback));
    }
}
