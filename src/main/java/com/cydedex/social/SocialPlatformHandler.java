/*
 * Binds one ShareSDK platform to a SocialPlatform type and, as an Android Handler, moves every
 * platform callback onto the handler's thread. onComplete, onError and onCancel, as well as
 * subclass calls to postResult, pack a token, an action and a data object into one message.
 * handleMessage then unpacks that message into the subclass's handleAction.
 */
package com.cydedex.social;

import android.os.Handler;
import android.os.Message;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.util.HashMap;

/**
 * Social networking platform operation entry point
 */
public abstract class SocialPlatformHandler extends Handler implements PlatformActionListener
{
    final protected SocialPlatform type;
    final protected  Platform platform;

    /**
     * ShareSDK is initialised before getPlatform is called; the implicit no-argument Handler
     * constructor ties the instance to the constructing thread's Looper.
     */
    public SocialPlatformHandler(SocialPlatform type)
    {
        CydedexApp.initShareSdk();
        this.type = type;
        switch (this.type) {
        case FACEBOOK:
            platform = ShareSDK.getPlatform(Facebook.NAME);
            break;
        case GOOGLEPLUS:
            platform = ShareSDK.getPlatform(GooglePlus.NAME);
            break;
        default:
            throw new IllegalArgumentException("SocialPlatform:" + type
                    + " isn't supported.");
        }
    }

    public SocialPlatform getType()
    {
        return type;
    }

    @Override
    public void onComplete(Platform platform, int action,
            HashMap<String, Object> res)
    {
        Logger.debug("action = " + action);
        postResult(OPERATION_COMPLETE, action, res);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t)
    {
        Logger.debug("action = " + action);
        postResult(OPERATION_ERROR, action, t);
    }

    @Override
    public void onCancel(Platform platform, int action)
    {
        Logger.debug("action = " + action);
        postResult(OPERATION_CANCEL, action, null);
    }

    protected void postResult(int token, int action, Object data)
    {
        // The token goes in arg1, the action in arg2 and the data in obj; handleMessage reads them
        // back from the same slots.
        Message msg = this.obtainMessage(OPERATION_MESSAGE);
        msg.arg1 = token;
        msg.arg2 = action;
        msg.obj = data;
        this.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Messages with any other what value are ignored.
        if (msg.what == OPERATION_MESSAGE) {
            handleAction(msg.arg1, msg.arg2, msg.obj);
        }
    }

    abstract protected void handleAction(int token, int action, Object data);

    static final protected int OPERATION_COMPLETE = 0;
    static final protected int OPERATION_ERROR = 1;
    static final protected int OPERATION_CANCEL = 2;

    static final private int OPERATION_MESSAGE = 255;
}
