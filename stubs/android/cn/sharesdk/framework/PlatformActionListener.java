/*
 * Stand-in for ShareSDK (cn.sharesdk, a proprietary social sign-in SDK that no registry here
 * serves), with only the members the project calls. No sign-in service is behind it: asking a
 * platform for its user ends in an error callback, and nobody is ever signed in.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
