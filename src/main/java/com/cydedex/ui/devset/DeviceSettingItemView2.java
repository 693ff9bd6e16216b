/*
 * A variant of the settings row that uses the same layout with SettingItem2 attributes. Its label
 * text is set freely through setTurnText, and the label's selected state follows the row directly
 * instead of being reversed. The constructors go through initView, which inflates once, applies
 * the attributes and ends by calling setSelected with the value at attribute index 5.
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

public class DeviceSettingItemView2 extends RelativeLayout
{
    private ImageView iconView;

    private TextView nameView;

    private TextView turnView;

    public DeviceSettingItemView2(Context context)
    {
        super(context);
        initView(context, null);
    }

    public DeviceSettingItemView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public DeviceSettingItemView2(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs)
    {
        // Guard so the layout is inflated and added only once.
        if (iconView == null || nameView == null)
        {
            View rootView = LayoutInflater.from(context).inflate(R.layout.setting_item_view, null);
            iconView = (ImageView)rootView.findViewById(R.id.iv_icon);
            nameView = (TextView)rootView.findViewById(R.id.tv_name);
            turnView = (TextView)rootView.findViewById(R.id.tv_turn);
            addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (attrs != null)
        {
            // Indices 0 to 3 mean icon, name, show name (default true) and show label (default
            // false); index 5 sets the initial selection.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItem2);
            Drawable drawable = ta.getDrawable(0);
            if (drawable != null)
            {
                setIconDrawable(drawable);
            }
            CharSequence name = ta.getText(1);

            setNameText(name);
            setShowName(ta.getBoolean(2, true));
            setShowTurn(ta.getBoolean(3, false));
            // A nonzero value selects the row, and the children already exist at this point, so
            // all three receive the state.
            setSelected(ta.getInt(5, 0) != 0);
            ta.recycle();
        }
    }

    /**
     * Passes the state straight to the three children and does not call super.setSelected, so the
     * row's own selected flag stays as it was.
     */
    @Override
    public void setSelected(boolean selected)
    {
        // The null checks cover calls made before initView has created the children.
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
            turnView.setSelected(selected);
        }
    }

    /**
     * Sets the label text directly; this class keeps no on/off state of its own.
     */
    public void setTurnText(int resid)
    {
        turnView.setText(resid);
    }

    public void setTurnText(String text)
    {
        turnView.setText(text);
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
}
