/*
 * Stand-in for ShareSDK (cn.sharesdk, a proprietary social sign-in SDK that no registry here
 * serves), with only the members the project calls. No sign-in service is behind it: asking a
 * platform for its user ends in an error callback, and nobody is ever signed in.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> platforms = new HashMap<>();

    private static Context context;

    private ShareSDK() {
    }

    /** Keeps the application context, as the SDK does before its platforms are used. */
    public static synchronized void initSDK(Context appContext) {
        context = appContext;
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
