/*
 * Stand-in for ShareSDK (cn.sharesdk, a proprietary social sign-in SDK that no registry here
 * serves), with only the members the project calls. No sign-in service is behind it: asking a
 * platform for its user ends in an error callback, and nobody is ever signed in.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * True turns single sign-on through the platform's own app off.
     */
    public void SSOSetting(boolean disable) {
        ssoDisabled = disable;
    }

    public PlatformDb getDb() {
        return db;
    }

    /**
     * Reports on the main thread, as an error of ACTION_USER_INFOR, that no sign-in service is
     * available.
     */
    public void showUser(String account) {
        final PlatformActionListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onError(Platform.this, ACTION_USER_INFOR,
                            new IllegalStateException("No " + name + " sign-in service available"));
                }
            }
        });
    }
}
