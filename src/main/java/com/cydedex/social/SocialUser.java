/*
 * Holds one social user's platform type, id, name, icon, access token, gender and Google account,
 * filled in during login and converted to and from JSON. toJsonObj writes every field on top of
 * the inherited JSON, and fromJsonObj reads them back. toCacheJsonObj writes only id, name and
 * icon under different snake-case keys. Defaults are empty strings for name, icon and token, null
 * for id and Google account, and GENDER_HARDSAY for gender.
 */
package com.cydedex.social;

import com.cydedex.data.base.BaseItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * describe user info
 */
public class SocialUser extends BaseItem
{
    private static final long serialVersionUID = 1L;

    /** undefined sex */
    public static final int GENDER_HARDSAY = 0;
    /** man */
    public static final int GENDER_MALE = 1;
    /** woman */
    public static final int GENDER_FEMALE = 2;

    private SocialPlatform userType;
    private String userId;
    private String userName = "";
    private String userIcon = "";
    private String accessToken = "";
    private String googleAccount = null;
    private int userGender = GENDER_HARDSAY;

    public SocialUser()
    {}

    public SocialUser(SocialPlatform type)
    {
        userType = type;
    }

    public SocialPlatform getUserType()
    {
        return userType;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String id)
    {
        userId = id;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String name)
    {
        userName = name;
    }

    public int getUserGender()
    {
        return userGender;
    }

    public void setUserGender(int gender)
    {
        userGender = gender;
    }

    public String getUserIcon()
    {
        return userIcon;
    }

    public void setUserIcon(String url)
    {
        userIcon = url;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String token)
    {
        accessToken = token;
    }

    public String getGoogleAccount()
    {
        return googleAccount;
    }

    public void setGoogleAccount(String account)
    {
        googleAccount = account;
    }

    /**
     * Only three fields are written, under keys that differ from toJsonObj; this form has no
     * userType key, so fromJsonObj returns false on it.
     */
    public JSONObject toCacheJsonObj()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("user_name", userName);
            json.put("user_icon", userIcon);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJsonObj().toString();
    }

    @Override
    public JSONObject toJsonObj()
    {
        JSONObject json = super.toJsonObj();
        try {
            json.put("userType", userType.value());
            json.put("userId", userId);
            json.put("userName", userName);
            json.put("userIcon", userIcon);
            json.put("accessToken", accessToken);
            json.put("userGender", userGender);
            // org.json removes a key whose put value is null, so an unset Google account is simply
            // absent; fromJsonObj tolerates that through its has check.
            json.put("googleAccount", googleAccount);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean fromJsonObj(JSONObject json)
    {
        boolean flag = false;
        try {
            // userType, userId and userName are required: a missing or wrongly typed one throws,
            // and the method returns false with any fields assigned before the failure already
            // changed. An unknown userType number becomes null.
            userType = SocialPlatform.valueOf(json.getInt("userType"));
            userId = json.getString("userId");
            userName = json.getString("userName");
            // Optional keys keep the current value when absent; for example, JSON without
            // userGender leaves GENDER_HARDSAY on a new object.
            if (json.has("userIcon")) {
                userIcon = json.getString("userIcon");
            }
            if (json.has("accessToken")) {
                accessToken = json.getString("accessToken");
            }
            if (json.has("userGender")) {
                userGender = json.getInt("userGender");
            }
            if (json.has("googleAccount")) {
                googleAccount = json.getString("googleAccount");
            }
            flag = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public static SocialUser createFromJson(JSONObject json)
    {
        return createFromJson(SocialUser.class, json);
    }
}
