/*
 * Stand-in for ShareSDK (cn.sharesdk, a proprietary social sign-in SDK that no registry here
 * serves), with only the members the project calls. No sign-in service is behind it: asking a
 * platform for its user ends in an error callback, and nobody is ever signed in.
 */
package cn.sharesdk.facebook;

public class Facebook {

    public static final String NAME = "Facebook";

    private Facebook() {
    }
}
