/*
 * Stand-in for ShareSDK (cn.sharesdk, a proprietary social sign-in SDK that no registry here
 * serves), with only the members the project calls. No sign-in service is behind it: asking a
 * platform for its user ends in an error callback, and nobody is ever signed in.
 */
package cn.sharesdk.framework;

/**
 * The signed-in user's record; empty, since nobody signs in.
 */
public class PlatformDb {

    public String getToken() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }

    public String getUserGender() {
        return null;
    }
}
