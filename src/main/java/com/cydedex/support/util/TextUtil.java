/*
 * Static helpers with no instance state: GMT date formatting, bitmap save/scale/decode, network
 * and Wi-Fi lookups through Android system services and the ARP table, string and password checks,
 * color and temperature conversion, bit operations, file copying, SMS and email intents, and
 * version comparison. The gateway helpers chain: getGatewayMac calls getGatewayIp, which uses
 * getDhcpInfo and intToIp, then looks the address up with getMacByIp. The only shared values are
 * the static thresholds read by the two range-normalizing methods. Several network and file
 * helpers catch exceptions, print the trace and return null, false or an empty string.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtil
{
	/**
	 * Index 0 is Sunday, so a Calendar.DAY_OF_WEEK value (SUNDAY is 1) must be reduced by one
	 * before indexing.
	 */
	public static String[] WEEK_DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	static int MAX_LEVEL_HIGH = 90;
	/**
	 * Works out to (90 + 10) / 2 = 50; normalizeHighRange uses it as the lower bound for the high
	 * value.
	 */
	static int MID_LEVEL = (MAX_LEVEL_HIGH + 10) / 2;

	static int LOW_LEVEL_MIN = 32;
	/**
	 * Works out to 32 - 22 = 10; normalizeLowRange compares the high value against it.
	 */
	static int LOW_LEVEL_MAX = LOW_LEVEL_MIN - 22;

	static int TIMEOUT_MS = 4000;
	 /**
	  * 将当前时间戮decorator为时分秒形式
	  */
	 public static String formatTime(long time){
	     Calendar calendar = Calendar.getInstance();
	     calendar.setTimeInMillis(time);
	     // The zone is set after the millis, so the instant is kept and only the fields are read
	     // in GMT; output does not depend on the device zone, e.g. 0 gives 12:00:00 with the AM
	     // marker.
	     calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	     CharSequence timeStr = DateFormat.format("hh:mm:ss a", calendar);	    
	     return timeStr.toString();
	 }
	 
	
	 public static String formatDate(long time)
	 {
		 Calendar calendar = Calendar.getInstance();
	     calendar.setTimeInMillis(time);
	     // Same GMT handling as formatTime; 0 formats as 01-01-1970.
	     calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		 CharSequence timeStr = DateFormat.format("MM-dd-yyyy", calendar);
	     return timeStr.toString();
	 }

    public static boolean saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format)
    {
    	// Null or empty paths return false without touching the file system; the quality is fixed
    	// at 90.
    	if(!TextUtils.isEmpty(filePath))
    		return saveBitmapToFile(new File(filePath), bitmap, format, 90);
    	return false;
    }
	 
    /**
     * save bitmap to File
     */
	public static boolean saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat comFormat, int quality)
	{
		boolean rc = false;

		if((null != file) && (null != bitmap))
		{
			FileOutputStream fileOutStream = null;

			try
			{

				// Opening the stream creates the file or truncates an existing one before anything
				// is compressed.
				fileOutStream = new FileOutputStream(file);

				// A null format falls back to JPEG.
				if(null == comFormat)
				{
					comFormat = Bitmap.CompressFormat.JPEG;
				}

				// The result is whatever compress reports; PNG output ignores the quality value.
				rc = bitmap.compress(comFormat, quality, fileOutStream);
				fileOutStream.flush();
				
			}
			catch(FileNotFoundException e)
			{
				rc = false;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				rc = false;
				e.printStackTrace();
			}
			finally
			{
				// Runs on success and failure, so the stream is closed whenever it was opened.
				if(null != fileOutStream)
				{
					try
					{
						fileOutStream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return rc;
	}
	
	/**
	 * 缩放图片
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int destWidth, int destHeight)
	{
		Bitmap newBitmap = null;
	    if(null == bitmap) return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix matrix = new Matrix();
		// Scale factors are target over source, e.g. 200x100 to 100x100 gives 0.5 horizontally and
		// 1.0 vertically.
		float scaleWidth = ((float) destWidth) /w;
		float scaleHeight = ((float)destHeight)/h;

		matrix.postScale(scaleWidth, scaleHeight);

        // The matrix is applied to the whole source; the last argument enables filtering while
        // scaling.
        newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        
		return newBitmap;
	}
	
	/**
	 * 解析文件为位图
	 */
	public static Bitmap decodeBitmapFile(String bitmapPath)
	{
		Bitmap bitmap =null;
		File file = new File(bitmapPath);
		// A missing file returns null before any decoding.
		if(!file.exists())
		{
			return bitmap;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();		
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// This pass only fills options.outWidth and outHeight without allocating pixels; the flag
		// is cleared before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapPath, options);
		options.inJustDecodeBounds = false;
		try
		{
			
			// Catching Throwable also covers OutOfMemoryError on large images, leaving the result
			// null.
			bitmap = BitmapFactory.decodeFile(bitmapPath, options);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * 判断是否有网络
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		// stays true when the lookup itself throws
		boolean rc = true;
		try
		{
			NetworkInfo info = getConnectedNetworkInfo(context);	
			// Returns false when no connected network is found or it reports not connected.
			if(info == null || !info.isConnected())
			{
				rc = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return rc;
	}
	
	/** whether wifi is connected */
	public static boolean isWifiConnected(Context context)
	{
		boolean result = false;
		NetworkInfo netInfo = getConnectedNetworkInfo(context);
		// Not wrapped in try, so a failure in the lookup propagates to the caller.
		if(null != netInfo && ConnectivityManager.TYPE_WIFI == netInfo.getType())
		{
			result = true;
		}
		return result;
	}
	
	/** get connection info */
	public static WifiInfo getWifiInfo(Context context)
	{
		WifiInfo result = null;
		try
		{
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Returns null when Wi-Fi is off, the manager is missing or the call throws.
			if((null != mWifiManager) && mWifiManager.isWifiEnabled())
			{
				result = mWifiManager.getConnectionInfo();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getWifiBssid(Context context)
	{
		String result = null;
		WifiInfo info = getWifiInfo(context);
		if(null != info && null != info.getBSSID())
		{
			// The BSSID is uppercased with the default locale, as allowed by the SuppressLint
			// annotation.
			result = info.getBSSID().toUpperCase();
		}
		return result;
	}
	/** get dhcp info */
	public static DhcpInfo getDhcpInfo(Context context)
	{
		DhcpInfo result = null;
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// No null check here, so a missing WifiManager throws; null is returned when Wi-Fi is
		// disabled.
		if(mWifiManager.isWifiEnabled())
		{
			result = mWifiManager.getDhcpInfo();
		}
		return result;
	}
	
	/** get gateway Ip */
	public static String getGatewayIp(Context context)
	{
		String result = null;
		DhcpInfo info = getDhcpInfo(context);
		if(null != info)
		{
			// The DHCP gateway is an int in little-endian byte order, converted by intToIp.
			result = intToIp(info.gateway);
		}
		return result;
	}
	
	/** get gateway Mac */
	public static String getGatewayMac(Context context)
	{
		String result = null;
		String ip = getGatewayIp(context);
		// A null gateway IP passes through getMacByIp, which then returns null.
		String gatewayMac = getMacByIp(ip);
		if(!isStringEmpty(gatewayMac))
		{
			result = gatewayMac.toUpperCase();
		}
		return result;
	}
	
	public static String getMacByIp(String ip)
	{
		String result = null;
		if(null != ip)
		{
			BufferedReader bufferedReader = null;
			try
			{
				// Each line of the kernel ARP table lists IP, hardware type, flags, MAC and more,
				// separated by runs of spaces.
				bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while((line = bufferedReader.readLine()) != null)
				{
					String[] tokens = line.split(" +");
					if(null != tokens && tokens.length >= 4)
					{
						String t_ip = tokens[0];
						if(ip.equals(t_ip))
						{
							String t_macRaw = tokens[3];
							// Accepts only six two-character groups separated by colons; other
							// values leave the result null.
							if(t_macRaw.matches("..:..:..:..:..:.."))
							{
								result = t_macRaw;
							}
							// Stops at the first row with this IP even when its MAC did not match.
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(bufferedReader != null)
				{
					try
					{
						bufferedReader.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	public static boolean disconnectWifi(Context context)
	{
		boolean result = false;
		WifiInfo info = getWifiInfo(context);
		if(null == info)
		{
			result = false;
		}
		else
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// The current network is disabled first; the returned result comes from disconnect
			// alone.
			wifiManager.disableNetwork(info.getNetworkId());
			result = wifiManager.disconnect();
		}
		return result;
	}
	
	public static String intToIp(int i)
	{
		// Reads the low byte first, e.g. 0x0101A8C0 gives 192.168.1.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
				+ ((i >> 24) & 0xFF);
	}
	
	
	/**
	 * Prefers the first entry that is connected with state CONNECTED and falls back to the active
	 * network, which may be null.
	 */
	private static NetworkInfo getConnectedNetworkInfo(Context context)
	{
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo[] NetInfos =  conMan.getAllNetworkInfo();
		NetworkInfo netInfo = null;
		for(NetworkInfo info : NetInfos)
		{
			if( (null != info) && info.isConnected())
			{
				if(info.getState() == NetworkInfo.State.CONNECTED)
				{
					netInfo = info;
					break;
				}
			}
		}
		
		if(netInfo == null)
		{
			// Reached when no entry passed both checks.
			netInfo = conMan.getActiveNetworkInfo();
		}
		
		return netInfo;
	}
	
	public static boolean objectEquals(Object a, Object b)
	{
		// Null equals only null; otherwise a's equals decides.
		return (a == null) ? (b == null) : a.equals(b);
	}	
	
	public static boolean isListEmpty(List<?> list)
	{
		return null == list || list.isEmpty();
	}

	public static boolean isSetEmpty(Set<?> set)
	{
		return null == set || set.isEmpty();
	}
	
	public static boolean isMapEmpty(Map<?, ?> map)
	{
		return null == map || map.isEmpty();
	}
	
	public static <T> boolean isArrayEmpty(T T_array[])
	{
		// Null or zero length counts as empty.
		return null == T_array || T_array.length <= 0;
	}
	
	/**
	 * whether the string is empty
	 */
	public static boolean isStringEmpty(String string)
	{
		return null == string || string.length() == 0;
	}
	/**
	 * truncate string
	 * 
	 */
	public static String truncateString(String src, int length)
	{
		if(TextUtils.isEmpty(src))
			return src;
		String dest = src;
		if(src.length() > length)
			dest = src.substring(0, (length - 3 + 1))+"...";
		return dest;
	}

    public static boolean isValidEmail(String email) {
        boolean result = false;
        try {
            // Null or empty input throws here and is caught below, yielding false.
            if (email.charAt(0) == '_') return false;
            Pattern p = Pattern
                    .compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
            Matcher m = p.matcher(email);
            result = m.matches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	public static boolean isValidPassword(String password)
	{
		// With matches the whole string must be 6 to 20 characters, none a line break, and include
		// at least one word character.
		String pattern = "((?=.*\\w).{6,20})";
		if(password.matches(pattern))
		{
			return true;
		}
		
		return false;
	}

	public static boolean isStrongPassword(String password)
	{
		boolean result = false;
		if(null != password)
		{
			String p_passwordDigitPattern = ".*\\d+.*";
			String p_passwordLowerPattern = ".*[a-z]+.*";
			String p_passwordUpperPattern = ".*[A-Z]+.*";
			// Only 8 to 15 characters qualify; "abc12345" passes with a digit and a letter,
			// "abcdefgh" stops at a count of 1.
			if( (password.length() >= 8) && (password.length() <= 15))
			{
				int count = 0;
				if(password.matches(p_passwordDigitPattern))
				{
					count += 1;
				}
				if(password.matches(p_passwordLowerPattern) || password.matches(p_passwordUpperPattern))
				{
					count += 1;
				}
				
				if(count >= 2)
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	public static boolean isAlnumChineseOnly(String caption)
	{
		// 验证是中文，或英文大写，或小写，或数字, 或下划线，或空格, 或横线
		String temp = caption.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "");
		// Every pattern piece may match empty, so replaceAll removes each character in any listed
		// class; anything left means another character was present. An empty string returns true,
		// null throws.
		if (temp.length() == 0)
		{
			return true;
		}
		
		return false;
	}

	public static boolean isSpecialCharsOnly(String caption)
	{
		// Removes the same classes as isAlnumChineseOnly, leaving only other characters.
		String src = caption.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "");
		Logger.debug("src:" + src);
		Pattern p = Pattern.compile("[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]"); // 按指定模式在字符串查找
		Matcher m = p.matcher(src); // 获取 matcher 对象
		// The listed punctuation is then removed and the rest trimmed; true when nothing remains,
		// e.g. "abc!@" gives "" and returns true.
		String newString = m.replaceAll("").trim();  // 过滤特殊字符
		Logger.debug("newString src:" + newString);
		return newString.length() == 0;
	}

	public static boolean hasSpecialChar(String password)
	{
		boolean result = false;
		if(null != password)
		{
			String pattern = ".*[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]+.*"; // verify if has special char
			// Outside 8 to 15 characters the answer is false even when a listed character is
			// present.
			if((password.length() >= 8) && (password.length() <= 15))
			{
				result = password.matches(pattern);
			}
		}
		return result;
	}
	
	public static String getSystemLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public static boolean isChineseLanguage()
	{
		String language = getSystemLanguage();
		// Matches only the bare language code, independent of the country part of the locale.
		if(language.equalsIgnoreCase("zh"))
		{
			return true;
		}
		return false;
	}
	
	public static int rgbToColor(int[] rgb)
	{
		// Needs at least three entries; Color.rgb sets alpha to 0xFF.
		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}

	public static int[] colorToRgb(int color)
	{
		int [] rgb = new int[3];
		// Alpha bits are masked off; 0xFF336699 gives {0x33, 0x66, 0x99}.
		rgb[0] = (color & 0xff0000) >> 16;
		rgb[1] = (color & 0x00ff00) >> 8;
		rgb[2] = (color & 0x0000ff) >> 0;
		return rgb;
	}

	public static String formatCountK(int count)
	{
		// Values below 100000, negatives included, print as-is; otherwise integer thousands, e.g.
		// 123456 becomes "123k".
		if( count < 100000)
			return String.valueOf(count);
		else
			return String.valueOf(count / 1000) + "k";
	}

	// F = 1.8 * C + 32
	public static int celsiusToFahrenheitRounded(int celsius) {
		// 25 gives 77; half values round up via Math.round.
		return (int) Math.round(celsius * 1.8 + 32.0);
	}
	
	public static double celsiusToFahrenheit(double celsius) {
		return celsius * 1.8 + 32.0;
	}

	// C = (F - 32) / 1.8
	public static int fahrenheitToCelsiusRounded(int fahrenheit) {
		// The subtraction is done on ints before dividing by 1.8, e.g. 77 gives 45 / 1.8 = 25.
		return (int) Math.round((fahrenheit - 32) / 1.8);
	}

	public static double fahrenheitToCelsius(double fahrenheit) {
		return (fahrenheit - 32.0) / 1.8;
	}

	public static int fahrenheitToCelsiusRoundedD(double fahrenheit) {
		return (int) Math.round((fahrenheit - 32.0) / 1.8);
	}

	public static int roundToInt(double value) {
		return (int) Math.round(value);
	}
	
	public static int roundFloat(float value) {
		return Math.round(value);
	}

	// 2 for Chinese, 1 otherwise
	public static int getLanguageType() {
		return isChineseLanguage() ? 2 : 1;
	}

	// minimum difference of 2 degrees
	public static Integer[] normalizeLowRange(int lowC, int highC) {
		// Both inputs are converted Fahrenheit to Celsius; roundFloat does not change these int
		// values.
		int intLowC = roundFloat(fahrenheitToCelsiusRounded(lowC));
		int intHighC = roundFloat(fahrenheitToCelsiusRounded(highC));

		// Example: 77 and 78 become 25 and 26, differ by 1, and low is below 32, so low rises to
		// 26, giving {26, 26}.
		if( Math.abs(intLowC - intHighC) < 2) {
			if(intLowC < LOW_LEVEL_MIN) {
				intLowC++;
			}
			else if( intHighC > LOW_LEVEL_MAX ) {
				intHighC--;
			}
		}
		return new Integer[] { intLowC, intHighC };
	}

	// minimum difference of 3 degrees
	public static Integer[] normalizeHighRange(int lowC, int highC) {
		// Both inputs are converted Celsius to Fahrenheit; 25 and 26 become 77 and 79.
		int intLowC = roundFloat(celsiusToFahrenheitRounded(lowC));
		int intHighC = roundFloat(celsiusToFahrenheitRounded(highC));

		// Only one of these adjustments runs, first pulling low down when above 90, otherwise
		// raising high when below 50.
		if( intLowC > MAX_LEVEL_HIGH ) {
			intLowC--;
		}
		else if( intHighC < MID_LEVEL ) {
			intHighC++;
		}

		// With 77 and 79 the difference is 2, low is below 90, so low becomes 78, giving {78, 79}.
		if( Math.abs(intLowC - intHighC) < 3) {
			if(intLowC < MAX_LEVEL_HIGH) {
				intLowC++;
			}
			else if( intHighC > MID_LEVEL ) {
				intHighC--;
			}
		}
		return new Integer[] { intLowC, intHighC };
	}

	/**
	 * bitCheck
	 * 若位位1,返回true,否则返回false;
	 */
	public static boolean isBitSet(long source, int i)
	{
		// The shift count is taken modulo 64 for a long, so i = 64 tests bit 0.
		if ((1L << i & (source)) != 0)
			return true;
		return false;
	}
	
	/**
	 * 若位位1,返回1,否则返回0;
	 */
	public static int getBit(long n, int i)
	{
		if ((1L << i & n) != 0)
			return 1;
		else
			return 0;
	}
	
	
	public static int countBits(long n)
	{
		int count = 0;
		// Checks all 64 positions, so negative values count their sign bit too.
		for (int i = 63; i >= 0; i--)
		{
			if ((1L << i & n) != 0)
			{
				count++;
			}
		}
		// The count is logged at error level on every call.
		Logger.error("count = " + count);
		return count;
	}
	
	
	/**
	 * 置位,把一个位置位bit(0 or 1),位置为pos
	 */
	public static long setBit(long n, int bit, int pos)
	{
		// Only ORs, so bit 0 leaves n unchanged and cannot clear an existing bit.
		return (n | ((long)bit<<pos) );
	}
	
	
	/**
	 * 清位,清指定位
	 */
	public static int clearBit(int n, int i)
	{
		// Works on int, so the shift count is taken modulo 32.
		return n & ~(1 << i);
	}
	
	
	
	/**
	* @param source 源值
	* @param pos 要变换的位 0开始
	* @param len 长度
	*/
	public static long flipBit(long source, int pos, int len)
	{
		long result = 0;
		// Rebuilds only the low len bits and inverts the one at pos; higher bits are dropped, e.g.
		// 0b1011 with pos 1 and len 3 gives 0b001.
		for(int i=0; i<len; i++)
		{
			if(i == pos)
				result = setBit(result, (getBit(source, i) == 1) ? 0 : 1, i);
			else
				result = setBit(result, getBit(source, i), i);
		}
		return result;
	}

	/**
	 * 复制文件
	 * @param sFile
	 *            源文件
	 * @param tFile
	 *            目标文件
	 */
	public static void copyFile(String sFile, String tFile) {
		try {
			int l;
			File source = new File(sFile);
			// A missing source copies nothing and reports nothing.
			if (source.exists()) {
				InputStream in = new FileInputStream(sFile);
				FileOutputStream out = new FileOutputStream(tFile);
				// Copies in 1444-byte chunks, writing exactly the count each read returned.
				byte[] buf = new byte[1444];
				while ((l = in.read(buf)) != -1) {
					out.write(buf, 0, l);
				}
				in.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		}
	}

	public static void sendSms(Context context, String to, String body){
	    // The smsto URI fixes the recipient and the sms_body extra pre-fills the message.
	    Uri uri = Uri.parse("smsto:" + to);
	    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
	    smsIntent.putExtra("sms_body", body);
	    context.startActivity( smsIntent);
	}

	/******************************************************************************** 
	 *  description: send mail
	 *
	 *  parameters:
	 *		[1] Context context
	 *		[2] String mailTo
	 *		[3] String subject
	 *		[4] String emailText
	 *
	 *  return:
	 *		void
	 *******************************************************************************/
	public static void sendEmail(Context context, String mailTo, String subject, String emailText)
	{
		// ACTION_SENDTO with a mailto URI limits the chooser to email handlers.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"+mailTo));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
	    
	    context.startActivity(emailIntent);
	}
	
	public static String getSimCountryCode(Context context)
	{
		String simCountryCode = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure, including a null ISO value, leaves the empty string.
			simCountryCode = tm.getSimCountryIso().toUpperCase();
		}
		catch (Exception e)
		{
		}
		return simCountryCode;
	}

	public static int compareVersions(String oldVersion, String newVersion) {
		// Returns 1 when oldVersion is newer, -1 when older and 0 when equal.
		if(oldVersion.equals(newVersion)) {
			return 0;
		}

		// 1.0 < 1.1 1.1.0.1 < 1.1.0.2 1.0.9 > 1.0.8
		boolean isGreater = false;
		// Splits on dots and underscores; a non-numeric part makes parseLong throw, which is not
		// caught.
		String [] cur = oldVersion.split("[._]");
		String [] update = newVersion.split("[._]");
		int length = Math.min(cur.length, update.length);
		int pos = 0;
		long diff = 0;
		for(pos = 0; pos < length; pos++) {
			// The first differing part decides, e.g. 1.0.9 against 1.0.8 gives 1.
			diff = Long.parseLong(cur[pos]) - Long.parseLong(update[pos]);
			if(diff != 0) {
				isGreater = (diff > 0);
				break;
			}
		}
		if(diff == 0) {
			for(int i = pos; i < cur.length; i++) {
				if(Long.parseLong(cur[i]) > 0) {
					isGreater = true;
					return 1;
				}
			}
			for(int i = pos; i < update.length; i++) {
				if(Long.parseLong(update[i]) > 0) {
					isGreater = false;
					return -1;
				}
			}
			return 0;
		}
		return isGreater ? 1 : -1;
	}

	public static boolean isWifiEnabled(Context context) {
		boolean result = false;
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A missing manager is treated as disabled.
		if (null != mWifiManager) {
			result = mWifiManager.isWifiEnabled();
		}
		return result;
	}
}
