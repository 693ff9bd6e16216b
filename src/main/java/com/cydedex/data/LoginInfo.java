/*
 * Holds the login response for one account: its connection details, server flags, home-page popups
 * and banners, unread-message count and a nested LoginUser with the profile. fromJsonObj fills the
 * fields in place from the server JSON; the user profile is parsed last, and its result is what
 * the method returns. toJsonObj writes back a smaller set of keys, which fromString and
 * createFromString can read again. HostConfig is shared static state: parsing a "host_list"
 * updates it, and serialization reads it back. mergeUserInfo patches the profile later from a
 * partial LoginUser.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.BaseItem;
import com.cydedex.result.HostConfig;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登陆实体
 */
public class LoginInfo extends BaseItem {
    private static final long serialVersionUID = 1L;
    /**
     * The popup holders, the user and the message count are final and created up front; parsing
     * fills them in place and never replaces them.
     */
    public final MainPopup                              mainPopup                         = new MainPopup();
    public final PromotionPage                          promotionPage                     = new PromotionPage();
    public final MainBotad mMainBotad                                                     = new MainBotad();
    public final LoginUser user                                                           = new LoginUser();
    public final MsgList   unReadMsg                                                      = new MsgList();
    /**
     * fromJsonObj appends each parsed "main_top_banner" entry to this list.
     */
    public List<Banner>    mBannerList                                                    = new ArrayList<>();
    /**
     * Read from the root "addition" key; toJsonObj does not write it back, so it is not kept by a
     * toString round trip.
     */
    public String                                       mTokenID;
    public boolean                                      mIsTokenValid;
    public       String                                 mImageHost;
    public       String                                 mServerAddress;
    /**
     * Stays "0" until a "host_list" entry or an explicit "userconn_port" sets it; it is kept as a
     * string, not a number.
     */
    public       String                                 mServerPort                       = "0";
    /**
     * Set from the root "force_upgrade" int: 1 gives true, and any other value gives false.
     */
    public       boolean                                forceUpgrade                      = false;
    public       long                                   urgent_time                       = 0;
    public       String                                 srv_maint                         = "";
    public       String                                 mTimeZoneVersion;
    public       int                                    sceneMode;
    public       String                                 sceneModeName;
    public       int                                    mode_schedule;
    public       long                                   propaganda_ver                    = 0;               // 宣传图版本
    public       String cloud_tag_batch                                                   = "";              // 标签版本号
    /**
     * Fixed at construction. When it is non-null, it supplies user.socialType and is serialized
     * under "social_info".
     */
    public final SocialUser mSocialInfo;

    public LoginInfo() {
        // No social user, so user.socialType keeps whatever default LoginUser has.
        this(null);
    }

    public LoginInfo(SocialUser socialUser) {
        mSocialInfo = socialUser;
        if (null != mSocialInfo) {
            // Copies the platform into the profile so the isXxxUser checks work before any JSON is
            // parsed.
            user.socialType = mSocialInfo.getUserType();
        }
    }

    /**
     * 是否为本平台帐号登录，用户进入
     */
    public boolean isCydedexUser() {
        // Each of these checks compares user.socialType against one SocialPlatform constant, so at
        // most one of them is true.
        return user.socialType == SocialPlatform.MESAHRE;
    }

    /**
     * 是否为facebook登录，用户进入
     */
    public boolean isFacebookUser() {
        return user.socialType == SocialPlatform.FACEBOOK;
    }

    /**
     * 是否为google登录，用户进入
     */
    public boolean isGoogleUser() {
        return user.socialType == SocialPlatform.GOOGLEPLUS;
    }

    /**
     * 显示名称：昵称，其次帐号名称，最后帐号ID
     */
    public String showName() {
        // Picks the first non-empty value. For example, nickname "" and username "bob" give "bob";
        // if both are empty, the id is returned as is, even when it is null.
        return !TextUtils.isEmpty(user.nickname) ? user.nickname : !TextUtils.isEmpty(user.username) ? user.username : user.id;
    }

    /**
     * 获取帐号ID
     */
    public String userId() {
        return user.id;
    }

    /**
     * 获取帐号邮箱
     */
    public String email() {
        return user.email;
    }

    public String contactEmail() {
        return user.contact_email;
    }

    public int contactStatus(){
        return user.status;
    }

    /**
     * 获取帐号名称
     */
    public String userName() {
        return user.username;
    }

    /**
     * 获取帐号密码
     */
    public String password() {
        return user.password;
    }

    /**
     * 获取用户昵称
     */
    public String nickName() {
        return user.nickname;
    }

    /**
     * 获取用户关于
     */
    public String about() {
        return user.about;
    }

    /**
     * 获取用户性别
     */
    public int gender() {
        return user.gender;
    }

    /**
     * 获取头像ID
     */
    public String photoId() {
        return user.photoid;
    }

    /**
     * 获取头像URL
     */
    public String photoUrl() {
        return user.photo_url;
    }

    /**
     * 获取用户手机号
     */
    public String phoneNumber() {
        return user.phone_number;
    }

    /**
     * 获取用户手机号国家码
     */
    public String phoneRegion() {
        return user.phone_region;
    }

    /**
     * 用户类型
     */
    public SocialPlatform socialType() {
        return user.socialType;
    }

    /**
     * 按等级(1-3)获取位置，其它等级返回null
     */
    public String getLocation(int level) {
        // Level 2 returns location_level2. Level 0, 4 or any other value returns null.
        final String location;
        switch (level) {
            case 1:
                location = user.location_level1;
                break;
            case 2:
                location = user.location_level2;
                break;
            case 3:
                location = user.location_level3;
                break;
            default:
                location = null;
                break;
        }
        return location;
    }

    /**
     * 得到bannr列表
     */
    public List<Banner> getmBannerList() {
        // Returns the live list, not a copy, so changes made by callers are seen here.
        return mBannerList;
    }

    /**
     * 格式完整电话号码
     */
    public String formatPhoneNum() {
        // Region "44" and number "7700900" give "44-7700900". Both fields default to "", so they
        // are rarely null; two empty strings give "-".
        if (null != user.phone_region && null != user.phone_number) {
            return String.format("%s-%s", user.phone_region, user.phone_number);
        } else {
            return null;
        }
    }

    public String getCloud_tag_batch() {
        return cloud_tag_batch;
    }

    @Override
    public String toString() {
        // Produces the same JSON as toJsonObj, which fromString or createFromString can parse
        // again.
        return toJsonObj().toString();
    }

    public boolean fromString(final String loginfo) {
        boolean success = false;
        try {
            // Malformed text is logged and gives false. Any failure inside fromJsonObj also gives
            // false.
            JSONObject rootObject = new JSONObject(loginfo);
            success = fromJsonObj(rootObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public JSONObject toJsonObj() {
        // The keys written here are a subset of what fromJsonObj reads. The token, the token flag,
        // the scene config, the popups, the banners and the message count are not written.
        JSONObject data = super.toJsonObj();
        try {
            data.put("img_address", mImageHost);
            data.put("userconn_address", mServerAddress);
            data.put("userconn_port", mServerPort);
            data.put("timezone_version", mTimeZoneVersion);
            // Only the profile goes under "data". There is no "config" object, so sceneMode is not
            // restored from this output.
            data.put("data", user.toJsonObj());
            if (null != mSocialInfo) {
                data.put("social_info", mSocialInfo.toJsonObj());
            }
            // HostConfig is static, so this writes the current global host list, not a value
            // stored in this object.
            data.put("host_list", HostConfig.toJson());
            data.put("propaganda_ver", propaganda_ver);
            data.put("cloud_tag_batch", cloud_tag_batch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public boolean fromJsonObj(JSONObject rootObject) {
        boolean success = false;
        try {
            if (rootObject.has("addition")) {
                mTokenID = rootObject.getString("addition");
            }
            if (rootObject.has("img_address")) {
                mImageHost = rootObject.getString("img_address");
            }
            if (rootObject.has("timezone_version")) {
                mTimeZoneVersion = rootObject.getString("timezone_version");
            }
            if (rootObject.has("is_token_valid")) {
                mIsTokenValid = rootObject.getBoolean("is_token_valid");
            }
            // "data" is required: when it is missing, getJSONObject throws and the method returns
            // false, although the root fields read above are already set.
            JSONObject data = rootObject.getJSONObject("data");
            if (data.has("config")) {
                JSONObject config = data.getJSONObject("config");
                if (config.has("mode")) {
                    sceneMode = config.getInt("mode");
                }
                if (config.has("mode_name")) {
                    sceneModeName = config.getString("mode_name");
                }
                if (config.has("mode_schedule")) {
                    mode_schedule = config.getInt("mode_schedule");
                }
            }
            if (data.has("urgent_time")) {
                urgent_time = data.getLong("urgent_time");
            }
            if (rootObject.has("force_upgrade")) {
                forceUpgrade = rootObject.getInt("force_upgrade") == 1;
            }
            if (rootObject.has("srv_maint")) {
                srv_maint = rootObject.getString("srv_maint");
            }
            // The host list updates the global HostConfig. The first user-connection entry is then
            // split on ':', so "host:8000" gives address "host" and port "8000".
            if(rootObject.has("host_list")){
                HostConfig.parseHostList(rootObject.getJSONObject("host_list"));
                String[] ccs = HostConfig.hostLists.get(HostConfig.HostType.HOST_TYPE_USER_CONNECTION).get(0).split(":");
                mServerAddress = ccs[0];
                mServerPort = ccs[1];
            }
            // Read after the host list, so explicit "userconn_address" and "userconn_port" keys
            // override the values taken from it.
            if (rootObject.has("userconn_address")) {
                mServerAddress = rootObject.getString("userconn_address");
            }
            if (rootObject.has("userconn_port")) {
                mServerPort = rootObject.getString("userconn_port");
            }
            if (rootObject.has("propaganda_ver")) {
                propaganda_ver = rootObject.getLong("propaganda_ver");
            }
            if (rootObject.has("cloud_tag_batch")) {
                cloud_tag_batch = rootObject.getString("cloud_tag_batch");
            }
            // Each popup section is optional. A present one fills the matching final holder; the
            // holders' own return values are ignored.
            if (rootObject.has("popup_list")) {
                JSONObject jsonPopup = rootObject.getJSONObject("popup_list");
                if (jsonPopup != null && jsonPopup.has("main_popup")) {
                    JSONObject main_popup = jsonPopup.getJSONObject("main_popup");
                    mainPopup.fromJsonObj(main_popup);
                }
                if (jsonPopup != null && jsonPopup.has("promotion_page")) {
                    JSONObject promotion_page = jsonPopup.getJSONObject("promotion_page");
                    promotionPage.fromJsonObj(promotion_page);
                }
                if (jsonPopup != null && jsonPopup.has("main_botad")){
                    JSONObject main_botad = jsonPopup.getJSONObject("main_botad");
                    mMainBotad.fromJsonObj(main_botad);
                }
                if (jsonPopup != null && jsonPopup.has("main_top_banner")){
                    JSONArray jsonBanners = jsonPopup.getJSONArray("main_top_banner");
                    Logger.log("-----jsonBanners size:--"+jsonBanners.length());
                    // Each array element becomes a new Banner appended to mBannerList.
                    for (int i=0;i<jsonBanners.length();i++){
                        Banner banner = new Banner();
                        JSONObject jsonObject = jsonBanners.getJSONObject(i);
                        banner.fromJsonObj(jsonObject);
                        mBannerList.add(banner);
                    }
                }
            }
            if (rootObject.has("message_list")) {
                JSONObject jsonMsgList = rootObject.getJSONObject("message_list");
                // The unread count is parsed only when "message_list" is present. Otherwise it
                // keeps its previous value.
                if (jsonMsgList != null) {
                    unReadMsg.fromJsonObj(jsonMsgList);
                }
            }

            // The result of the whole method depends on this profile parse. The popups and server
            // fields above do not affect it.
            success = userFromJsonObj(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public boolean userFromJsonObj(JSONObject data) {
        // Delegates to LoginUser.fromJsonObj: the base UserInfo fields are read first, then the
        // password, phone and encryption keys.
        return user.fromJsonObj(data);
    }

    public void mergeUserInfo(LoginUser userInfo) {
        // A null argument changes nothing. Otherwise each field is copied only when it carries a
        // value, so a partial update keeps the other fields. The password and socialType are never
        // merged.
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.id)) {
                user.id = userInfo.id;
            }
            if (!TextUtils.isEmpty(userInfo.email)) {
                user.email = userInfo.email;
            }
            if (!TextUtils.isEmpty(userInfo.username)) {
                user.username = userInfo.username;
            }
            if (!TextUtils.isEmpty(userInfo.nickname)) {
                user.nickname = userInfo.nickname;
            }
            if (!TextUtils.isEmpty(userInfo.photoid)) {
                user.photoid = userInfo.photoid;
            }
            // Negative int values mean "not set" here. For example, gender -1 keeps the current
            // gender, while gender 0 overwrites it.
            if (userInfo.showdevice >= 0) {
                user.showdevice = userInfo.showdevice;
            }
            if (userInfo.gender >= 0) {
                user.gender = userInfo.gender;
            }
            if (!TextUtils.isEmpty(userInfo.location_level1)) {
                user.location_level1 = userInfo.location_level1;
            }
            if (!TextUtils.isEmpty(userInfo.location_level2)) {
                user.location_level2 = userInfo.location_level2;
            }
            if (!TextUtils.isEmpty(userInfo.location_level3)) {
                user.location_level3 = userInfo.location_level3;
            }
            if (!TextUtils.isEmpty(userInfo.about)) {
                user.about = userInfo.about;
            }
            if (!TextUtils.isEmpty(userInfo.phone_number)) {
                user.phone_number = userInfo.phone_number;
            }
            if (!TextUtils.isEmpty(userInfo.phone_region)) {
                user.phone_region = userInfo.phone_region;
            }
            if (!TextUtils.isEmpty(userInfo.contact_email)) {
                user.contact_email = userInfo.contact_email;
            }
            if (userInfo.status >= 0) {
                user.status = userInfo.status;
            }
        }
    }

    /**
     * 字符串生成对象<LoginInfo>对象
     */
    public static LoginInfo createFromString(String logininfo) {
        // Returns null when the text is not valid JSON.
        LoginInfo info = null;
        try {
            JSONObject object = new JSONObject(logininfo);
            // With "social_info", the SocialUser is rebuilt first so that the constructor can set
            // socialType before parsing. The boolean result of fromJsonObj is ignored here.
            if (object.has("social_info")) {
                SocialUser socialUser = SocialUser.createFromJson(object.getJSONObject("social_info"));
                info = new LoginInfo(socialUser);
                info.fromJsonObj(object);
            } else {
                // Without social info, the generic BaseItem factory builds the object, and
                // mSocialInfo stays null.
                info = LoginInfo.createFromJson(LoginInfo.class, object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 用户信息
     */
    public static class LoginUser extends UserInfo {
        private static final long serialVersionUID = 1L;
        /**
         * Unlike the phone fields, it has no "" default and is not normalized from "null".
         */
        public String password;                     // 密码
        public String phone_number = "";            // 手机号码
        public String phone_region = "";            // 电话号码区域码
        /* 通讯加密 */
        public String    encrypt_key_id;           // 通讯加密密钥id
        public String                                   encrypt_key;              // 通讯加密密钥

        @Override
        public JSONObject toJsonObj() {
            // Extends the base UserInfo JSON with this class's extra keys through expandToJson.
            JSONObject data = super.toJsonObj();
            return expandToJson(data);
        }

        @Override
        public boolean fromJsonObj(JSONObject json) {
            boolean success = super.fromJsonObj(json);
            // The extra keys are read only when the base fields parsed, so a base failure leaves
            // them unchanged.
            if (success) {
                success = expandFromJson(json);
            }
            return success;
        }

        public JSONObject expandToJson(JSONObject data) {
            JSONObject json = data;
            try {
                // The password and phone fields are always put. With org.json, putting a null
                // value removes the key, so a null password produces no "password" key.
                json.put("password", password);
                json.put("phone_number", phone_number);
                json.put("phone_region", phone_region);
                // The encryption key id and key are written only when non-empty. An empty or null
                // key is left out.
                if (!TextUtils.isEmpty(encrypt_key_id)) {
                    json.put("encrypt_key_id", encrypt_key_id);
                }
                if (!TextUtils.isEmpty(encrypt_key)) {
                    json.put("encrypt_key", encrypt_key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public boolean expandFromJson(JSONObject json) {
            boolean success = false;
            try {
                // password is optional like the other keys here. A missing key, as written for a
                // user without a password, keeps the current value.
                if (json.has("password")) {
                    password = json.getString("password");
                }
                if (json.has("phone_number")) {
                    phone_number = json.getString("phone_number");
                    // A literal "null" string in any letter case becomes "". The same rule is
                    // applied to the region and both encryption fields.
                    if (phone_number.equalsIgnoreCase("null")) {
                        phone_number = "";
                    }
                }
                if (json.has("phone_region")) {
                    phone_region = json.getString("phone_region");
                    if (phone_region.equalsIgnoreCase("null")) {
                        phone_region = "";
                    }
                }
                if (json.has("encrypt_key_id")) {
                    encrypt_key_id = json.getString("encrypt_key_id");
                    if (encrypt_key_id.equalsIgnoreCase("null")) {
                        encrypt_key_id = "";
                    }
                }
                if (json.has("encrypt_key")) {
                    encrypt_key = json.getString("encrypt_key");
                    if (encrypt_key.equalsIgnoreCase("null")) {
                        encrypt_key = "";
                    }
                }
                // Missing keys do not fail the parse. Only a JSONException, for example a value
                // that cannot be read as a string, returns false.
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }

        /**
         * JSONObject 生成对象
         */
        public static LoginUser createFromJson(JSONObject json) {
            // Uses the generic BaseItem factory, bound to LoginUser.
            return createFromJson(LoginUser.class, json);
        }
    }

    /**
     * 未读消息
     */
    public static class MsgList extends BaseItem {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps its previous value when "messages" is absent. The method then still returns true.
         */
        public int messages;                // 未读消息条数

        @Override
        public boolean fromJsonObj(JSONObject data) {
            boolean success = false;
            try {
                if (data.has("messages")) {
                    messages = data.getInt("messages");
                }
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }
    }
    /**
     * 主页弹出资源
     */
    public static class MainPopup extends BaseItem {
        private static final long serialVersionUID = 1L;
        /**
         * The same four keys are used by PromotionPage and MainBotad. Absent keys keep the current
         * values, and version starts at 0.
         */
        public String url;              // 图片链接地址
        public String link;
        public int time;                // 显示时长
        public int version = 0;         // 配置文件版本号

        @Override
        public JSONObject toJsonObj() {
            JSONObject data = super.toJsonObj();
            try {
                data.put("url", url);
                data.put("link", link);
                data.put("time", time);
                data.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public boolean fromJsonObj(JSONObject data) {
            boolean success = false;
            try {
                if (data.has("url")) {
                    url = data.getString("url");
                }
                if (data.has("link")) {
                    link = data.getString("link");
                }
                if (data.has("time")) {
                    time = data.getInt("time");
                }
                if (data.has("version")) {
                    version = data.getInt("version");
                }
                success = true;
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * 分享宣传图
     */
    public static class PromotionPage extends BaseItem {
        /**
         * Same layout and parsing rules as MainPopup, stored separately under "promotion_page".
         */
        private static final long serialVersionUID = 1L;
        public String url;              // 图片链接地址
        public String link;
        public int time;                // 显示时长
        public int version = 0;         // 配置文件版本号

        @Override
        public JSONObject toJsonObj() {
            JSONObject data = super.toJsonObj();
            try {
                data.put("url", url);
                data.put("link", link);
                data.put("time", time);
                data.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public boolean fromJsonObj(JSONObject data) {
            boolean success = false;
            try {
                if (data.has("url")) {
                    url = data.getString("url");
                }
                if (data.has("link")) {
                    link = data.getString("link");
                }
                if (data.has("time")) {
                    time = data.getInt("time");
                }
                if (data.has("version")) {
                    version = data.getInt("version");
                }
                success = true;
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * 主页底部广告
     */
    public static class MainBotad extends BaseItem {
        /**
         * Same layout and parsing rules as MainPopup, stored separately under "main_botad".
         */
        private static final long serialVersionUID = 1L;
        public String url;              // 图片链接地址
        public String link;
        public int time;                // 显示时长
        public int version = 0;         // 配置文件版本号

        @Override
        public JSONObject toJsonObj() {
            JSONObject data = super.toJsonObj();
            try {
                data.put("url", url);
                data.put("link", link);
                data.put("time", time);
                data.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public boolean fromJsonObj(JSONObject data) {
            boolean success = false;
            try {
                if (data.has("url")) {
                    url = data.getString("url");
                }
                if (data.has("link")) {
                    link = data.getString("link");
                }
                if (data.has("time")) {
                    time = data.getInt("time");
                }
                if (data.has("version")) {
                    version = data.getInt("version");
                }
                success = true;
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    public static class Banner extends BaseItem {
        private static final long serialVersionUID = 1L;
        /**
         * "aaaa" remains the id of any banner whose JSON has no "id" key.
         */
        public String id = "aaaa";              // id
        public String url;              // 图片链接地址
        public String link;
        public int version = 0;         // 配置文件版本号
        public int redirect;
        public String title;

        @Override
        public JSONObject toJsonObj() {
            JSONObject data = super.toJsonObj();
            try {
                data.put("id", id);
                data.put("url", url);
                data.put("link", link);
                data.put("redirect", redirect);
                data.put("version", version);
                data.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public boolean fromJsonObj(JSONObject data) {
            // Every key is optional. Present keys overwrite the defaults, and a value of the wrong
            // type makes the method return false.
            boolean success = false;
            try {
                if (data.has("id")) {
                    id = data.getString("id");
                }
                if (data.has("url")) {
                    url = data.getString("url");
                }
                if (data.has("link")) {
                    link = data.getString("link");
                }
                if (data.has("redirect")) {
                    redirect = data.getInt("redirect");
                }
                if (data.has("version")) {
                    version = data.getInt("version");
                }
                if (data.has("title")) {
                    title = data.getString("title");
                }
                success = true;
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }
    }
}
