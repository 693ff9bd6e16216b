/*
 * Holds a lamp's settings and converts its colour data between JSON, "r,g,b" strings and packed
 * colour ints. The colour ring is kept as a JSON string in color_template_list. getColor_templates
 * re-parses it into color_templates on each call, getCurrentColor picks the slot named by
 * color_id, and getCurrentRgbColor turns that colour back into text. updateColorTemplates rewrites
 * key "1", and the next parse picks that up, while theme colours come from a fixed switch rather
 * than the JSON.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

public class LampItem extends CameraItem {
	private static final long serialVersionUID = 1L;
	
	
    public final static int SWITCH_STATE_ON        = 1;
    public final static int SWITCH_STATE_OFF       = 2;
    public final static int SWITCH_STATE_AUTO      = 3;
    
	public int      light_switch                   = SWITCH_STATE_ON;//1:open,2:close,3:auto
	public int      white_switch                   = SWITCH_STATE_ON;//1:open,2:close,3:auto
	public int      breathe_switch                 = SWITCH_STATE_ON;//1:open,2:close,3:auto
	public String   rgb                            = null;
	public int      color_template_id              = 1;
	/** 获取色环，格式:{"1":"0,0,255","2":"4,4,232"......} */
	public String   color_template_list            = null;	
	public int      light_brightness               = 0;
	public int      color_id                       = 1;
	
    public int      theme_id                       = 49;
    
    /**
     * Cache filled by getColor_templates: JSON key "1" goes to slot 0 and "2" to slot 1, and any
     * slot that is never written keeps its old value, which is 0 at the start.
     */
    @ExcluderAnnotation
	public int[]    color_templates                = new int[6];
	
	public String sunrise = null;
	public String sunset  = null;
	public int light_schedule = 0;
	
	public LampItem(String itemId, int itemType) {
		super(itemId, itemType);
	}

	public int[] getColor_templates() {
		
		try {
			
			if(!TextUtils.isEmpty(color_template_list)) {
			
				JSONObject mObject = new JSONObject(color_template_list);
				// An empty object "{}" returns null instead of the array, and getCurrentColor then
				// yields 0.
				if(mObject.length()<=0)
					return null;
				
				// Keys are fetched as "1", "2", … up to the object's size. If one of them is
				// absent, getString throws, the catch below swallows it, and the slots filled so
				// far are returned.
				for (int i=0;i<mObject.length();i++) {
					String nColor = mObject.getString(String.valueOf(i+1));
					String[] mRgb = nColor.split(",");
					int[] rgb = new int[mRgb.length];
					Logger.debug("mColor======nrgb="+nColor);
					for (int j=0;j<mRgb.length;j++) {
						rgb[j] = Integer.parseInt(mRgb[j]);
					}
					// Entries with fewer than three comma-separated parts leave their slot
					// unchanged.
					if(rgb.length>2)
						color_templates[i] = TextUtil.rgbToColor(rgb);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return color_templates;
	}
	
    public int getCurrentColor() {
		int mColor = 0;
		int[] mTemplates = getColor_templates();
		// A color_id of 3 reads slot 2, and a color_id of 0 or below falls back to slot 0.
		if(mTemplates!=null)
		   mColor = color_id>=1?mTemplates[color_id-1]:mTemplates[0];
		
		Logger.debug("mColor new=2+"+mColor);
    	return mColor;
    }
    
    public String getCurrentRgbColor() {
    	int[] mRgb = TextUtil.colorToRgb(getCurrentColor());
        return mRgb[0]+","+mRgb[1]+","+mRgb[2];
    }
    
    public int getLightSwitch() {
    	return light_switch;
    }
    
    public String getSunrise() {
		return sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public int getThemeColor(int theme) {
    	String[] mRgb = getThemeRgbColor(theme).split(",");
		int[] rgb = new int[mRgb.length];
		for (int j=0;j<mRgb.length;j++) {
			rgb[j] = Integer.parseInt(mRgb[j]);
		}
    	return TextUtil.rgbToColor(rgb);
    }
    
    public int getThemeIndex() {
    	return theme_id;
    }
    
    public String getThemeRgbColor() {
    	return getThemeRgbColor(getThemeIndex());
    }
    
    public String getThemeRgbColor(int theme) {
    	String color;
    	
    	// Themes 50 to 56 each map to a fixed "r,g,b" string. Any other value, such as the default
    	// theme_id of 49, gets the same string as theme 50.
    	switch (theme) {
		case 50:
			color = "255,50,0";
			break;
		case 51:
			color = "255,0,7";
			break;
		case 52:
			color = "204,30,0";
			break;
		case 53:
			color = "255,120,0";
			break;
		case 54:
			color = "138,255,0";
			break;

		case 55:
			color = "88,0,255";
			break;

		case 56:
			color = "200,0,100";
			break;
			
		default:
			color = "255,50,0";
			break;
		}
    	return color;
    }
    
    public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}
    
    /**
     * 将用户最后使用的颜色保存为色环中的第一个颜色
     * @param rgb
     */
    public void updateColorTemplates(String rgb){
    	try {
			// A null list starts from an empty object, which gives {"1":rgb}. Otherwise the other
			// keys are kept and only "1" is replaced. Unparseable existing text is caught and
			// leaves the list as it was.
			JSONObject mObject = color_template_list == null ? new JSONObject() : new JSONObject(color_template_list);
			mObject.put("1", rgb);
			Logger.debug("mColor=======");
			Logger.debug("mColor======json="+mObject.toString());
			Logger.debug("mColor======rgb="+rgb);
			
			color_template_list = mObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
}
