/*
 * A compound settings row with an icon, a name and an on/off label, inflated from
 * setting_item_view and configured from SettingItem XML attributes. All three constructors go
 * through initView, which inflates the layout once and then applies the attributes through the
 * public setters. The on/off label is tied to selection in reverse: selecting the row shows the
 * off text, and setTurnOn marks the label selected only when it is off.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;

public class DeviceSettingItemView extends RelativeLayout
{
    private ImageView iconView;

    private TextView nameView;

    private TextView turnView;

    public DeviceSettingItemView(Context context)
    {
        super(context);
        initView(context, null);
    }

    public DeviceSettingItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public DeviceSettingItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs)
    {
        // Guard so the layout is inflated and added only once, even if initView runs again.
        if (iconView == null || nameView == null)
        {
            View rootView = LayoutInflater.from(context).inflate(R.layout.setting_item_view, null);
            iconView = (ImageView)rootView.findViewById(R.id.iv_icon);
            nameView = (TextView)rootView.findViewById(R.id.tv_name);
            turnView = (TextView)rootView.findViewById(R.id.tv_turn);
            // The inflated layout becomes a single full-size child of this RelativeLayout.
            addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // A freshly inflated view is not selected, so the label starts with the off text.
            turnView.setText(turnView.isSelected() ? R.string.txt_setting_schedule_on : R.string.txt_setting_schedule_off);
        }
        if (attrs != null)
        {
            // Indices read: 0 icon drawable, 1 name text, 2 show name (default true), 3 show label
            // (default false), 4 an int that means on when nonzero (default 0, off).
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
            Drawable drawable = ta.getDrawable(0);
            if (drawable != null)
            {
                setIconDrawable(drawable);
            }
            CharSequence name = ta.getText(1);

            // name is null when the attribute is absent, and it is still applied.
            setNameText(name);
            setShowName(ta.getBoolean(2, true));
            setShowTurn(ta.getBoolean(3, false));
            setTurnOn(ta.getInt(4, 0) != 0);
            // Recycling returns the TypedArray after all the values have been read.
            ta.recycle();
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        if (iconView != null)
        {
            iconView.setSelected(selected);
        }
        if (nameView != null)
        {
            nameView.setSelected(selected);
        }
        if (turnView != null)
        {
            // Reversed mapping: setSelected(true) calls setTurnOn(false), which shows the off text
            // and marks the label selected.
            setTurnOn(!selected);
        }
        super.setSelected(selected);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (iconView != null)
        {
            iconView.setEnabled(enabled);
        }
        if (nameView != null)
        {
            nameView.setEnabled(enabled);
        }
        if (turnView != null)
        {
            turnView.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void setTurnOn(boolean isOn)
    {
        turnView.setText(isOn ? R.string.txt_setting_schedule_on : R.string.txt_setting_schedule_off);
        // The label's selected state is the opposite of on, so on means not selected.
        turnView.setSelected(!isOn);
    }

    public void setIconDrawable(int resid)
    {
        iconView.setImageResource(resid);
    }

    public void setIconDrawable(Drawable drawable)
    {
        iconView.setImageDrawable(drawable);
    }

    public void setNameText(int resid)
    {
        nameView.setText(resid);
    }

    public void setNameText(CharSequence name)
    {
        nameView.setText(name);
    }

    public void setShowName(boolean show)
    {
        nameView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowTurn(boolean show)
    {
        turnView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Only type 1 changes the colour, to gray or the accent colour; every other type leaves it
     * unchanged.
     */
    public void setNameColor(int type, boolean isGray)
    {
        if (type == 1)
        {
            if (isGray)
                nameView.setTextColor(getResources().getColor(R.color.text_color_gray));
            else
                nameView.setTextColor(getResources().getColor(R.color.color_accent));
        }
    }

    public void setNameColorGray()
    {
        nameView.setTextColor(getResources().getColor(R.color.text_color_gray));
    }
    
    public void setTurnTextSize(int unit, float size)
    {
        turnView.setTextSize(size);
    }

    public void setNameTextSize(int unit, float size)
    {
        // unit is a TypedValue unit constant passed through to TextView.setTextSize(int, float).
        nameView.setTextSize(unit, size);
    }

    public TextView getTvName()
    {
        return nameView;
    }

    public TextView getTvTurn()
    {
        return turnView;
    }

    public ImageView getIcon()
    {
        return iconView;
    }
}
