/*
 * Shows a light device's colour as hue, saturation and brightness, and sends the edited colour
 * back to the device. The hue comes from the colour picker, the saturation from the loop view as a
 * percent, and the value from the brightness bar. All three write into one shared HSV array, so
 * each send combines the latest of the three. The composed colour goes to the hosting
 * LightControlActivity as an "r,g,b" string. Static helpers turn the device's JSON colour
 * templates into packed colours and pick the one its colour id selects.
 */
package com.cydedex.ui.light;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灯光颜色、饱和度与亮度调节界面
 */
public class LightColorFragment extends SwipeBackFragment

		implements BrightnessBar.OnBrightnessChangedListener, ColorPicker.OnColorPickerChangedListener,  LoopView.OnItemSelectedListener,LoopView.motionAction_up_listener
{

	private View contentView;
	
	private ColorPicker colorPicker;

	private LoopView loopView;

	private BrightnessBar brightnessBar;

	/**
	 * The last colour composed from hsvValues. actionUpListener sends this value when the
	 * saturation drag ends.
	 */
	private int color;

	/**
	 * Holds hue, saturation and value in Color.colorToHSV order. It starts fully saturated and
	 * bright, and showDeviceColor overwrites it from the device colour.
	 */
	private float[] hsvValues = new float[] { 0f, 1f, 1f };
	
	private float brightness;

	/**
	 * The popup shows the saturation percent while the loop view is dragged. popupView is inflated
	 * once and reused, while popupWindow is rebuilt after each dismissal.
	 */
	private TextView popupValueText;
	private PopupWindow popupWindow;
	private View popupView;
	
	private TextView brightnessText;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) 
	{
		// The views are looked up and the listeners registered before the device colour is loaded,
		// because showDeviceColor writes straight into colorPicker, brightnessBar, loopView and
		// brightnessText.
		contentView = inflater.inflate(R.layout.fragment_color, container, false);
		findViews();
		showDeviceColor();
		return contentView;
		
	}
	
	private void findViews()
	{
		colorPicker = (ColorPicker) contentView.findViewById(R.id.picker);
		loopView = (LoopView) contentView.findViewById(R.id.loopview);
		brightnessText = (TextView)contentView.findViewById(R.id.tv_brightness);
		brightnessBar = (BrightnessBar) contentView.findViewById(R.id.bb_brightness);
			
		setListeners();
	}
	
	private void showDeviceColor()
	{

		DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDeviceItem();
		color = getDeviceColor(deviceItem);
		// 通过颜色设置对应的位置
		Color.colorToHSV(color, hsvValues);
		Logger.debug("mColor new=" + color);
		colorPicker.setColorAngle(hsvValues[0]);

		// The bar is tinted with the picker's hue colour, so it must follow setColorAngle.
		brightnessBar.setColor(colorPicker.getColor());

		float bright = getBrightness();
		brightnessBar.setBrightness(bright);
		// Saturation maps to a loop position of 0 to 100, so 0.456 rounds to 46.
		loopView.setPosition(Math.round(hsvValues[1] * 100));
		brightnessText.setText(getString(R.string.text_color_fragment_brightness,(int)(bright*100) + "%"));
	
	}
	
	private void setListeners()
	{
		colorPicker.setOnColorPickerChangedListener(this);
		loopView.setListener(this);
		loopView.setMotionUp(this);
		brightnessBar.setOnBrightnessChangedListener(this);
	}
	
	public static int getDeviceColor(DeviceItem deviceItem)
	{

		int color = 0x000000;
		// This call also fills deviceItem.color_templates as a side effect.
		int[] defColorItms = loadColorTemplates(deviceItem);
		if (defColorItms != null)
		{
			// color_id counts from 1, so id 3 reads index 2. An id of 0 or below falls back to the
			// first template.
			if (deviceItem.color_id >= 1)
			{
				color = defColorItms[deviceItem.color_id - 1];
			}
			else
			{
				color = defColorItms[0];
			}

		}
		return color;
	}
	
	public static int[] loadColorTemplates(DeviceItem deviceItem)
	{
		try
		{
			if (!TextUtils.isEmpty(deviceItem.color_template_list))
			{
				JSONObject jobj = new JSONObject(deviceItem.color_template_list);
				int count = jobj.length();

				if (count <= 0)
				{
					return null;
				}
				// Keys are read as "1" to "count", in that order, into slot key minus 1.
				for (int i = 0; i < count; i++)
				{
					String str = jobj.getString(String.valueOf(i + 1));
					int[] rgbValues = null;
					String[] rgbStr = str.split(",");
					rgbValues = new int[rgbStr.length];
					Logger.debug("mColor======nrgb=" + str);
					for (int j = 0; j < rgbStr.length; j++)
						rgbValues[j] = Integer.parseInt(rgbStr[j]);
					// Entries with fewer than three numbers are skipped, which leaves that slot as
					// it was.
					if (rgbValues.length > 2)
					{
						deviceItem.color_templates[i] = TextUtil.rgbToColor(rgbValues);
					}

				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// If the list text is empty, the existing array is returned unchanged.
		return deviceItem.color_templates;
	}
	
	
	public static String getDeviceColorString(DeviceItem deviceItem)
	{
		int color = LightColorFragment.getDeviceColor(deviceItem);
		int[] rgbValues = TextUtil.colorToRgb(color);

		return rgbValues[0] + "," + rgbValues[1] + "," + rgbValues[2];
	}
	
	private float getBrightness()
	{
		float bright = hsvValues[2];
		// The value is clamped to [0.01, 1], so a black device colour (V = 0) still shows 1%
		// rather than an empty bar.
		if(bright < 0.01f)
		{
			bright = 0.01f;
		}
		else if(bright > 1)
		{
			bright = 1;
		}
		return bright;
	}

	@Override
	protected void initViews()
	{
		

	}


	
	
	
	@Override
	protected void initData(Bundle savedInstanceState)
	{
		
	}
	

	
	@Override
	public void onColorPickerChanged(float hue, boolean currentColor) 
	{
		LightControlActivity activity = ((LightControlActivity) getActivity()); 
		activity.getDeviceItem();
		boolean hueChange = false;
		// A colour is sent only when the hue really moved, so repeated callbacks at the same angle
		// send nothing.
		if(hsvValues[0] != hue){
			hueChange = true;
		}
		hsvValues[0] = hue;
		brightnessBar.setColor(colorPicker.getColor());

		color = Color.HSVToColor(hsvValues);
		
		int[] rgbs = TextUtil.colorToRgb(color);
		String strColor = rgbs[0] + "," + rgbs[1] + "," + rgbs[2];
			if(hueChange){
				activity.applyColor(strColor, 1, null, 1, -1, 2, null);
			}
	}

	
	@Override
	public void onItemSelected(int index,boolean isUp) 
	{
        // Position 0 is ignored, so the loop view never sets saturation to zero.
        if(index<=0){
        	return;
        }

		// isUp only drives the popup. The new saturation is stored here but is sent later, in
		// actionUpListener.
		if(isUp){
			if(popupWindow != null){
			  updatePopup(loopView, index);
			}else{
				createPopup(loopView, index);
			}
		}
        // For example, index 45 gives a saturation of 0.45.
        float saturation = index/100.0f;
		hsvValues[1] =  saturation;
		color = Color.HSVToColor(hsvValues);
	}
	
	private void updatePopup(View view, int value) {
		float ypos = view.getHeight();
		float xpos = view.getWidth();
		String str = String.valueOf(value);
		
		popupValueText.setText(str+ "%");
		// The popup is shifted right by a quarter of the view's width and lifted by the view's
		// height plus its own height, so it sits above the loop view.
		popupWindow.showAsDropDown(view, (int)xpos/4, -((int)ypos+popupWindow.getHeight()));
    }
	
	private void createPopup(View view, int value) {
		float ypos = view.getHeight();
		float xpos = view.getWidth();
		// A view that has not been laid out yet has a height of 0, so no popup is shown.
		if(ypos == 0)
		{
			return;
		}
		if (popupView == null) {
			popupView = LayoutInflater.from(getActivity()).inflate(R.layout.light_pop_window, null);
		}
		
		popupValueText = (TextView) popupView.findViewById(R.id.light_bright_num);
		
		//创建PopupWindow对象
		int width = (int)getResources().getDimension(R.dimen.popup_w);
		int height = (int)getResources().getDimension(R.dimen.popup_h);
		popupWindow = new PopupWindow(popupView, width, height, true);
		//设置PopupWindow焦点
		popupWindow.setFocusable(false);
		//设置PopupWindow外部不可触摸
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupValueText.setText(String.valueOf(value) + "%");
		int ypadding = (int)getResources().getDimension(R.dimen.popup_y);
		popupWindow.showAsDropDown(view, 0, -ypadding);
    }
	
	@Override
	public void onBrightnessChanged(float brightness, boolean currentColor) 
	{
		
		this.brightness = brightness;
		// The percent is the truncated brightness times 100, so 0.257 shows as 25.
		brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness,(int)(this.brightness * 100)+"")));
		LightControlActivity controlActivity = (LightControlActivity) getActivity();
		hsvValues[2] = brightness;
		color=Color.HSVToColor(hsvValues);
		
		int[] rgbs = TextUtil.colorToRgb(color);
		String strColor = rgbs[0] + "," + rgbs[1] + "," + rgbs[2];
		// Only callbacks flagged currentColor send the colour, while others just update the text
		// and hsvValues.
		if( currentColor )
		{
			controlActivity.applyColor(strColor, 1, null, 1, -1, 2, new LightControlActivity.ActionCallback()
			{
				
				@Override
				public void onComplete() {

					
				}
			});
		}
		
		

	}
	
	@Override
	public void actionUpListener(boolean UpOrdown) 
	{

		if(UpOrdown){
			createPopup(loopView, loopView.getSelectedItem());
		}else{
			// A release sends the colour only while a popup is showing. Clearing popupWindow makes
			// the next drag build a fresh popup.
			if (popupWindow != null && popupWindow.isShowing()) {
		        popupWindow.dismiss();
		        popupWindow = null;
		        LightControlActivity activity = ((LightControlActivity) getActivity()); 
				int[] rgbs = TextUtil.colorToRgb(color);
				String strColor = rgbs[0] + "," + rgbs[1] + "," + rgbs[2];
				activity.applyColor(strColor, 1, null, 1, -1, 2, null);
		    }
		}
	}		

}
