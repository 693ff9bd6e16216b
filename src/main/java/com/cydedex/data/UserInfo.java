/*
 * Holds a user's profile, read from and written to JSON mainly through Nson. The integer
 * account_type in JSON and the SocialPlatform socialType used in code are kept in step by hand.
 * Parsing maps account_type to socialType, and toJsonObj writes socialType's value back as
 * account_type. The user ID may arrive under "userid" or "id", and it is read by hand when Nson
 * leaves it empty.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.BaseItem;
import com.cydedex.social.SocialPlatform;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 * */
public class UserInfo extends BaseItem {

	private static final long serialVersionUID = 1L;

	public String username = "";
	public String nickname = "";
	public String about = "";
	public String photoid = "";
	public String email;
	public String photo_url;
	public int gender = -1;
	public int showdevice = -1;
	public String location_level1;
	public String location_level2;
	public String location_level3;
	public String contact_email;
	public int status;

	public int account_type;
	@ExcluderAnnotation public SocialPlatform socialType = SocialPlatform.MESAHRE;

	/** 用户Id */
	protected String id;

	public UserInfo() {
	}

	/**
	 * Copies profile fields one by one. account_type is not copied, only socialType.
	 */
	public UserInfo( UserInfo info ) {
		this.socialType = info.socialType;
		this.id = info.id;
		this.email = info.email;
		this.username = info.username;
		this.nickname = info.nickname;
		this.photoid = info.photoid;
		this.photo_url = info.photo_url;
		this.about = info.about;
		this.gender = info.gender;
		this.showdevice = info.showdevice;
		this.location_level1 = info.location_level1;
		this.location_level2 = info.location_level2;
		this.location_level3 = info.location_level3;
		this.contact_email = info.contact_email;
		this.status = info.status;
	}

	public String userId() {
		return id;
	}

	/**
	 * 判断是否为Meshare平台下的用户
	 * 
	 * @return 是否为meshare用户
	 */
	public boolean isCydedexUser() {
		return SocialPlatform.MESAHRE == socialType;
	}

	/**
	 * 判断是否为Facebook平台下的用户
	 * 
	 * @return 是否为Facebook用户
	 */
	public boolean isFacebookUser() {
		return SocialPlatform.FACEBOOK == socialType;
	}

	/**
	 * 判断是否为Google平台下的用户
	 * 
	 * @return 是否为Google用户
	 */
	public boolean isGoogleUser() {
		return SocialPlatform.GOOGLEPLUS == socialType;
	}

	/**
	 * 获取用户名称
	 * 
	 * @return 用户名称
	 */
	public String showName() {
		// Falls back from nickname to username to the ID, skipping null or empty values. For
		// example, an empty nickname with username "cam01" gives "cam01".
		return !TextUtils.isEmpty( nickname ) ? nickname : !TextUtils.isEmpty( username ) ? username : id;
	}

	@Override
	public String toString() {
		return toJsonObj().toString();
	}

	/**
	 * 根据json字符串解析用户信息
	 * 
	 * @param userStr 用户json字符串
	 * */
	public boolean fromString( String userStr ) {
		boolean res = false;
		try {
			JSONObject userObj = new JSONObject( userStr );
			res = fromJsonObj( userObj );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public JSONObject toJsonObj() {
		// If Nson's conversion throws a JSONException, the object from the superclass is returned
		// instead.
		JSONObject json = super.toJsonObj();
		try {
			json = Nson.<UserInfo> toJson( this );
			json.put( "account_type", socialType.value() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public boolean fromJsonObj( JSONObject root ) {
		try {
			Nson.<UserInfo> fromJson( this, root );

			// When both keys are present, "id" wins because it is read last.
			if (TextUtils.isEmpty( id )) {
				if (root.has( "userid" )) {
					id = root.getString( "userid" );
				}
				if (root.has( "id" )) {
					id = root.getString( "id" );
				}
			}
			// Runs after Nson, so socialType follows the account_type the JSON held. If the JSON
			// held none, it follows the field's previous value.
			this.socialType = SocialPlatform.valueOf( account_type );
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * json对象解析用户信息
	 * 
	 * @param root json对象
	 * */
	public static UserInfo createFromJson( JSONObject root ) {
		return createFromJson( UserInfo.class, root );
	}

}
