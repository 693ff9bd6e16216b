/*
 * Shows nine light themes as icons, each paired with a selection mark, and applies a tapped theme
 * to the DeviceItem owned by the host activity. The host must be a LightOptionActivity, cast to on
 * each resume and click, and must implement LightColorFragment2.LightChangeListener, checked in
 * onAttach. A click edits breathe_switch, white_switch and color_template_id in place, stores them
 * in UserPrefs under keys prefixed with physical_id, redraws the marks and calls
 * onLightUpdated(2). updateSelection and refreshTheme maintain selectedThemeId, the id of the
 * highlighted icon, which onClick uses to ignore taps on the current theme.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class LightThemesFragment extends SwipeBackFragment implements View.OnClickListener
{
	/**
	 * Marks drawn to show the active theme; only updateSelection and refreshTheme change their
	 * visibility.
	 */
	private ImageView breathingSelected;

	private ImageView whiteSelected;

	private ImageView candleSelected;

	private ImageView roseSelected;

	private ImageView orangeSelected;

	private ImageView lemonSelected;

	private ImageView leafSelected;

	private ImageView renegadeSelected;

	private ImageView lavendersSelected;

	/**
	 * Tappable theme icons; their view ids are what onClick switches on and what selectedThemeId
	 * holds.
	 */
	protected ImageView breathingIcon;

	protected ImageView whiteIcon;

	protected ImageView candleIcon;

	protected ImageView roseIcon;

	protected ImageView orangeIcon;

	protected ImageView lemonIcon;

	protected ImageView leafIcon;

	protected ImageView renegadeIcon;

	protected ImageView lavendersIcon;

	public LightColorFragment2.LightChangeListener listener;

	/**
	 * View id of the highlighted icon, or -1 after a redraw that matched no theme.
	 */
	private int selectedThemeId;

	public static LightThemesFragment newInstance()
	{
		return new LightThemesFragment();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// Fails at attach time with a ClassCastException when the activity lacks the listener,
			// rather than on the first click.
			listener = (LightColorFragment2.LightChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		// Views are looked up right after inflation so the fields exist before onResume redraws
		// the marks.
		View root = inflater.inflate(R.layout.fragment_light_themes, container, false);
		findViews(root);
		return root;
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
	public void onResume()
	{
		super.onResume();

		// Redraws on every resume from the activity's current device, taking in changes made while
		// this fragment was not in front.
		DeviceItem device = ((LightOptionActivity) getActivity()).getDeviceItem();
		updateSelection(device);
	}

	public void findViews(View root)
	{
		breathingIcon = (ImageView) root.findViewById(R.id.light_breathing_id);
		whiteIcon = (ImageView) root.findViewById(R.id.light_white_id);
		candleIcon = (ImageView) root.findViewById(R.id.light_candle_id);
		roseIcon = (ImageView) root.findViewById(R.id.light_rose_id);
		orangeIcon = (ImageView) root.findViewById(R.id.light_orange_id);
		lemonIcon = (ImageView) root.findViewById(R.id.light_lemon_id);
		leafIcon = (ImageView) root.findViewById(R.id.light_leaf_id);
		renegadeIcon = (ImageView) root.findViewById(R.id.light_renegade_id);
		lavendersIcon = (ImageView) root.findViewById(R.id.light_lavenders_id);

		breathingSelected = (ImageView) root.findViewById(R.id.iv_breathing_selected);
		whiteSelected = (ImageView) root.findViewById(R.id.iv_white_selected);
		candleSelected = (ImageView) root.findViewById(R.id.iv_candle_selected);
		roseSelected = (ImageView) root.findViewById(R.id.iv_rose_selected);
		orangeSelected = (ImageView) root.findViewById(R.id.iv_orange_selected);
		lemonSelected = (ImageView) root.findViewById(R.id.iv_lemon_selected);
		leafSelected = (ImageView) root.findViewById(R.id.iv_leaf_selected);
		renegadeSelected = (ImageView) root.findViewById(R.id.iv_renegade_selected);
		lavendersSelected = (ImageView) root.findViewById(R.id.iv_lavenders_selected);

		breathingIcon.setOnClickListener(this);
		whiteIcon.setOnClickListener(this);
		candleIcon.setOnClickListener(this);
		roseIcon.setOnClickListener(this);
		orangeIcon.setOnClickListener(this);
		lemonIcon.setOnClickListener(this);
		leafIcon.setOnClickListener(this);
		renegadeIcon.setOnClickListener(this);
		lavendersIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// A tap on the icon already highlighted changes nothing, saves nothing and notifies no
		// one.
		if (selectedThemeId == view.getId())
			return;

		DeviceItem item = ((LightOptionActivity) getActivity()).getDeviceItem();
		switch (view.getId()) {
			case R.id.light_breathing_id:// "呼吸灯"
				// Breathing toggles breathe_switch between 1 and 2 and forces white_switch to 2;
				// for example (breathe 2, white 1) becomes (1, 2), which updateSelection marks as
				// breathing.
				item.white_switch = 2;
				if (item.breathe_switch == 1) {
					item.breathe_switch = 2;
				} else {
					item.breathe_switch = 1;
				}
				break;
			case R.id.light_white_id:// 白光
				// White mirrors breathing: white_switch toggles and breathe_switch is forced to 2.
				item.breathe_switch = 2;
				if (item.white_switch == 1) {
					item.white_switch = 2;
				} else {
					item.white_switch = 1;
				}
				break;
			case R.id.light_candle_id:// 蜡烛模式
				// Color themes set both switches to 2 and pick template 50 to 56; the breathing
				// and white branches leave color_template_id unchanged.
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 50;
				break;
			case R.id.light_rose_id:// 玫瑰模式
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 51;
				break;
			case R.id.light_orange_id:// 橙光模式
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 52;
				break;
			case R.id.light_lemon_id:// 柠檬模式
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 53;
				break;
			case R.id.light_leaf_id:// 绿叶模式
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 54;
				break;
			case R.id.light_renegade_id:
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 55;
				break;
			case R.id.light_lavenders_id:// 薰衣草模式
				item.breathe_switch = 2;
				item.white_switch = 2;
				item.color_template_id = 56;
				break;
			default:
				break;
		}

		// Saving runs before the redraw and the notification, so the prefs already hold the new
		// values when the listener hears 2.
		saveThemeSettings(item);
		updateSelection(item);
		listener.onLightUpdated(2);
	}

	private void saveThemeSettings(DeviceItem item)
	{
		// Keys are per device: a physical_id of "A1" gives "A1:light_theme_breathe_switch".
		UserPrefs.putInt(item.physical_id + ":light_theme_breathe_switch", item.breathe_switch);
		UserPrefs.putInt(item.physical_id + ":light_theme_white_switch", item.white_switch);
		UserPrefs.putInt(item.physical_id + ":light_theme_color_template_id", item.color_template_id);
	}

	/**
	 * Breathing is selected for (breathe 1, white 2) and white for (2, 1). Color templates 50–56
	 * count only for (2, 2). The resource flag decides only whether a mark is drawn;
	 * selectedThemeId is updated either way. When nothing matches, selectedThemeId becomes -1.
	 */
	public void updateSelection(DeviceItem device)
	{
		selectedThemeId = -1;
		if (device.breathe_switch == 1 && device.white_switch == 2) {
			if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
				breathingSelected.setVisibility(View.VISIBLE);
			selectedThemeId = R.id.light_breathing_id;
		} else {
			breathingSelected.setVisibility(View.INVISIBLE);
		}

		if (device.breathe_switch == 2 && device.white_switch == 1) {
			if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
				whiteSelected.setVisibility(View.VISIBLE);
			selectedThemeId = R.id.light_white_id;
		} else {
			whiteSelected.setVisibility(View.INVISIBLE);
		}

		// With both switches at 2, each template check hides its own mark on a mismatch, so at
		// most one of the seven stays visible and an id of 57 hides all seven.
		if (device.breathe_switch == 2 && device.white_switch == 2) {
			if (device.color_template_id == 50) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					candleSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_candle_id;
			} else {
				candleSelected.setVisibility(View.INVISIBLE);
			}

			if (device.color_template_id == 51) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					roseSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_rose_id;
			} else {
				roseSelected.setVisibility(View.INVISIBLE);
			}

			if (device.color_template_id == 52) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					orangeSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_orange_id;
			} else {
				orangeSelected.setVisibility(View.INVISIBLE);
			}

			if (device.color_template_id == 53) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					lemonSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_lemon_id;
			} else {
				lemonSelected.setVisibility(View.INVISIBLE);
			}

			if (device.color_template_id == 54) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					leafSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_leaf_id;
			} else {
				leafSelected.setVisibility(View.INVISIBLE);
			}

			if (device.color_template_id == 55) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					renegadeSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_renegade_id;
			} else {
				renegadeSelected.setVisibility(View.INVISIBLE);
			}

			if (device.color_template_id == 56) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					lavendersSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_lavenders_id;
			} else {
				lavendersSelected.setVisibility(View.INVISIBLE);
			}

		} else {
			// Outside the (2, 2) state every template mark is hidden, whatever color_template_id
			// holds.
			candleSelected.setVisibility(View.INVISIBLE);
			roseSelected.setVisibility(View.INVISIBLE);
			orangeSelected.setVisibility(View.INVISIBLE);
			lemonSelected.setVisibility(View.INVISIBLE);
			leafSelected.setVisibility(View.INVISIBLE);
			renegadeSelected.setVisibility(View.INVISIBLE);
			lavendersSelected.setVisibility(View.INVISIBLE);
		}
	}

	public void refreshTheme(int colorid)
	{
		// Above 6 the marks are redrawn in full from the activity's device; for 6 or below,
		// negatives included, all template marks are hidden even if color_template_id is still 50
		// to 56, and only breathing and white are reconsidered.
		if (colorid > 6) {
			updateSelection(((LightOptionActivity) getActivity()).getDeviceItem());
		} else {
			candleSelected.setVisibility(View.INVISIBLE);
			roseSelected.setVisibility(View.INVISIBLE);
			orangeSelected.setVisibility(View.INVISIBLE);
			lemonSelected.setVisibility(View.INVISIBLE);
			leafSelected.setVisibility(View.INVISIBLE);
			renegadeSelected.setVisibility(View.INVISIBLE);
			lavendersSelected.setVisibility(View.INVISIBLE);
			// Reset before the two checks below, so a device in neither the breathing nor the
			// white state leaves nothing selected.
			selectedThemeId = -1;

			DeviceItem item = ((LightOptionActivity) getActivity()).getDeviceItem();
			if (item.breathe_switch == 1 && item.white_switch == 2) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					breathingSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_breathing_id;
			} else {
				breathingSelected.setVisibility(View.INVISIBLE);
			}
			if (item.breathe_switch == 2 && item.white_switch == 1) {
				if (getResources().getBoolean(R.bool.show_selected_pic_of_color_theme))
					whiteSelected.setVisibility(View.VISIBLE);
				selectedThemeId = R.id.light_white_id;
			} else {
				whiteSelected.setVisibility(View.INVISIBLE);
			}
		}
		// Debug log of the candle mark view, written after either branch.
		Logger.debug("LightThemesFragment=============mIvCandle=" + candleSelected);
	}

	@Override
	public boolean isSwipeBackEnabled()
	{
		return false;
	}
}
