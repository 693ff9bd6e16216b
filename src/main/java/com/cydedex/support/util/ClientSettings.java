package com.cydedex.support.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings handed to the native client core when it is initialized.
 */
public class ClientSettings {

    /**
     * A JSON string: the client type also sent on the server connection, the app version, the
     * UI language type and the log directory. A directory not yet created is left out.
     */
    public static String getSettings() {
        JSONObject settings = new JSONObject();
        try {
            settings.put("client_type", 3);
            settings.put("version_name", ResourceHelper.getPackageInfo().versionName);
            settings.put("language", TextUtil.getLanguageType());
            settings.put("log_path", FileCacheHelper.getDirPath("/funlux/log/"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings.toString();
    }
}
