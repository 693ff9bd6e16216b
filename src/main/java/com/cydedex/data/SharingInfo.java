/*
 * Describes one share of a device between users, filled mostly by Nson from JSON. The permission
 * map and account_type are excluded from Nson and parsed by hand in fromJsonObj. Permissions are
 * read as a JSON object of integer values, and account_type is read as an integer mapped to a
 * SocialPlatform. The permission getter and setter return -1 when the map or the key is absent.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.cydedex.social.SocialPlatform;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共享设备信息，包括：被共享者信息、共享者信息
 */
public class SharingInfo extends BaseItem {
	private static final long serialVersionUID = 1L;

	public static final int STATE_NULL = -1;
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;

	/** 被分享用户类型：已接受 */
	public static final int USER_TYPE_ACCEPTED = 0;
	/** 被分享用户类型：拥有者 */
	public static final int USER_TYPE_OWENER = 1;
	/** 被分享用户类型：被分享用户 */
	public static final int USER_TYPE_SHARING = 2;
	/** 被分享用户类型：被拒绝 */
	public static final int USER_TYPE_REFUSED = 3;
	/** 被分享用户类型：锁定 */
	public static final int USER_TYPE_LOCKED = 4;

	/** 权限表 */
	@ExcluderAnnotation public HashMap<String, Integer> permission = null;

	/** 共享编号 */
	public int id = 0;
	/** 共享用户ID */
	public String user_id;
	/** 是否为拥有者 */
	public int is_owner;
	/** 发起邮箱 */
	public String from_email;
	/** 接收邮箱 */
	public String to_email;
	/** 接受短信电话号码 */
	public String to_phone;
	/** 用户名称 */
	public String friend_name;
	/** 用户头像 */
	public String photo_url;
	/** 是否共享(ON/OFF) */
	public int share_on;
	/** 设备物理ID */
	public String physical_id;

	/** 账号类型 */
	@ExcluderAnnotation public SocialPlatform account_type = SocialPlatform.MESAHRE;

	/**
	 * True when is_owner is 0. Any nonzero value counts as owner.
	 */
	public boolean isAccepter() {
		return 0 == is_owner;
	}

	public boolean isShareon() {
		return 0 != share_on;
	}

	/**
	 * 设置权限信息
	 * 
	 * @param key 要修改的权限key
	 * @param value 权限值
	 * @return 旧权限信息
	 */
	public int setPermission(String key, int value) {
		// Does nothing while permission is null, so it only stores a value after a parse that
		// found a permission key. Returns the previous value, or -1 if the key was new.
		int resp = -1;
		if (null != permission) {
			if (permission.containsKey(key)) {
				resp = permission.get(key);
			}
			permission.put(key, value);
		}
		return resp;
	}

	/**
	 * 获取权限值
	 * 
	 * @param key 权限key
	 * @return 权限值(ON/OFF)
	 * */
	public int getPermission(String key) {
		return ((null != permission && permission.containsKey(key)) ? permission.get(key) : -1);
	}

	/**
	 * 指定的权限是否是授予状态
	 * 
	 * @param key 权限key
	 * @return 是否被授予
	 * */
	public boolean isPermOpen(String key) {
		// Only the value 1 counts as granted. A missing key gives -1 and so returns false.
		return (STATE_ON == getPermission(key));
	}

	@Override
	public boolean fromJsonObj(JSONObject root) {
		try {
			Nson.<SharingInfo> fromJson(this, root);
			//parser permission
			if (root.has("permission")) {
				try {
					// The value is read as text and parsed again as a JSON object. If that or any
					// getInt fails, the error is logged and parsing of the rest continues,
					// possibly with a partly filled map.
					String perm = root.getString("permission");
					JSONObject permJson = new JSONObject(perm);
					permission = new HashMap<String, Integer>();
					Iterator<String> keysIter = permJson.keys();
					while (keysIter.hasNext()) {
						String key = keysIter.next();
						Integer value = permJson.getInt(key);
						permission.put(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (root.has("account_type")) {
				this.account_type = SocialPlatform.valueOf(root.getInt("account_type"));
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据JSON对象创建共享信息
	 * */
	public static SharingInfo createFromJson(JSONObject root) {
		return createFromJson(SharingInfo.class, root);
	}
}
