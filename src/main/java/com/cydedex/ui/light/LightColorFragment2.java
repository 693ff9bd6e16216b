/*
 * Drives a light's color screen, where a hue ring, a saturation wheel and a brightness bar all
 * edit one shared HSV triple. The resulting color is painted into whichever of six custom color
 * slots is selected and written as "r,g,b" text into the host activity's DeviceItem. setUpViews
 * wires the widgets and calls restoreDeviceState, which loads the slot colors from the device's
 * JSON template list and picks the selected slot; the widgets are then initialized from that slot
 * or from the first one. The wheel, ring and bar callbacks select the first slot when nothing is
 * selected, rebuild currentColor from hsv and report through LightChangeListener. The selected
 * slot index is a static field, so it is shared by all instances.
 */
package com.cydedex.ui.light;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.CustomCircleView;
import com.cydedex.support.widget.LightSwitcherView;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class LightColorFragment2 extends SwipeBackFragment implements View.OnClickListener, BrightnessBar.OnBrightnessChangedListener, ColorPicker.OnColorPickerChangedListener,
        LoopView.motionAction_up_listener {
    /**
     * Working color for all widgets: index 0 is the hue from the ring, 1 the saturation from the
     * wheel (wheel item divided by 100), 2 the value from the brightness bar; edits rebuild
     * currentColor from it with Color.HSVToColor.
     */
    private float[] hsv = {0.0F, 1.0F, 1.0F};
    private RelativeLayout containerLayout;
    /**
     * Slot the widgets paint into; findViews points it at the first slot, so it is not null before
     * restoreDeviceState picks another.
     */
    private CustomCircleView selectedView;
    private CustomCircleView customView1;
    private CustomCircleView customView2;
    private CustomCircleView customView3;
    private CustomCircleView customView4;
    private CustomCircleView customView5;
    private CustomCircleView customView6;

    /**
     * Last ARGB color built from hsv or read from a slot; its red, green and blue parts are what
     * get written to the device item.
     */
    private int currentColor;
    private BrightnessBar brightnessBar;
    private ColorPicker colorPicker;
    private LoopView loopView;

    private TextView brightnessText;
    private TextView deviceNameText;

    private LightSwitcherView switcherView;

    /**
     * Bound to the thread that creates the fragment; used only to defer the scroll to the bottom
     * in setUpViews.
     */
    private Handler handler = new Handler();

    private ScrollView scrollView;

    /**
     * Created by showPopup and set back to null when actionUpListener dismisses it, so a null
     * value tells the wheel listener to build a new popup instead of moving the existing one.
     */
    private PopupWindow popupWindow;
    private TextView popupBrightnessText;
    private View popupView;

    /**
     * Last brightness applied by onClick or onBrightnessChanged, read back only right after being
     * set.
     */
    private float brightness;

    /**
     * Set from the host activity in onAttach; receives onLightUpdated(1) after color, saturation
     * or brightness edits and onLightUpdated(0) after the power switch.
     */
    public LightChangeListener lightChangeListener;

    // -1 while no custom color slot is selected
    public static int selectedCustomIndex = -1;

    public static LightColorFragment2 newInstance() {
        return new LightColorFragment2();
    }

    /**
     * Fails fast with a ClassCastException unless the activity implements LightChangeListener; the
     * rest of the class also casts getActivity() to LightOptionActivity to reach the DeviceItem,
     * so the host must be that class as well.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            lightChangeListener = (LightChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_light_colors, container, false);
        setUpViews(view);
        return view;
    }

    /**
     * Order matters: findViews must run first so the listeners have targets, and
     * restoreDeviceState must run before the initial display, because it paints the slots and sets
     * selectedCustomIndex and selectedView, which the branch below reads.
     */
    public void setUpViews(View view) {

        findViews(view);
        colorPicker.setOnColorPickerChangedListener(this);

        loopView.setListener(new LoopView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int selectedItem, boolean isMoving) {
                // The device item is fetched anew on each callback rather than kept in a field.
                DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
                Logger.debug("wheel.setListener=============");
                // Moving the wheel with no slot selected implicitly selects the first slot and
                // records template id 1, so the change has a slot to land in.
                if (selectedCustomIndex == -1) {
                    selectedCustomIndex = 0;
                    selectedView = customView1;
                    selectedView.setSelected(true);
                    currentColor = selectedView.getCircleColor();
                    mDeviceItem.color_template_id = 1;

                }
                // Item 0 is ignored, so a saturation set from the wheel is at least 0.01.
                if (selectedItem > 0) {
                    // While dragging, the percent popup is created on the first move and
                    // repositioned on later moves; actionUpListener dismisses it.
                    if (isMoving) {
                        if (popupWindow != null) {
                            updatePopup(loopView, selectedItem);
                        } else {
                            showPopup(loopView, selectedItem);
                        }
                    }
                    // Example: item 40 gives saturation 0.4; with hue 120 and value 1 the color
                    // becomes RGB 153,255,153, since the lowest channel is 255 times (1 - 0.4).
                    float sat = (float) selectedItem / 100;
                    hsv[1] = sat;
                    currentColor = Color.HSVToColor(hsv);

                    // Unlike the ring and the bar, the wheel repaints the slot, stores its rgb and
                    // notifies the listener on every step, not just on release.
                    if (selectedCustomIndex != -1) {
                        selectedView.setCircleColor(currentColor, 1);
                        int[] rgb = TextUtil.colorToRgb(currentColor);
                        mDeviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
                        lightChangeListener.onLightUpdated(1);
                    }
                }

            }

        });
        // Separate press and release hook, used to show and dismiss the popup.
        loopView.setMotionUp(LightColorFragment2.this);

        switcherView.setOnClickListener(this);
        customView1.setOnClickListener(this);
        customView2.setOnClickListener(this);
        customView3.setOnClickListener(this);
        customView4.setOnClickListener(this);
        customView5.setOnClickListener(this);
        customView6.setOnClickListener(this);
        brightnessBar.setOnBrightnessChangedListener(this);
        // Loads slot colors and the selection from the device item before the widgets are
        // initialized from them.
        restoreDeviceState();
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        Logger.debug("=====mDeviceItem==========" + mDeviceItem);
        // No slot selected: each branch takes the first slot's color, so the widgets show it
        // without marking it selected.
        if (selectedCustomIndex == -1) {
            if (mDeviceItem.white_switch == 1) {
                currentColor = customView1.getCircleColor();
            } else if (mDeviceItem.breathe_switch == 1) {
                currentColor = customView1.getCircleColor();
            } else {
                Logger.debug("mRGBCache==============" + mDeviceItem.color_template_id);
                currentColor = customView1.getCircleColor();
            }
            // Spreads that color into hsv so the ring, bar, wheel and label all start from it; the
            // wheel position is saturation times 100, e.g. 0.4 becomes 40.
            Color.colorToHSV(currentColor, hsv);
            colorPicker.setColorAngle(hsv[0]);
            switcherView.setBgColor(colorPicker.getColor());
            brightnessBar.setColor(colorPicker.getColor());
            float currentBrightness = getBrightness();
            brightnessBar.setBrightness(currentBrightness);
            loopView.setPosition(Math.round(hsv[1] * 100));
            // Label shows the clamped value as a whole percent: 0.5 gives 50%, and a stored value
            // of 0 shows 1% because getBrightness raises it to 0.01.
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (currentBrightness * 100) + "%"));
            deviceNameText.setText(mDeviceItem.device_name);
        } else {
            // A slot was restored: mark it selected and initialize the widgets from its color in
            // the same way.
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
            Color.colorToHSV(currentColor, hsv);
            colorPicker.setColorAngle(hsv[0]);
            float currentBrightness = getBrightness();

            loopView.setPosition(Math.round(hsv[1] * 100));

            brightnessBar.setBrightness(currentBrightness);
            brightnessBar.setColor(colorPicker.getColor());
            switcherView.setBgColor(colorPicker.getColor());
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (currentBrightness * 100) + "%"));
            deviceNameText.setText(mDeviceItem.device_name);
            // Posted rather than run now, so the scroll happens on a later pass of the message
            // loop, after createContentView has returned this view.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

        }

    }

    /**
     * Clamps hsv[2] into 0.01..1 without changing hsv, so the bar and label never start at zero;
     * e.g. 0.004 becomes 0.01 and 0.8 stays 0.8.
     */
    private float getBrightness() {
        float brightness = hsv[2];
        if (brightness < 0.01f) {
            brightness = 0.01f;
        } else if (brightness > 1.0f) {
            brightness = 1.0f;
        }
        Logger.debug("brightness-------------1-" + brightness);

        return brightness;
    }

    /**
     * Resolves all widgets from the inflated layout; it must run before any listener is set or any
     * widget is read.
     */
    private void findViews(View view) {
        customView1 = (CustomCircleView) view.findViewById(R.id.light_custom1);
        customView2 = (CustomCircleView) view.findViewById(R.id.light_custom2);
        customView3 = (CustomCircleView) view.findViewById(R.id.light_custom3);
        customView4 = (CustomCircleView) view.findViewById(R.id.light_custom4);
        customView5 = (CustomCircleView) view.findViewById(R.id.light_custom5);
        customView6 = (CustomCircleView) view.findViewById(R.id.light_custom6);
        selectedView = customView1;

        colorPicker = (ColorPicker) view.findViewById(R.id.picker);
        brightnessBar = (BrightnessBar) view.findViewById(R.id.saturationbar);
        loopView = (LoopView) view.findViewById(R.id.loopview);
        brightnessText = (TextView) view.findViewById(R.id.tv_brightness);
        deviceNameText = (TextView) view.findViewById(R.id.tv_light_name);
        switcherView = (LightSwitcherView) view.findViewById(R.id.light_switcher);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        containerLayout = (RelativeLayout) view.findViewById(R.id.rl_container);
    }

    /**
     * Re-shows the existing popup above the wheel with the new percent: x is a quarter of the
     * anchor width and y moves up by anchor height plus popup height, e.g. a 400x200 anchor with a
     * 60 px popup gives offsets 100 and -260.
     */
    private void updatePopup(View anchorView, int percent) {

        float anchorH = anchorView.getHeight();
        float anchorW = anchorView.getWidth();
        popupBrightnessText.setText(String.valueOf(percent) + "%");
        popupWindow.showAsDropDown(anchorView, (int) anchorW / 4, -((int) anchorH + popupWindow.getHeight()));
    }

    /**
     * Builds a fresh popup sized from dimension resources and shows it shifted up by popup_y;
     * while the anchor still has zero height nothing is built and popupWindow keeps its old value.
     */
    private void showPopup(View anchorView, int popupPosition) {
        float anchorW = anchorView.getWidth();
        float anchorH = anchorView.getHeight();
        if (anchorH != 0) {

            popupView = LayoutInflater.from(getActivity()).inflate(R.layout.light_pop_window, null);
            popupBrightnessText = (TextView) popupView.findViewById(R.id.light_bright_num);

            int pW = (int) getResources().getDimension(R.dimen.popup_w);
            int pH = (int) getResources().getDimension(R.dimen.popup_h);
            popupWindow = new PopupWindow(popupView, pW, pH, true);
            // Not focusable, so the wheel underneath keeps receiving the drag while the popup is
            // shown.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupBrightnessText.setText(String.valueOf(popupPosition) + "%");
            int offsetY = (int) getResources().getDimension(R.dimen.popup_y);
            popupWindow.showAsDropDown(anchorView, 0, -offsetY);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Applies the saved power state, repaints up to six slots from color_template_list, then
     * chooses the selected slot from color_template_id and the breathe and white flags.
     */
    public void restoreDeviceState() {
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        // Value 2 means off and any other value shows the light as on, matching onClick, which
        // writes 2 for off and 1 for on.
        switcherView.setLightOn(mDeviceItem.light_switch == 2 ? false : true);
        try {
            // The list is a JSON object keyed "1", "2" and so on, with "r,g,b" strings as values;
            // key i+1 fills slot i.
            if (!TextUtils.isEmpty(mDeviceItem.color_template_list)) {
                JSONObject colorListObj = new JSONObject(mDeviceItem.color_template_list);
                Logger.debug("mDeviceItem.color_template_list=" + mDeviceItem.color_template_list);
                // An empty object returns early, so selectedCustomIndex keeps whatever value the
                // static field already held.
                if (colorListObj.length() <= 0) {
                    return;
                }
                for (int i = 0; i < colorListObj.length(); i++) {

                    // A missing key throws JSONException, which the catch at the end logs,
                    // skipping the selection step as well.
                    String colorString = colorListObj.getString(String.valueOf(i + 1));
                    String[] rgbStrings = colorString.split(",");
                    int[] rgbInts = new int[rgbStrings.length];
                    for (int j = 0; j < rgbStrings.length; j++) {
                        rgbInts[j] = Integer.parseInt(rgbStrings[j]);
                    }
                    // An entry with fewer than three parts stops the loop, leaving that slot and
                    // later ones with the colors they already had.
                    if (rgbInts.length > 2) {
                        mDeviceItem.color_templates[i] = TextUtil.rgbToColor(rgbInts);
                        float[] hsv = new float[3];
                        int color = mDeviceItem.color_templates[i];
                        Color.colorToHSV(color, hsv);
                        switch (i) {
                            case 0:
                                // Slots are painted with flag 0 here, while user edits elsewhere
                                // in this class pass 1.
                                customView1.setCircleColor(color, 0);
                                Logger.debug("mCustomView1 : hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 1:
                                customView2.setCircleColor(color, 0);
                                Logger.debug("mCustomView2 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;

                            case 2:
                                customView3.setCircleColor(color, 0);
                                Logger.debug("mCustomView3 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 3:
                                customView4.setCircleColor(color, 0);
                                Logger.debug("mCustomView4 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 4:
                                customView5.setCircleColor(color, 0);
                                Logger.debug("mCustomView5:hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 5:
                                customView6.setCircleColor(color, 0);
                                Logger.debug("mCustomView6:hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            default:
                                break;
                        }
                    } else {
                        break;
                    }
                }
            }
            Logger.debug("mDeviceItem.color_template_id=" + mDeviceItem.color_template_id);
            // Ids 1 to 6 name a slot; a larger id, or exactly one of breathe_switch and
            // white_switch at 1 with the other at 2, means no slot is selected. Example: id 3 with
            // both flags at 2 selects index 2, customView3; id 0 gives index -1, also none, and
            // the switch leaves selectedView unchanged.
            if (mDeviceItem.color_template_id <= 6) {
                if ((mDeviceItem.breathe_switch == 1 && mDeviceItem.white_switch == 2) || (mDeviceItem.breathe_switch == 2 && mDeviceItem.white_switch == 1)) {
                    selectedCustomIndex = -1;
                } else {
                    selectedCustomIndex = mDeviceItem.color_template_id - 1;
                    switch (mDeviceItem.color_template_id - 1) {
                        case 0:
                            selectedView = customView1;
                            break;
                        case 1:
                            selectedView = customView2;
                            break;
                        case 2:
                            selectedView = customView3;
                            break;
                        case 3:
                            selectedView = customView4;
                            break;
                        case 4:
                            selectedView = customView5;
                            break;
                        case 5:
                            selectedView = customView6;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                selectedCustomIndex = -1;
            }
            Logger.debug("========mSelectCustomIndex:" + selectedCustomIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A slot tap selects that slot alone and records its 1-based template id, and the shared block
     * below then pushes the slot's color into every widget and the device item; the power switch
     * toggles light_switch and returns early with code 0.
     */
    @Override
    public void onClick(View v) {
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        switch (v.getId()) {
            case R.id.light_custom1:
                customView1.setSelected(true);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView1;
                selectedCustomIndex = 0;
                mDeviceItem.color_template_id = 1;

                break;
            case R.id.light_custom2:
                customView2.setSelected(true);
                customView1.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView2;
                selectedCustomIndex = 1;
                mDeviceItem.color_template_id = 2;

                break;

            case R.id.light_custom3:
                customView3.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView3;
                selectedCustomIndex = 2;
                mDeviceItem.color_template_id = 3;
                break;

            case R.id.light_custom4:
                customView4.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView5.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView4;
                selectedCustomIndex = 3;
                mDeviceItem.color_template_id = 4;
                break;
            case R.id.light_custom5:
                customView5.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView6.setSelected(false);
                selectedView = customView5;
                selectedCustomIndex = 4;
                mDeviceItem.color_template_id = 5;
                break;
            case R.id.light_custom6:
                customView6.setSelected(true);
                customView1.setSelected(false);
                customView2.setSelected(false);
                customView3.setSelected(false);
                customView4.setSelected(false);
                customView5.setSelected(false);
                selectedView = customView6;
                selectedCustomIndex = 5;
                mDeviceItem.color_template_id = 6;
                break;
            case R.id.light_switcher:
                if (switcherView.isLightOn()) {
                    switcherView.setLightOn(false);
                    mDeviceItem.light_switch = 2;
                } else {
                    switcherView.setLightOn(true);
                    mDeviceItem.light_switch = 1;
                }
                lightChangeListener.onLightUpdated(0);
                return;
        }


        // Choosing a slot sets breathe_switch and white_switch to 2, the state that
        // restoreDeviceState and resetSelectionIfNotCustom read as a custom color being active.
        if (v.getId() != R.id.light_switcher && selectedCustomIndex != -1) {
            mDeviceItem.breathe_switch = 2;
            mDeviceItem.white_switch = 2;
            currentColor = selectedView.getCircleColor();
            // The old hue must be read before colorToHSV overwrites hsv, because the ring animates
            // from it to the slot's hue.
            float fromAngle = hsv[0];
            Color.colorToHSV(currentColor, hsv);

            AnimationHelper.animateColorAngle(colorPicker, fromAngle, hsv[0], new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The bar and switch colors are refreshed only once the animation ends, when
                    // the ring shows the final hue.
                    brightnessBar.setColor(colorPicker.getColor());
                    switcherView.setBgColor(colorPicker.getColor());
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            brightness = getBrightness();
            // Saturation maps to the wheel as round(s * 100), the inverse of the wheel listener's
            // item / 100.
            loopView.setInitPosition(Math.round(hsv[1] * 100));
            brightnessBar.setBrightness(brightness);
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (brightness * 100) + "%"));
            int[] rgb = TextUtil.colorToRgb(currentColor);
            mDeviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
            lightChangeListener.onLightUpdated(1);
        }
    }

    /**
     * The ring reports a hue angle, which replaces hsv[0] while saturation and value stay; the
     * slot is repainted and its rgb stored on every move, but the listener is told only when the
     * touch is released.
     */
    @Override
    public void onColorPickerChanged(float angle, boolean isOnTouchUp) {
        Logger.debug("onColorPickerChanged=============");
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        // Touching the ring with no slot selected selects the first slot and records template id
        // 1.
        if (selectedCustomIndex == -1) {
            selectedCustomIndex = 0;
            selectedView = customView1;
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
            mDeviceItem.color_template_id = 1;

        }
        if (selectedCustomIndex != -1) {
            mDeviceItem.breathe_switch = 2;
            mDeviceItem.white_switch = 2;
        }
        hsv[0] = angle;
        switcherView.setBgColor(colorPicker.getColor());
        brightnessBar.setColor(colorPicker.getColor());
        currentColor = Color.HSVToColor(hsv);
        if (selectedCustomIndex != -1) {
            selectedView.setCircleColor(currentColor, 1);
            int[] rgb = TextUtil.colorToRgb(currentColor);
            mDeviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
            if (isOnTouchUp) {
                lightChangeListener.onLightUpdated(1);
            }
            Logger.debug("=============sendToServer=" + isOnTouchUp);
        }

    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the wheel with actionUp true or false: true shows a new popup at the selected
     * item, false dismisses it and clears popupWindow so the next drag builds another. With no
     * slot selected it selects the first one, but unlike the other handlers it leaves
     * color_template_id unchanged.
     */
    @Override
    public void actionUpListener(boolean actionUp) {

        Logger.debug("actionUpListener=============");
        if (selectedCustomIndex == -1) {
            selectedCustomIndex = 0;
            selectedView = customView1;
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();

        }
        if (actionUp) {
            showPopup(loopView, loopView.getSelectedItem());
        } else {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Only a real change of value updates the label, hsv[2] and the slot's color; the device rgb
     * is rewritten on each call and sent to the listener on touch release. Example: brightness 0.5
     * with hsv {0, 1, 1} makes hsv {0, 1, 0.5}, a red at half value, and the label reads 50%.
     */
    @Override
    public void onBrightnessChanged(final float brightness, boolean isOnTouchUp) {
        Logger.debug("onBrightnessChanged=============" + brightness);
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        if (selectedCustomIndex == -1) {
            selectedCustomIndex = 0;
            selectedView = customView1;
            selectedView.setSelected(true);
            currentColor = selectedView.getCircleColor();
            mDeviceItem.color_template_id = 1;
        }
        this.brightness = brightness;
        if (brightness != hsv[2]) {
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (this.brightness * 100) + "%"));
            hsv[2] = brightness;
            // mHsv holds the same three values as the updated hsv, so part_bright equals the
            // currentColor computed below.
            float[] mHsv = new float[]{0.0F, 1.0F, 1.0F};
            mHsv[2] = brightness;
            mHsv[0] = hsv[0];
            mHsv[1] = hsv[1];
            int part_bright = Color.HSVToColor(mHsv);
            if (selectedCustomIndex != -1) {
                selectedView.setCircleColor(part_bright, 1);
            }
        }
        currentColor = Color.HSVToColor(hsv);
        int[] rgb = TextUtil.colorToRgb(currentColor);
        if (selectedCustomIndex != -1) {
            mDeviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
            if (isOnTouchUp) {
                lightChangeListener.onLightUpdated(1);
            }
        }
    }

    /**
     * Public counterpart of the deselect rule in restoreDeviceState: when the id is above 6 or
     * exactly one of the breathe and white flags is 1, it clears the selection and shows the first
     * slot's color without marking it. Unlike setUpViews, it passes hsv[2] to the bar and label
     * without clamping.
     */
    public void resetSelectionIfNotCustom() {
        DeviceItem mDeviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        if (mDeviceItem.color_template_id > 6 || (mDeviceItem.breathe_switch == 1 && mDeviceItem.white_switch == 2) || (mDeviceItem.breathe_switch == 2 && mDeviceItem.white_switch == 1)) {
            selectedCustomIndex = -1;
            // selectedView is not null here because findViews sets it to the first slot.
            selectedView.setSelected(false);
            currentColor = customView1.getCircleColor();
            Color.colorToHSV(currentColor, hsv);
            colorPicker.setColorAngle(hsv[0]);
            switcherView.setBgColor(colorPicker.getColor());
            brightnessBar.setColor(colorPicker.getColor());
            brightnessBar.setBrightness(hsv[2]);
            loopView.setPosition(Math.round(hsv[1] * 100));
            brightnessText.setText(getString(R.string.text_color_fragment_brightness, (int) (hsv[2] * 100) + "%"));
            deviceNameText.setText(mDeviceItem.device_name);
        }
    }

    /**
     * Implemented by the host activity; id is 0 after a power toggle and 1 after a color,
     * saturation or brightness change.
     */
    public interface LightChangeListener {
        public void onLightUpdated(int id);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


}
