/*
 * Holds one int flag per home-screen action and binds the public fields to JSON through Nson in
 * both directions. fromJsonObj prints the stack trace and returns false when Nson throws, which
 * makes BaseItem.createFromJson return null.
 */
package com.cydedex.data.custom;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class CustomActionItem extends BaseItem {

    /**
     * CustomItem.isNeeded and getVisibility treat only 1 as on, so the default 0 means off.
     */
    public int activity;
    public int alert;
    public int assistent;
    public int cloud_service;
    public int contacts;
    public int environment;
    public int friend_group;
    public int gallery;
    public int help_feedback;
    public int light;
    public int network;
    public int public_live;
    public int share;
    public int shop;
    public int system_setting;
    public int video;

    @Override
    public boolean fromJsonObj(JSONObject json) {
        boolean ret = true;
        try {
            Nson.fromJson(this, json);
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }
}
