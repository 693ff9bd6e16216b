/*
 * Holds the app's server base addresses and API path strings as mutable static fields, and builds
 * request bases and web page addresses from them. A server-list JSON object goes through
 * parseHostList, which shuffles each list with parseStringArray and shuffledIndices and stores it
 * in hostLists. applyHosts then copies each list's first entry into the matching host field.
 * getHost turns a HostType into a base address, adding the cached url prefix for most types, and
 * rotateHost moves one type to the next entry of its list through nextHostAddress. toJson writes
 * hostLists back under the same keys parseHostList reads, and the page builders join webHost,
 * customCloudHost or fixed addresses with page paths and the current token id, choosing by brand.
 */
package com.cydedex.result;

import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static and shared by the whole process. getHost and the page builders read
 * the host fields at each call, so a change made by parseHostList or rotateHost shows up in the
 * next address built, while webHost and customCloudHost are set once when the class loads.
 */
public class HostConfig {

    /**
     * Default base addresses, which getHost uses until parseHostList has run. applyHosts and
     * rotateHost overwrite them in place, and nothing in this class restores these starting values
     * afterwards.
     */
    public static String accessHost = "https://11-appaccess.cloudhost.example";
    public static String alertHost = "https://11-alertsmng.cloudhost.example";
    public static String userMgrHost = "https://11-usrs.cloudhost.example";
    public static String fileServerHost = "https://11-alertsfile.cloudhost.example";
    public static String deviceAddHost = "https://11-tasksadddev.cloudhost.example";
    public static String devMgrHost = "https://1z3-devmng2.cloudhost.example";
    public static String momentsHost = "https://11-APPsShare.cloudhost.example";
    /**
     * Unlike the other hosts this one is an address and port with no scheme, and getHost returns
     * it without the url prefix. applyHosts also treats it apart: it takes the second list entry
     * when the first equals the current value.
     */
    public static String userConnHost = "203.0.113.10:6202";
    public static String upgradeHost = "https://1Z1-DevUpgrade.cloudhost.example";
    /**
     * getHost returns this one without the url prefix, and buildIconUrl builds icon addresses
     * straight from it, so when the inner_resource list replaces it the icon addresses follow.
     */
    public static String skuHost = "http://10.80.6.30:88/v1/swift";
    public static String supportHost = "https://11-appssupport.cloudhost.example";
    public static String discoveryHost = "https://11-appsdiscover.cloudhost.example";
    public static String aiHost = "https://13-face.cloudhost.example";
    public static String cloudDiskHost = "https://diskservice.cloudhost.example";

    /**
     * Built once at class load from the key_web_host meta-data and the url prefix. applyHosts and
     * rotateHost never change it, so the server lists do not move the web pages built from it.
     */
    public static String webHost = CydedexApp.getMetaDataString("key_web_host") + getUrlPrefix();

    /**
     * Read once from meta-data at class load, and neither applyHosts nor rotateHost touches it.
     * getCloudIndexUrl uses it for every brand, while getCloudDetailUrl and getTrialUrl use it
     * only for the custom cloud brand.
     */
    public static String customCloudHost = CydedexApp.getMetaDataString("key_custom_cloud_host");

    public static String altWebHost = "https://11-web.cloudhost.example/home";

    // 设备重置
    public static String devResetPath = "/device/device_reset";

    /**
     * Static initializers run top to bottom, so webHost's call to getUrlPrefix fills this field
     * before this line runs and resets it to empty. The next getUrlPrefix call therefore reads the
     * meta-data again and caches it from then on.
     */
    private static String urlPrefixCache = "";

    /**
     * 获取url路径前缀，追加在服务器地址之后。
     */
    private static String getUrlPrefix() {
        // Tests the cache rather than the meta-data. The stored value always starts with a slash,
        // so once set it is never empty and the meta-data is not read again.
        if (TextUtils.isEmpty(urlPrefixCache)) {
            urlPrefixCache = "/" + CydedexApp.getMetaDataString("key_url_pre");
        }

        return urlPrefixCache;
    }

    // 文件服务器
    public static String fileGetPath = "/fileserver/get_file";
    public static String fileDownloadPath = "/fileserver/download_file";
    public static String fileUploadPath = "/fileserver/app_upload_file";

    /**
     * Path fields are plain mutable strings, and several hold the same text under different names,
     * for example userForgetPwdPath and userForgetPwdLegacyPath. Each one is its own field, so
     * reassigning one leaves the others as they were.
     */
    public static String userAddPath = "/user/add";
    public static String userSendVerificationPath = "/user/send_verification";
    public static String userModifyEmailPath = "/user/modify_email";
    public static String userVerifyEmailPath = "/user/verify_email";
    public static String userIsValidVerificationPath = "/user/is_valid_verification";
    public static String userAddByPhonePath = "/user/addbyphone";
    public static String userIsRegisteredPath = "/user/is_registered";
    public static String userRegisterPath = "/user/register";
    public static String userRegisterV2Path = "/user/register_v2";
    public static String userResendVerificationPath = "/user/send_verification";
    public static String userResetPwdByPhonePath = "/user/resetpwdbyphone";
    public static String userResetPwdV2Path = "/user/resetpwd_v2";
    public static String userForgetPwdPath = "/user/forget_pwd";
    public static String userResetPwdPath = "/user/reset_pwd";

    /**
     * Same text as userForgetPwdPath and userResetPwdPath above. Nothing links the two pairs, so
     * editing one pair leaves the other unchanged.
     */
    public static String userForgetPwdLegacyPath = "/user/forget_pwd";
    public static String userResetPwdLegacyPath = "/user/reset_pwd";
    public static String userModifyPwdPath = "/user/modify_pwd";
    public static String userModifyAccountPath = "/user/modify_account";

    public static String userConfigSetPath = "/user/user_config_set";
    public static String userConfigGetPath = "/user/user_config_get";
    public static String userModeScheduleAddPath = "/user/user_mode_schedule_add";
    public static String userModeScheduleSetPath = "/user/user_mode_schedule_set";
    public static String userModeScheduleGetPath = "/user/user_mode_schedule_get";
    public static String userModeScheduleDelPath = "/user/user_mode_schedule_del";
    public static String userModeAddPath = "/user/user_mode_add";
    public static String userModeSetPath = "/user/user_mode_set";
    public static String userModeGetPath = "/user/user_mode_get";
    public static String userModeDelPath = "/user/user_mode_del";
    public static String deletePushMessagePath = "/user/delete_pushmessage";

    public static String devUserModifyPath = "/device/usrmodify";
    public static String groupModifyPath = "/device/groupmodify";
    public static String smartLinkPath = "/device/smartlink";
    public static String recordListPath = "/device/recordlist";

    /** 检测设备绑定信息 */
    public static String checkBindPath = "/device/checkbind";

    public static String schedulesGetPath = "/device/schedules_get";
    public static String schedulesGetV2Path = "/device/schedules_get_v2";
    public static String schedulesSetV2Path = "/device/schedules_set_v2";


    public static String thermostatUsagePath = "/device/thermostat_usage";

    public static String schedulesSetPath = "/device/schedules_set";
    public static String deviceModeSetPath = "/device/device_mode_set";
    public static String deviceModeSet2Path = "/device/device_mode_set_2";
    public static String deviceModeGetPath = "/device/device_mode_get";
    public static String deviceModeResetPath = "/device/device_mode_reset";

    public static String usrLoginPath = "/user/usrlogin";
    public static String phoneLoginPath = "/user/phonelogin";
    public static String otherLoginPath = "/user/otherlogin";
    public static String logoutPath = "/user/logout";

    public static String urgentFlagClearPath = "/user/urgent_flag_clear";

    public static String devListPath = "/device/devlist";
    public static String devGetPath = "/device/devget";
    public static String imgRefreshPath = "/device/img_refresh";
    public static String deviceTokenPath = "/cache/devicetoken";
    public static String unbindTokenPath = "/cache/unbindtoken";
    public static String appCheckPath = "/app/check";
    public static String makeClipPath = "/video_base/make_clip";
    public static String clipResourcesPath = "/video_base/clip_resources";
    public static String clipListPath = "/video_base/get_clip_list";
    public static String clipStoragePath = "/video_base/get_clip_storage";
    public static String clipPicturePath = "/video_base/get_clip_picture";
    public static String deleteClipPath = "/video_base/delete_clip";
    public static String downloadClipPath = "/video_base/download_clip";
    public static String modifyClipNamePath = "/video_base/modify_clip_name";
    public static String upgradeInfoPath = "/app/upgrade_info";
    public static String appReportPath = "/app/report";
    public static String appOpReportPath = "/app/op_report";
    public static String devsAddPath = "/device/devsadd";
    public static String devsDelPath = "/device/devsdel";
    public static String groupAddPath = "/device/groupadd";
    public static String groupDelPath = "/device/groupdel";
    public static String bindPath = "/device/bind";
    public static String getAddingDevsPath = "/device/get_adding_devs";
    public static String deviceApModePath = "/device/device_apmode";
    public static String addingPassiveDevModePath = "/device/adding_passive_dev_mode";
    public static String getAddingPassiveDevsPath = "/device/get_adding_passive_devs";
    public static String getConnectedDevPath = "/device/get_connected_dev";
    public static String devAddModePath = "/device/devadd_mode";
    public static String msgDeletePath = "/message/msgdelete";
    public static String msgSearchPath = "/message/msgsearch";
    public static String msgUpdatePath = "/message/msgupdate";
    public static String timezoneListPath = "/common/timezonelist";
    public static String getTimezonePath = "/common/gettimezone";
    public static String globalConfigPath = "/common/globalconfig";
    public static String devModifyPath = "/device/devmodify";
    public static String setMutePath = "/device/set_mute";
    public static String reListPath = "/device/relist";
    public static String reSetPath = "/device/relset";
    public static String reDelPath = "/device/reldel";
    public static String presetGetTriggersPath = "/device/preset_gettriggers";
    public static String presetGetPath = "/device/preset_get";
    public static String presetModifyPath = "/device/preset_modify";
    public static String presetDelPath = "/device/preset_del";
    public static String setDoorLightSwitchPath = "/device/set_door_light_switch";
    public static String imageListPath = "/common/image_list";
    public static String deviceModeBuzzerPath = "/device/device_mode_buzzer";
    public static String slAlarmerSetPath = "/device/SL_alarmer_set";
    public static String slAlarmerGetPath = "/device/SL_alarmer_get";
    public static String temperatureHumidityListPath = "/device/temperature_humidity_list";
    public static String setChimePath = "/device/set_chime";
    public static String setChimeScheduleSwitchPath = "/device/set_chime_schedule_switch";
    public static String mediaFileAddPath = "/device/mediafile_add";
    public static String mediaFileDelPath = "/device/mediafile_del";
    public static String mediaFileSetPath = "/device/mediafile_set";
    public static String mediaFileGetPath = "/device/mediafile_get";
    public static String devUpdatePath = "/device/devupdate";
    public static String storageListPath = "/device/storagelist";
    public static String storageListV2Path = "/device/storagelist_v2";
    public static String storagePlanPath = "/device/storageplan";
    public static String devTriggerGetPath = "/device/dev_trigger_get";
    public static String devTriggerSetPath = "/device/dev_trigger_set";
    public static String recordDatePath = "/device/recorddate";
    public static String groupAddV2Path = "/device/group_add";
    public static String groupModifyV2Path = "/device/group_modify";
    public static String groupDeleteV2Path = "/device/group_delete";

    public static String waterHoleSetPath = "/device/water_hole_set";
    public static String waterHoleGetPath = "/device/water_hole_get";
    public static String waterHistoryPath = "/device/water_history";
    public static String waterHistoryDelPath = "/device/water_history_del";
    public static String waterScheduleGetPath = "/device/water_schedule_get";
    public static String waterScheduleSetPath = "/device/water_schedule_set";
    public static String thmstatInfoPath = "/device/thmstat_info";
    public static String thmstatScheduleSetPath = "/device/thmstat_schedule_set";
    public static String roomConfSetPath = "/device/room_conf_set";

    /**
     * These repeat the values of schedulesSetV2Path and schedulesGetV2Path. They are separate
     * fields, so a change to either name does not reach the other.
     */
    public static String schedulesSetV2AltPath = "/device/schedules_set_v2";
    public static String schedulesGetV2AltPath = "/device/schedules_get_v2";
    public static String lockFingerListPath = "/device/lock_finger_list";
    public static String lockHistoryPath = "/device/lock_history";
    public static String lockHistoryDelPath = "/device/lock_history_del";
    public static String lockFingerSetPath = "/device/lock_finger_set";
    public static String sharePath = "/device/share";
    public static String sharesPath = "/device/shares";
    public static String shareListPath = "/device/sharelist";
    public static String shareOperatePath = "/device/shareoperate";
    public static String sharesDelPath = "/device/sharesdel";
    public static String snsPostPath = "/user/snspost";
    public static String snsTimelinePath = "/user/snstimeline";
    public static String snsUserPagePath = "/user/snsuserpage";
    public static String snsAlbumPath = "/user/snsalbum";
    public static String snsGetMomentPath = "/user/snsgetmoment";
    public static String snsNewMomentPath = "/user/snsnewmoment";
    public static String snsNewCommentPath = "/user/snsnewcomment";
    public static String snsCommentPath = "/user/snscomment";
    public static String snsDeletePath = "/user/snsdelete";

    public static String getContactPath = "/user/getcontact";
    public static String friendRequestPath = "/user/friendrequest";
    public static String friendSearchPath = "/user/friendsearch";
    public static String friendAddPath = "/user/friendadd";
    public static String friendAcceptPath = "/user/friendaccept";
    public static String friendDeletePath = "/user/frienddelete";
    public static String friendModifyPath = "/user/friendmodify";
    public static String modifyProfilePath = "/user/modifyprofile";
    public static String getProfilePath = "/user/getprofile";

    // 固件服务器
    public static String devsCheckPath = "/upgrade/devscheck";
    public static String getStPath = "/upgrade/getst";

    // 设备发现服务器
    public static String getPubDevListPath = "/device/get_pub_dev_list";
    public static String getDiscoveryListPath = "/device/get_discovery_list";
    public static String pubDevOperatePath = "/device/pub_dev_operate";

    // 在线客服
    public static String chatGetInfoPath = "/service/chatgetinfo";
    public static String chatStartPath = "/service/chatstart";
    public static String chatSendMsgPath = "/service/chatsendmsg";
    public static String chatEndPath = "/service/chatend";
    public static String chatHistoryPath = "/service/chathistory";
    public static String chatGetMsgPath = "/service/chatgetmsg";
    public static String chatGetMsgByMidPath = "/service/chatgetmsgbymid";

    // face服务器
    public static String faceSwitchPath = "/face/faceswitch";
    public static String faceRegPath = "/face/facereg";
    public static String faceInfoPath = "/face/faceinfo";
    public static String faceModifyPath = "/face/facemodify";
    public static String faceDeletePath = "/face/facedelete";
    public static String faceRecognitionPath = "/face/facerecognition";

    // 云空间
    public static String uploadApplyPath = "/clouddisk/upload_apply";
    public static String uploadPath = "/clouddisk/upload";
    public static String uploadReportPath = "/clouddisk/upload_report";

    // GPA
    public static String gpaOrderFailPath = "/gpa/order_fail";
    public static String gpaChargePath = "/gpa/charge";
    public static String gpaConfirmPath = "/gpa/confirm";

    // 账号、场景模式与推送（与上面同路径的名字由各功能使用）
    public static String socialLoginPath = "/user/otherlogin";
    public static String registerTokenPath = "/cache/devicetoken";
    public static String unregisterTokenPath = "/cache/unbindtoken";
    public static String updateProfilePath = "/user/modifyprofile";
    public static String changePasswordPath = "/user/modify_pwd";
    public static String changeEmailPath = "/user/modify_account";
    public static String emailVerifyCodePath = "/user/send_verification";
    public static String phoneVerifyCodePath = "/user/send_verification";
    public static String checkVerifyCodePath = "/user/is_valid_verification";
    public static String phoneStatusPath = "/user/is_registered";
    public static String contactEmailVerifyPath = "/user/modify_email";
    public static String contactEmailConfirmPath = "/user/verify_email";
    public static String registerPath = "/user/register";
    public static String phoneCodeRegisterPath = "/user/addbyphone";
    public static String resetEmailPath = "/user/forget_pwd";
    public static String resetPasswordByEmailPath = "/user/reset_pwd";
    public static String resetPasswordByVerifyPath = "/user/resetpwd_v2";
    public static String accessInfoPath = "/user/urgent_flag_clear";
    public static String accountInfoPath = "/user/delete_pushmessage";
    public static String setUserSettingsPath = "/user/user_config_set";
    public static String getUserSettingsPath = "/user/user_config_get";
    public static String modeListPath = "/user/user_mode_get";
    public static String createModePath = "/user/user_mode_add";
    public static String saveModePath = "/user/user_mode_set";
    public static String modeSchedulesPath = "/user/user_mode_del";
    public static String addSchedulePath = "/user/user_mode_schedule_add";
    public static String updateSchedulePath = "/user/user_mode_schedule_set";
    public static String getSchedulesPath = "/user/user_mode_schedule_get";
    public static String deleteSchedulesPath = "/user/user_mode_schedule_del";

    // 设备
    public static String groupUserModifyPath = "/device/groupmodify";
    public static String ridPath = "/device/reldel";
    public static String ventSetPath = "/device/room_conf_set";
    public static String devExtSetPath = "/device/dev_ext_set";
    public static String hubFlagPath = "/device/hub_flag";
    public static String faceMgrPath = "/face/facerecognition";

    /**
     * Builds a request base for the type. Twelve server types get their current host field plus
     * getUrlPrefix, the user-connection and SKU types get the bare field, the three OLD types read
     * a meta-data value, and HOST_TYPE_NULL keeps the initial value. Example: with accessHost set
     * to H and key_url_pre set to p, HOST_TYPE_ACCESS gives H/p. Because the fields are read at
     * each call, a rotateHost call between two getHost calls changes the second result.
     */
    public static String getHost(HostType hostType) {
        String baseurl = "";
        switch (hostType) {
            case HOST_TYPE_ACCESS:
                baseurl = accessHost + getUrlPrefix();
                break;
            case HOST_TYPE_ALERT:
                baseurl = alertHost + getUrlPrefix();
                break;
            case HOST_TYPE_USER_MGR:
                baseurl = userMgrHost + getUrlPrefix();
                break;
            case HOST_TYPE_FILE_SERVER:
                baseurl = fileServerHost + getUrlPrefix();
                break;
            case HOST_TYPE_ZINK:
                baseurl = deviceAddHost + getUrlPrefix();
                break;
            case HOST_TYPE_DEVICE_MGR:
                baseurl = devMgrHost + getUrlPrefix();
                break;
            case HOST_TYPE_MOMENTS:
                baseurl = momentsHost + getUrlPrefix();
                break;
            case HOST_TYPE_USER_CONNECTION:
                baseurl = userConnHost;
                break;
            case HOST_TYPE_UPGRADE:
                baseurl = upgradeHost + getUrlPrefix();
                break;
            case HOST_TYPE_SKU:
                baseurl = skuHost;
                break;
            case HOST_TYPE_SUPPORT:
                baseurl = supportHost + getUrlPrefix();
                break;
            case HOST_TYPE_DISCOVERY:
                baseurl = discoveryHost + getUrlPrefix();
                break;
            case HOST_TYPE_AI:
                baseurl = aiHost + getUrlPrefix();
                break;
            case HOST_TYPE_CLOUD_DISK:
                baseurl = cloudDiskHost + getUrlPrefix();
                break;
            case HOST_TYPE_OLD_APP:
                // The three OLD types come from meta-data on each call, with no url prefix.
                // Neither applyHosts nor rotateHost has a case for them, so server lists never
                // move them.
                baseurl = CydedexApp.getMetaDataString("key_old_app_host");
                break;
            case HOST_TYPE_OLD_MISC:
                baseurl = CydedexApp.getMetaDataString("key_old_misc_host");
                break;
            case HOST_TYPE_OLD_UPGRADE:
                baseurl = CydedexApp.getMetaDataString("key_old_upgrade_host");
                break;
            case HOST_TYPE_NULL:
                break;
        }
        return baseurl;
    }

    /**
     * Null until the first parseHostList call, which creates it and writes all fourteen list
     * types, storing null for a key that is missing or unreadable. The lists are in shuffled
     * order, and nextHostAddress, toJson and the count methods all read from this map.
     */
    public static HashMap<HostType, ArrayList<String>> hostLists;
    /**
     * Copies the first entry of each stored list into its host field. Each key is distinct, so the
     * unspecified HashMap iteration order does not change the outcome. HOST_TYPE_OLD_* and
     * HOST_TYPE_NULL are never keys, so the switch needs no cases for them.
     */
    private static void applyHosts() {
        Logger.trace();
        Iterator iterator = hostLists.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<HostType, ArrayList<String>> entry = (Map.Entry) iterator.next();
            HostType hostType = entry.getKey();
            ArrayList<String> hosts = entry.getValue();
            // A null or empty list leaves the host field at its earlier value, whether that is the
            // default or a host from an earlier parse.
            if (hosts != null && hosts.size() > 0) {
                // Only the first entry is applied. Because parseStringArray shuffles each list,
                // which server becomes current can differ from one parse to the next.
                String host = hosts.get(0);
                switch (hostType) {
                    case HOST_TYPE_ACCESS:
                        accessHost = host;
                        break;
                    case HOST_TYPE_ALERT:
                        alertHost = host;
                        break;
                    case HOST_TYPE_USER_MGR:
                        userMgrHost = host;
                        break;
                    case HOST_TYPE_FILE_SERVER:
                        fileServerHost = host;
                        break;
                    case HOST_TYPE_ZINK:
                        deviceAddHost = host;
                        break;
                    case HOST_TYPE_DEVICE_MGR:
                        devMgrHost = host;
                        break;
                    case HOST_TYPE_MOMENTS:
                        momentsHost = host;
                        break;
                    case HOST_TYPE_USER_CONNECTION:
                        // When the shuffled first entry equals the connection host already in use,
                        // the second entry is taken instead. Example: current A with list [A, B]
                        // gives B. With list [A] alone, 1 % 1 = 0 picks A again, so a one-entry
                        // list never fails here.
                        if (userConnHost != null && userConnHost.equals(host)) {
                            hosts = entry.getValue();
                            userConnHost = hosts.get(1 % hosts.size());
                        } else {
                            userConnHost = host;
                        }
                        break;
                    case HOST_TYPE_UPGRADE:
                        upgradeHost = host;
                        break;
                    case HOST_TYPE_SKU:
                        skuHost = host;
                        break;
                    case HOST_TYPE_SUPPORT:
                        supportHost = host;
                        break;
                    case HOST_TYPE_DISCOVERY:
                        discoveryHost = host;
                        break;
                    case HOST_TYPE_AI:
                        aiHost = host;
                        break;
                    case HOST_TYPE_CLOUD_DISK:
                        cloudDiskHost = host;
                        break;
                }
            }
        }
    }

    /**
     * Moves one type's host field to the next entry of its list, wrapping at the end. Example:
     * with list [a, b, c] and accessHost b, HOST_TYPE_ACCESS becomes c. The OLD and NULL types
     * have no case and are left alone. It relies on nextHostAddress, so hostLists must already
     * exist.
     */
    public static void rotateHost(HostType hostType) {
        switch (hostType) {
            case HOST_TYPE_ACCESS:
                String host = nextHostAddress(hostType, accessHost);
                // A null or empty result, which comes from a missing or empty list, leaves the
                // field unchanged, so a type without a list keeps its current host.
                if (!TextUtils.isEmpty(host)) {
                    accessHost = host;
                }
                break;
            case HOST_TYPE_ALERT:
                host = nextHostAddress(hostType, alertHost);
                if (!TextUtils.isEmpty(host)) {
                    alertHost = host;
                }
                break;
            case HOST_TYPE_USER_MGR:
                host = nextHostAddress(hostType, userMgrHost);
                if (!TextUtils.isEmpty(host)) {
                    userMgrHost = host;
                }
                break;
            case HOST_TYPE_FILE_SERVER:
                host = nextHostAddress(hostType, fileServerHost);
                if (!TextUtils.isEmpty(host)) {
                    fileServerHost = host;
                }
                break;
            case HOST_TYPE_ZINK:
                host = nextHostAddress(hostType, deviceAddHost);
                if (!TextUtils.isEmpty(host)) {
                    deviceAddHost = host;
                }
                break;
            case HOST_TYPE_DEVICE_MGR:
                host = nextHostAddress(hostType, devMgrHost);
                if (!TextUtils.isEmpty(host)) {
                    devMgrHost = host;
                }
                break;
            case HOST_TYPE_MOMENTS:
                host = nextHostAddress(hostType, momentsHost);
                if (!TextUtils.isEmpty(host)) {
                    momentsHost = host;
                }
                break;
            case HOST_TYPE_USER_CONNECTION:
                host = nextHostAddress(hostType, userConnHost);
                if (!TextUtils.isEmpty(host)) {
                    userConnHost = host;
                }
                break;
            case HOST_TYPE_UPGRADE:
                host = nextHostAddress(hostType, upgradeHost);
                if (!TextUtils.isEmpty(host)) {
                    upgradeHost = host;
                }
                break;
            case HOST_TYPE_SKU:
                host = nextHostAddress(hostType, skuHost);
                if (!TextUtils.isEmpty(host)) {
                    skuHost = host;
                }
                break;
            case HOST_TYPE_SUPPORT:
                host = nextHostAddress(hostType, supportHost);
                if (!TextUtils.isEmpty(host)) {
                    supportHost = host;
                }
                break;
            case HOST_TYPE_DISCOVERY:
                host = nextHostAddress(hostType, discoveryHost);
                if (!TextUtils.isEmpty(host)) {
                    discoveryHost = host;
                }
                break;
            case HOST_TYPE_AI:
                host = nextHostAddress(hostType, aiHost);
                if (!TextUtils.isEmpty(host)) {
                    aiHost = host;
                }
                break;
            case HOST_TYPE_CLOUD_DISK:
                host = nextHostAddress(hostType, cloudDiskHost);
                if (!TextUtils.isEmpty(host)) {
                    cloudDiskHost = host;
                }
                break;
        }
    }

    /**
     * Returns the entry after current in the list for hostType, wrapping at the end. With [a, b,
     * c], current b gives c and current c gives a. If current is not in the list, index stays 0
     * and the second entry is returned. One entry returns itself, and an empty list returns null.
     * Requires parseHostList to have run. A null list for hostType returns null.
     */
    private static String nextHostAddress(HostType hostType, String current) {
        String ret = null;
        ArrayList<String> hosts = hostLists.get(hostType);
        if (hosts == null) {
            return null;
        }
        int len = hosts.size();
        if (len > 1) {
            int index = 0;
            for (int i = 0; i < len; i++) {
                String host = hosts.get(i);
                // If current appears more than once, the last match sets index, so the step goes
                // from the last copy.
                if (host.equals(current)) {
                    index = i;
                }
            }
            // Modulo wraps the last index to 0: with len 3 and index 2, (2 + 1) % 3 = 0.
            index = (index + 1) % len;
            ret = hosts.get(index);

        } else if (len > 0) {
            ret = hosts.get(0);
        }

        return ret;
    }

    /**
     * 获取服务器数量
     */
    public static synchronized int getHostCount(HostType type) {
        // Returns the size of the parsed list when one exists for the type. getOrLoadLoginInfo is
        // evaluated first on every call, although the inner test alone decides the result.
        if (AccountManager2.getOrLoadLoginInfo() != null || hostLists != null) {
            if (hostLists != null && hostLists.containsKey(type) && hostLists.get(type) != null) {
                return hostLists.get(type).size();
            }
        }

        // 1 stands for the single current host field when no parsed list exists. That includes a
        // type whose list parseHostList stored as null. An empty parsed list returns 0 from the
        // branch above instead.
        return 1;
    }

    /**
     * 解析服务器列表
     */
    public static void parseHostList(JSONObject jsonObject) {
        Logger.trace();
        // Creates the map on first use and keeps the same map afterwards. Later calls replace each
        // list inside it rather than the map itself.
        if (hostLists == null) {
            hostLists = new HashMap<HostType, ArrayList<String>>();
        }
        // Every one of the fourteen types is written on each call, with null when its key is
        // missing, so a type left out of a newer response loses its old list. These keys match the
        // ones toJson writes.
        hostLists.put(HostType.HOST_TYPE_ACCESS, parseStringArray(jsonObject, "app_access"));
        hostLists.put(HostType.HOST_TYPE_ALERT, parseStringArray(jsonObject, "alerts"));
        hostLists.put(HostType.HOST_TYPE_USER_MGR, parseStringArray(jsonObject, "user_mng"));
        hostLists.put(HostType.HOST_TYPE_FILE_SERVER, parseStringArray(jsonObject, "file_server"));
        hostLists.put(HostType.HOST_TYPE_ZINK, parseStringArray(jsonObject, "device_add"));
        hostLists.put(HostType.HOST_TYPE_DEVICE_MGR, parseStringArray(jsonObject, "dev_mng"));
        hostLists.put(HostType.HOST_TYPE_MOMENTS, parseStringArray(jsonObject, "moments"));
        hostLists.put(HostType.HOST_TYPE_USER_CONNECTION, parseStringArray(jsonObject, "userconn"));
        hostLists.put(HostType.HOST_TYPE_UPGRADE, parseStringArray(jsonObject, "upgrade"));
        hostLists.put(HostType.HOST_TYPE_SKU, parseStringArray(jsonObject, "inner_resource"));
        hostLists.put(HostType.HOST_TYPE_SUPPORT, parseStringArray(jsonObject, "support"));
        hostLists.put(HostType.HOST_TYPE_DISCOVERY, parseStringArray(jsonObject, "discover"));
        hostLists.put(HostType.HOST_TYPE_AI, parseStringArray(jsonObject, "ai_server"));
        hostLists.put(HostType.HOST_TYPE_CLOUD_DISK, parseStringArray(jsonObject, "clouddisk_server"));
        // Runs after all lists are stored, so the host fields switch to the new first entries at
        // once, and later rotateHost calls step from those values.
        applyHosts();
    }

    /**
     * -1 means hostLists was never built or holds no list for hostType, which tells "not parsed yet"
     * apart from a parsed count.
     */
    public static int getHostCountOrNegative(HostType hostType) {
        int ret = -1;
        if (hostLists != null && hostLists.containsKey(hostType) && hostLists.get(hostType) != null) {
            ret = hostLists.get(hostType).size();
        }
        return ret;
    }

    /**
     * Writes hostLists back under the keys parseHostList reads, so the result can be passed to
     * parseHostList again, although that reshuffles each list. It needs parseHostList to have run,
     * since it reads hostLists directly.
     */
    public static JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // toJsonArray turns a null list into null, and JSONObject.put with a null value
            // removes the key, so types with no list are left out of the output.
            json.put("app_access", toJsonArray(hostLists.get(HostType.HOST_TYPE_ACCESS)));
            json.put("alerts", toJsonArray(hostLists.get(HostType.HOST_TYPE_ALERT)));
            json.put("user_mng", toJsonArray(hostLists.get(HostType.HOST_TYPE_USER_MGR)));
            json.put("file_server", toJsonArray(hostLists.get(HostType.HOST_TYPE_FILE_SERVER)));
            json.put("device_add", toJsonArray(hostLists.get(HostType.HOST_TYPE_ZINK)));
            json.put("dev_mng", toJsonArray(hostLists.get(HostType.HOST_TYPE_DEVICE_MGR)));
            json.put("moments", toJsonArray(hostLists.get(HostType.HOST_TYPE_MOMENTS)));
            json.put("userconn", toJsonArray(hostLists.get(HostType.HOST_TYPE_USER_CONNECTION)));
            json.put("upgrade", toJsonArray(hostLists.get(HostType.HOST_TYPE_UPGRADE)));
            json.put("inner_resource", toJsonArray(hostLists.get(HostType.HOST_TYPE_SKU)));
            json.put("support", toJsonArray(hostLists.get(HostType.HOST_TYPE_SUPPORT)));
            json.put("discover", toJsonArray(hostLists.get(HostType.HOST_TYPE_DISCOVERY)));
            json.put("ai_server", toJsonArray(hostLists.get(HostType.HOST_TYPE_AI)));
            json.put("clouddisk_server", toJsonArray(hostLists.get(HostType.HOST_TYPE_CLOUD_DISK)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Copies the strings in their stored order. A null list gives null rather than an empty array,
     * which is what lets toJson drop the key.
     */
    private static JSONArray toJsonArray(ArrayList<String> strings) {
        JSONArray jsonArray = null;
        if (strings != null) {
            jsonArray = new JSONArray();
            for (String s : strings) {
                jsonArray.put(s);
            }
        }
        return jsonArray;
    }

    /**
     * Returns the array under key as strings in random order. It returns null when the key is
     * absent or reading it throws JSONException, and in that case any partial list is discarded.
     * An empty array gives an empty list, which applyHosts skips the same way as null.
     */
    public static ArrayList<String> parseStringArray(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {
                ArrayList<String> ret = new ArrayList<String>();
                JSONArray array = obj.getJSONArray(key);
                int len = array.length();
                // order maps each output slot to an input index. For example, order [2, 0, 1]
                // turns [a, b, c] into [c, a, b].
                int order[] = shuffledIndices(len);
                for (int i = 0; i < len; i ++) {
                    ret.add(array.getString(order[i]));
                }
                return ret;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a random permutation of 0 to len - 1. For each slot it draws a random position among
     * the indices not yet used and removes that index from the pool. Example for len 3: a draw of
     * 1 from [0, 1, 2] takes 1, a draw of 0 from [0, 2] takes 0, and the last slot gets 2, giving
     * [1, 0, 2]. len 0 returns an empty array.
     */
    public static int[] shuffledIndices(int len) {
        int ret[] = new int[len];
        List<Integer> values = new ArrayList<Integer>();
        for (int i = 0; i < len; i ++) {
            values.add(i);
        }

        for (int i = 0; i < len; i ++) {
            // Math.random() lies in [0, 1), so the product stays below len - i and the cast floors
            // it to a valid position in the shrinking pool. values.remove(int) removes by position
            // and returns the stored Integer, which unboxes into ret[i].
            int index = (int) (Math.random() * (len - i));
            ret[i] = values.remove(index);
        }

        return ret;
    }


    /** 服务器类型 */
    public enum HostType {
        /** app接入服务器 */
        HOST_TYPE_ACCESS,
        /** 推送服务器 */
        HOST_TYPE_ALERT,
        /** 用户管理服务器 */
        HOST_TYPE_USER_MGR,
        /** 文件服务器 */
        HOST_TYPE_FILE_SERVER,
        /** 添加设备服务器 */
        HOST_TYPE_ZINK,
        /** 设备服务器 */
        HOST_TYPE_DEVICE_MGR,
        /** 记录分享服务器 */
        HOST_TYPE_MOMENTS,
        /** 用户连接服务器 */
        HOST_TYPE_USER_CONNECTION,
        /** 升级服务器 */
        HOST_TYPE_UPGRADE,
        /** 资源服务器 */
        HOST_TYPE_SKU,
        /** 支持服务器 */
        HOST_TYPE_SUPPORT,
        /** 设备发现服务器 */
        HOST_TYPE_DISCOVERY,
        /** ai服务器 */
        HOST_TYPE_AI,
        /** 云空间服务器 */
        HOST_TYPE_CLOUD_DISK,
        /** 兼容老接口 */
        HOST_TYPE_OLD_APP,
        /** 兼容老接口 */
        HOST_TYPE_OLD_MISC,
        /** 兼容老接口 */
        HOST_TYPE_OLD_UPGRADE,
        /** 空服务器 */
        HOST_TYPE_NULL
    }



    /**
     * 获取发现页的url地址
     */
    public static String getDiscoveryUrl() {
        // Like every page builder below, it reads the token id at call time, so a URL built before
        // a new login carries the token of that moment.
        String url = webHost + "/application/discovery/index.html";
        return url + "?tokenid=" + AccountManager2.getTokenId();
    }

    /**
     * 获取在线聊天的地址
     */
    public static String getLiveChatUrl() {
        String url = webHost + "/application/livechat/dialog.html";
        // getRawOffset is in milliseconds and leaves out daylight saving time, so dividing by 1000
        // gives seconds east of UTC. UTC+8 gives 28800 and UTC-5 gives -18000.
        long offset = TimeZone.getDefault().getRawOffset()/1000;
        url += "?tokenid=" + AccountManager2.getTokenId() + "&lang=" + CydedexApp.getLanguageCode()
                + "&platform=" + BrandConfig.devicePlatformId + "&clienttype=0"
                + "&offset=" + offset;
        return url;
    }

    /**
     * 获取云服务的地址
     */
    public static String getCloudUrl() {
        String url = null;
        // Partner and regional brands get fixed page addresses. Only the last branch uses webHost,
        // so server-list changes never affect the first two.
        if (BrandConfig.isPartnerBrand()) {
            url = "https://parter.apphost.example/application/cloud/index.html";
            url += "?tokenid=" + AccountManager2.getTokenId();
        } else if (BrandConfig.isRegionalBrand()) {
            url = "https://11-web.cloudhost.example/zum/application/cloud/index.html";
            url +="?tokenid=" + AccountManager2.getTokenId();
        } else {
            url = webHost + "/application/cloud/index.html";
            url += "?tokenid=" + AccountManager2.getTokenId();
        }

        return url;
    }

    /**
     * 获取云服务试用地址
     */
    public static String getCloudTrialUrl() {
        String url = null;
        if (BrandConfig.isPartnerBrand()) {
            url = "https://parter.apphost.example/application/cloud/trial.html";
        } else {
            url = webHost + "/application/cloud/trial.html";
        }
        // The token is appended after either branch, so the partner page and the default page get
        // the same query.
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取云服务首页
     */
    public static String getCloudIndexUrl() {
        // Uses customCloudHost for every brand, unlike getCloudUrl, which picks an address by
        // brand.
        String url = HostConfig.customCloudHost + "/application/cloud/index.html";
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取bangding
     */
    public static String getCardsUrl() {
        // webHost plus a fixed page and the token, with no brand check. getBundleUrl and
        // getDiskUrl below follow the same pattern.
        String url = webHost + "/application/cloud/cards.html";
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取我的支付地址
     */
    public static String getUserPaymentUrl() {
        String url = null;
        if (BrandConfig.isRegionalBrand()) {
            url = "https://11-web.cloudhost.example/zum/application/user/paymentmanagement.html";
        } else {
            url = webHost + "/application/user/paymentmanagement.html";
        }
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取捆绑销售地址
     */
    public static String getBundleUrl() {
        String url = webHost + "/application/bundle/index.html";
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取文件管理地址
     */
    public static String getDiskUrl() {
        String url = webHost + "/application/disk/index.html";
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取云服务详情链接
     */
    public static String getCloudDetailUrl() {
        String url = null;
        if (BrandConfig.isCustomCloudBrand()) {
            // The trailing %s is a format placeholder left in the returned string for the physical
            // id. The brand checks run in this order, so a brand matching both custom cloud and
            // regional gets customCloudHost.
            url = customCloudHost + "/application/cloud/detail.html?tokenid=" + AccountManager2.getTokenId() + "&physical_id=%s";
        } else if (BrandConfig.isRegionalBrand()) {
            url = "https://11-web.cloudhost.example/zum/application/cloud/detail.html?tokenid=" + AccountManager2.getTokenId() + "&physical_id=%s";
        } else if (BrandConfig.isPartnerBrand()) {
            url = "https://parter.apphost.example/application/cloud/detail.html?tokenid=" + AccountManager2.getTokenId() + "&physical_id=%s";
        }else {
            url = webHost + "/application/cloud/detail.html?tokenid=" + AccountManager2.getTokenId() + "&physical_id=%s";
        }
        return url;
    }

    /**
     * 获取当前版本帮组地址
     */
    public static String getAppVersionUrl() {
        // Uses the brand's support address instead of webHost, with the app version name as the
        // only query value and no token.
        return BrandConfig.supportUrl + "?version=" + CydedexApp.getVersionName();
    }

    /**
     * 获取通知列表地址
     */
    public static String getNotificationUrl() {
        String url;
        if (BrandConfig.isRegionalBrand()) {
            url = "https://11-web.cloudhost.example/zum/application/user/notification.html";
        } else {
            url = webHost + "/application/user/notification.html";
        }
        url += "?tokenid=" + AccountManager2.getTokenId();
        return url;
    }

    /**
     * 获取宣传url
     */
    public static String getPropagandaUrl() {
        String url = webHost + "/application/discovery/propaganda.html";
        // Adds the app language code after the token. getDealsUrl below builds the same query for
        // another page.
        url += "?tokenid=" + AccountManager2.getTokenId() + "&lang=" + CydedexApp.getLanguageCode();
        return url;
    }

    /**
     * 获取优惠url
     */
    public static String getDealsUrl() {
        String url = webHost + "/application/discovery/deals.html";
        url += "?tokenid=" + AccountManager2.getTokenId() + "&lang=" + CydedexApp.getLanguageCode();
        return url;
    }

    /**
     * 获取试用页面地址
     */
    public static String getTrialUrl() {
        String url;
        if (BrandConfig.isCustomCloudBrand()) {
            // The physical_id value stays a %s placeholder between tokenid and lang in both
            // branches. Only the host differs.
            url = customCloudHost + "/application/cloud/trial.html?tokenid="
                    + AccountManager2.getTokenId() + "&physical_id=%s&lang=" + CydedexApp.getLanguageCode();
        } else {
            url = webHost + "/application/cloud/trial.html?tokenid="
                    + AccountManager2.getTokenId() + "&physical_id=%s&lang=" + CydedexApp.getLanguageCode();
        }

        return url;
    }

    /**
     * 获取支付管理地址
     */
    public static String getPaymentManageUrl() {
        String url;
        // Vendor and regional brands use one fixed payment address, and other brands go on to the
        // store and sub-brand checks. The store brand and the final default both read
        // key_payment_host, so they give the same URL.
        if (BrandConfig.isVendorBrand() || BrandConfig.isRegionalBrand()) {
            url = "https://payment.apphost.example/manage?tokenid=" + AccountManager2.getTokenId();
        } else {
            if (BrandConfig.isStoreBrand()) {
                url = CydedexApp.getMetaDataString("key_payment_host") + "/manage?tokenid=" + AccountManager2.getTokenId();
            } else if(BrandConfig.isSubBrand()){
                url = "https://payment.brandtwo.example/manage?tokenid=" + AccountManager2.getTokenId();
            } else {
                url = CydedexApp.getMetaDataString("key_payment_host") + "/manage?tokenid=" + AccountManager2.getTokenId();
            }
        }

        return url;
    }

    /**
     * 获取支付地址
     */
    public static String getCheckoutUrl() {
        String url;
        // Same branch order as getPaymentManageUrl, but here the store brand uses a fixed address
        // instead of key_payment_host.
        if (BrandConfig.isVendorBrand() || BrandConfig.isRegionalBrand()) {
            url = "https://payment.apphost.example/checkout?tokenid=" + AccountManager2.getTokenId();
        } else {
            if (BrandConfig.isStoreBrand()) {
                url = "https://payment.brandone.example/checkout?tokenid=" + AccountManager2.getTokenId();
            } else if(BrandConfig.isSubBrand()){
                url = "https://payment.brandtwo.example/checkout?tokenid=" + AccountManager2.getTokenId();
            } else {
                url = CydedexApp.getMetaDataString("key_payment_host") + "/checkout?tokenid=" + AccountManager2.getTokenId();
            }
        }

        return url;
    }

    /**
     * 获取云服务介绍页面地址
     */
    public static String getIntroduceUrl() {
        String url;
        // Always webHost, with no brand branch. physical_id stays a %s placeholder.
        url = webHost + "/application/cloud/introduce.html?tokenid="
                + AccountManager2.getTokenId() + "&physical_id=%s";
        return url;
    }

    /**
     * 获取图标地址
     */
    public static String getIconUrl(int imageId) {
        // Example: imageId 12 gives skuHost followed by /icons/12.png.
        String iconId = Integer.toString(imageId);
        return buildIconUrl(iconId);
    }

    /**
     * 获取图标地址
     */
    public static String buildIconUrl(String iconId) {
        // skuHost is joined into the format string before formatting, and the single %s then takes
        // iconId. The address follows skuHost as applyHosts or rotateHost changes it.
        return String.format(skuHost + "/icons/%s.png", iconId);
    }
}
