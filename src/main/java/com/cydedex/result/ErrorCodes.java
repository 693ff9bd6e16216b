/*
 * Classifies server replies and maps integer result codes to user-facing text. The JSON helpers
 * all read the string field "result". isSuccess and isRedirect compare it to fixed texts, while
 * getResultCode turns it into an int: 0 for "ok" or "redirect", and -3 when the field is absent or
 * not numeric. The int predicates and getErrorMessage then work on that int. getErrorMessage
 * resolves most codes to string resources through ResourceHelper, and any code it does not list
 * gets a default tip. No state is kept, and every member is static.
 */
package com.cydedex.result;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;

import org.json.JSONObject;

/**
 * 通用错误码
 * 
 */
public final class ErrorCodes
{
	/**
	 * 默认值
	 */
	public static final class Defaults
	{
		/** 默认错误的错误代码 */
		public static final String ERROR_CODE = String.valueOf(1002);
	}

	/**
	 * 判断服务器返回是否成功
	 * @param jo 服务器返回结果
	 * @return true，如果请求成功返回；false，如果请求失败返回。
	 */
	public static boolean isSuccess(JSONObject jo)
	{
		// Returns true only when the "result" field equals ERROR_CODE, the text "1002", compared
		// ignoring case. A null jo or an absent field throws inside the try, is logged, and ends
		// at false, just like any other value.
		try
		{
			final String strResult = jo.getString("result");
			if (ErrorCodes.Defaults.ERROR_CODE.equalsIgnoreCase(strResult))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks the int form of the same 1002 value that isSuccess(JSONObject) looks for as text, for
	 * example the value produced by getResultCode.
	 */
	public static boolean isSessionInvalid(int result)
	{
		return (result == 1002);
	}
	
	public static boolean isCode1003(int result)
	{
		return (result == 1003);
	}
	
	public static boolean isCode1004(int result)
	{
		return (result == 1004);
	}
	
	/**
     * 判断服务器返回是否为重定向数据<p>
     * @param jo 服务器返回结果
     * @return true，如果服务器返回都为重定向；false，如果数据不是重定向。
     */
	public static boolean isRedirect(JSONObject jo)
	{
		// True only when "result" reads "redirect" in any letter case. A null object or an absent
		// field is logged and treated as false.
		try
		{
			final String strResult = jo.getString("result");
			if ("redirect".equalsIgnoreCase(strResult))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 从http请求结果解析result字段到错误码<p>
	 * @param jo 服务器返回结果
	 * @return 错误码
	 */
	public static int getResultCode(JSONObject jo)
	{
		// 0 doubles as the success code, so both "ok" and "redirect" come back as 0 and
		// isSuccessCode accepts them.
		int nError = 0;
		try
		{
			final String strResult = jo.getString("result");
			if (!"ok".equalsIgnoreCase(strResult)
					&& !"redirect".equalsIgnoreCase(strResult))
			{
				// Numeric text is parsed as it stands: "100000003" gives 100000003 and "-6" gives
				// -6. Text such as "fail", or a number too large for an int such as "99999999999",
				// throws NumberFormatException and lands in the catch.
				nError = Integer.valueOf(strResult);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// -3 is the code getErrorMessage maps to errcode_req_exception, and HttpRequestManager
			// uses the same code for request exceptions. A missing or unparsable field therefore
			// reads as a request exception, never as success.
			nError = -3;
		}
		
		return nError;
	}
	
	/**
	 * 判断错误码是否为成功<p>
	 * @param result 错误码
	 * @return <b>true</b>, 表示为成功. <br>
	 *         <b>false</b>, 表示为失败.
	 */
	public static boolean isSuccessCode(int result)
	{
		// Only 0 counts as success, so every nonzero code, negative ones included, is a failure
		// here.
		return (result == 0);
	}

	/**
	 * 判断错误码是否为成功，同 {@link #isSuccessCode(int)}
	 */
	public static boolean isSuccess(int result)
	{
		return isSuccessCode(result);
	}

    public static boolean isCode100000003(int result) {
        return result == 100000003;
    }

	/**
	 * 判断错误码是否为本地网络不可用
	 * @param result 错误码
	 * @return <b>true</b>, 表示为网络不可用. <br>
	 *         <b>false</b>, 表示为不是网络不可用.
	 */
	public static boolean isNetworkUnavailable(int result)
	{
		// -6 is the code HttpRequestManager builds when the device reports no network, before any
		// connection is tried.
		return (result == -6);
	}
	
	/**
	 * 检查返回记过是否为"ok"。如果是，返回true<p>
	 * @param result 返回结果
	 * @return true，表示为"ok"；false,表示失败
	 */
	public static boolean isOkResult(String result)
	{
		// A null result gives false instead of throwing. The comparison ignores case, so "OK" also
		// passes.
		return result == null ? false : result.equalsIgnoreCase("ok");
	}
	
	/**
	 * 根据返回码拼接错误描述<p>
	 * @param result 错误码
	 * @return 返回的错误码信息
	 */
	public static String getErrorMessage(int result)
	{
		String tip;
		// Success is checked first, so 0 returns the literal "ok" without a resource lookup. Every
		// other code goes through the switch, and a code with no case, such as 5 or 100000005,
		// gets errcode_default_tip.
		if(isSuccessCode(result))
		{
			tip = "ok";
		}
		else
		{
			switch (result)
			{
				// -2, -3 and -6 are the codes HttpRequestManager writes for timeouts, exceptions
				// and no network. They map to the timeout, exception and network-unavailable texts
				// below.
				case -1:
					tip = ResourceHelper.getString(R.string.errcode_req_failed);
					break;
					
				case 1:
					tip = ResourceHelper.getString(R.string.errcode_req_busy);
					break;
					
				case 2:
					tip = ResourceHelper.getString(R.string.errcode_req_params);
					break;
					
				case -3:
					tip = ResourceHelper.getString(R.string.errcode_req_exception);
					break;
					
				case -2:
					tip = ResourceHelper.getString(R.string.errcode_req_timeout);
					break;
			        	
	        	case -6:
	        	    tip = ResourceHelper.getString(R.string.tip_network_unavailable);
	        	    break;
	        	    
	        	 //====================================================================================
	        	// 以下是用户自定义错误码解析
	        	//====================================================================================
                 case 100000000:
                     // Server codes in the 100000xxx range mostly have one resource each, named
                     // after the code. The exceptions are the shared groups further down.
                     tip = ResourceHelper.getString(R.string.errcode_100000000);
                     break;
                     
                 case 100000001:
                     tip = ResourceHelper.getString(R.string.errcode_100000001);
                     break;
                     
                 case 100000002:
                     tip = ResourceHelper.getString(R.string.errcode_100000002);
                     break;
                     
                 case 100000003:
                     tip = ResourceHelper.getString(R.string.errcode_100000003);
                     break;
                     
                 case 100000004:
                     tip = ResourceHelper.getString(R.string.errcode_100000004);
                     break;
                 
                 case 100000169:
                     tip = ResourceHelper.getString(R.string.errcode_100000169);
                     break;

                 case 100000170:
                     tip = ResourceHelper.getString(R.string.errcode_100000170);
                     break;

                 case 100000171:
                     tip = ResourceHelper.getString(R.string.errcode_100000171);
                     break;

                 case 100000006:
                     tip = ResourceHelper.getString(R.string.errcode_100000006);
                     break;
                     
                 case 100000007:
                     tip = ResourceHelper.getString(R.string.errcode_100000007);
                     break;
                     
                 case 100000008:
                     tip = ResourceHelper.getString(R.string.errcode_100000008);
                     break;
                     
                 case 100000009:
                     tip = ResourceHelper.getString(R.string.errcode_100000009);
                     break;
                     
                 case 100000010:
                     tip = ResourceHelper.getString(R.string.errcode_100000010);
                     break;
                     
                 case 100000011:
                     tip = ResourceHelper.getString(R.string.errcode_100000011);
                     break;
                     
                 case 100000012:
                     tip = ResourceHelper.getString(R.string.errcode_100000012);
                     break;
                     
                 case 100000014:
                     tip = ResourceHelper.getString(R.string.errcode_100000014);
                     break;
                     
                 case 100000015:
                     tip = ResourceHelper.getString(R.string.errcode_100000015);
                     break;
                     
                 case 100000016:
                     tip = ResourceHelper.getString(R.string.errcode_100000016);
                     break;
                     
                 case 100000017:
                     tip = ResourceHelper.getString(R.string.errcode_100000017);
                     break;
                     
                 case 100000020:
                     tip = ResourceHelper.getString(R.string.errcode_100000020);
                     break;
                     
                 case 100000021:
                     tip = ResourceHelper.getString(R.string.errcode_100000021);
                     break;
                     
                 case 100000022:
                     tip = ResourceHelper.getString(R.string.errcode_100000022);
                     break;
                     
                 case 100000023:
                     tip = ResourceHelper.getString(R.string.errcode_100000023);
                     break;
                     
                 case 100000024:
                     tip = ResourceHelper.getString(R.string.errcode_100000024);
                     break;
                     
                 case 100000026:
                     tip = ResourceHelper.getString(R.string.errcode_100000026);
                     break;
                     
                 case 100000027:
                     tip = ResourceHelper.getString(R.string.errcode_100000027);
                     break;
                     
                 case 100000028:
                     // 100000028 and 100000029 reuse the texts of 100000000 and 100000001 instead
                     // of resources of their own.
                     tip = ResourceHelper.getString(R.string.errcode_100000000);
                     break;
                     
                 case 100000029:
                     tip = ResourceHelper.getString(R.string.errcode_100000001);
                     break;
                     
                 case 100000030:
                     tip = ResourceHelper.getString(R.string.errcode_100000030);
                     break;
                     
                 case 100000034:
                     tip = ResourceHelper.getString(R.string.errcode_100000034);
                     break;
                     
                 case 100000035:
                     tip = ResourceHelper.getString(R.string.errcode_100000035);
                     break;
                     
                 case 100000037:
                 // These two labels fall through to the same case, so 100000038 shows the
                 // 100000037 text.
                 case 100000038:
                     tip = ResourceHelper.getString(R.string.errcode_100000037);
                     break;

                 case 100000165:
                 case 100000166:
                 case 100000167:
                 case 100000168:
                	 // All four codes share the generic parameter-error text that code 2 also
                	 // uses.
                	 tip = ResourceHelper.getString(R.string.errcode_req_params);
                	 break;
                     
                 // 100100_xxx
                 case 100100018:
                 // Every label from here down to 100400201 falls through to the one invalid-id
                 // message. The group also holds some 1002xxxxx, 1003xxxxx and 1004xxxxx codes
                 // mixed into this 1001xxxxx block, so check here before giving one of them its
                 // own case.
                 case 100100035:
                 case 100100009://入参id错误
                 case 100100013:
            	 case 100100023:
            	 case 100100024:
            	 case 100100029:
            	 case 100100050:
            	 case 100100052:
            	 case 100100058:
            	 case 100100059:
            	 case 100100061:
            	 case 100100081:
            	 case 100100089:
            	 case 100100098:
            	 case 100100120:
            	 case 100100132:
            	 case 100100138:
            	 case 100100142:
            	 case 100100150:
            	 case 100100151:
            	 case 100100157:
            	 case 100100162:
            	 case 100100170:
            	 case 100100178:
            	 case 100100182:
            	 case 100100190:
            	 case 100100200:
            	 case 100100205:
            	 case 100100212:
            	 case 100100216:
            	 case 100100222:
            	 case 100100228:
            	 case 100100230:
            	 case 100100238:
            	 case 100100240:
            	 case 100200005:
            	 case 100200007:
            	 case 100300601:
            	 case 100300616:
            	 case 100300639:
            	 case 100300643:
            	 case 100400201:
            		 tip = ResourceHelper.getString(R.string.errcode_invalid_id);
            		 break;
            		  	
            	 case 100100161:
            	 case 100100164:
            	 case 100100185:
            	 case 100100188:
            	 case 100100189:
                case 100100229:
            	 case 100100231:
            	 case 100300619:
            	 case 100300634:
            	 case 100300641:
            	 case 100300644:
            	 case 100300647:
            		 // These twelve codes from the 1001xxxxx and 1003xxxxx ranges share the
            		 // device-not-exist text. Since the labels fall through, their order inside
            		 // the group does not matter.
            		 tip = ResourceHelper.getString(R.string.errcode_device_not_exist);
            		 break;
            		 
                 case 100100019:
                	 // This code has no resource. It shows a fixed, untranslated string that
                	 // contains the number itself.
                	 tip = "error code: 100100019";
                	 break;
                     
                 case 100100049:
                     tip = ResourceHelper.getString(R.string.errcode_100100049);
                     break;
                          
                 case 100100057:
                     tip = ResourceHelper.getString(R.string.errcode_100100057);
                     break;
                     
                 case 100100062:
                     tip = ResourceHelper.getString(R.string.errcode_100100062);
                     break;

                 case 100100107:
                     tip = ResourceHelper.getString(R.string.errcode_100100107);
                     break;

                 case 100100109:
                     tip = ResourceHelper.getString(R.string.errcode_100100109);
                     break;

                 case 100100115:
                     tip = ResourceHelper.getString(R.string.errcode_100100115);
                     break;
                     
                 case 100100039:
                     tip = ResourceHelper.getString(R.string.errcode_100100039);
                     break;
                     
                 case 100100047:
                     tip = ResourceHelper.getString(R.string.errcode_100100047);
                     break;
                     
                 case 100100048:
                     tip = ResourceHelper.getString(R.string.errcode_100100048);
                     break;
                     
                 case 100100065:
                     tip = ResourceHelper.getString(R.string.errcode_100100065);
                     break;
                     
                 case 100100066:
                     tip = ResourceHelper.getString(R.string.errcode_100100066);
                     break;
                     
                 case 100100067:
                     tip = ResourceHelper.getString(R.string.errcode_100100067);
                     break;
                     
                 case 100100074:
                     tip = ResourceHelper.getString(R.string.errcode_100100074);
                     break;
                     
                 case 100100077:
                     tip = ResourceHelper.getString(R.string.errcode_100100077);
                     break;
                     
                 case 100100085:
                     tip = ResourceHelper.getString(R.string.errcode_100100085);
                     break;
                     
                 case 100100086:
                     tip = ResourceHelper.getString(R.string.errcode_100100086);
                     break;
                     
                 case 100100087:
                     tip = ResourceHelper.getString(R.string.errcode_100100087);
                     break;
                     
                 case 100100000:
                 case 100100002:
                 case 100100004:
                     // 100100000, 100100002 and 100100004 share the add-failure text.
                     tip = ResourceHelper.getString(R.string.errcode_add_fail);
                     break;
                     
                 case 100100001:
                 case 100100030:
                 case 100100036:
                     // Three codes reuse the empty-device-name tip rather than an error-code
                     // resource.
                     tip = ResourceHelper.getString(R.string.tip_device_name_empty );
                     break;
                     
                 case 100100005:
                     tip = ResourceHelper.getString(R.string.errcode_100100005);
                     break;
                     
                 case 100100006:
                     tip = ResourceHelper.getString(R.string.errcode_100100006);
                     break;
                     
                 case 100100017:
                     tip = ResourceHelper.getString(R.string.errcode_100100017);
                     break;

                 case 100100131:
                     tip = ResourceHelper.getString(R.string.errcode_100100131);
                     break;
                     
                 // 100200xxx
                 case 100200016:
                 case 100200017:
                	 // The next two groups share the picture text and the delete-message text.
                	 tip = ResourceHelper.getString(R.string.errcode_get_picture);
                	 break;
						
                 case 100200000:
                 case 100200001:
                 case 100200002:
                 case 100200020:
                 case 100200021:
                	 tip = ResourceHelper.getString(R.string.errcode_delete_message);
                	 break;

                 case 100500020:
                     tip = ResourceHelper.getString(R.string.errcode_100500020);
                     break;
                 
                 case -65296:
                	 // These large negative codes sit in the same switch as the server codes. Each
                	 // maps to a share or login text, and -65284 and -65285 share the
                	 // login_google_fail text.
                	 tip = ResourceHelper.getString(R.string.errcode_share_error);
                	 break;
                 
                 case -65297:
                	 tip = ResourceHelper.getString(R.string.errcode_share_cancel);
                	 break;
                	 
                 case -65281:
                	 tip = ResourceHelper.getString(R.string.errcode_login_error);
                	 break;
                	 
                 case -65282:
                	 tip = ResourceHelper.getString(R.string.errcode_login_cancel);
                	 break;
                	 
                 case -65285:
                 case -65284:
                	 tip = ResourceHelper.getString(R.string.errcode_login_google_fail);
                	 break;
                     
                 default:
                     // Any unlisted code, positive or negative, ends here, so tip is always
                     // assigned before the return.
                     tip = ResourceHelper.getString(R.string.errcode_default_tip);
                     break;
                
			}
		}
		return tip;
	}
	
}
