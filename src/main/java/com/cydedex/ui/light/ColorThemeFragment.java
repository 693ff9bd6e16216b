/*
 * Shows a grid of eight lighting themes for the lamp held by the hosting LightControlActivity, and
 * applies the one tapped. The adapter reads the activity's DeviceItem on every getView call to
 * mark the active entry with an arrow: position 0 when breathe_switch is 1, otherwise the position
 * whose theme_id equals position + 49. onItemClick sends the choice through
 * LightControlActivity.applyColor, and its completion callback calls notifyDataSetChanged so the
 * grid re-reads the device item. The host must be a LightControlActivity, because both the click
 * handler and getView cast getActivity() to that type.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LightGrayImageView;

public class ColorThemeFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {
    private View contentView;
    private GridView gridView;
    private ThemeAdapter themeAdapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The view is not attached here; it is returned to the base class. initGrid must run after
        // this assignment because it searches contentView.
        contentView = inflater.inflate(R.layout.fragment_theme, container, false);
        initGrid();
        return contentView;
    }

    private void initGrid() {
        gridView = (GridView) contentView.findViewById(R.id.gv_themes);
        // The adapter is kept in a field so the applyColor callbacks can refresh it later.
        themeAdapter=new ThemeAdapter();
        gridView.setAdapter(themeAdapter);

        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        LightControlActivity lightControlActivity = (LightControlActivity) getActivity();
        // A grid position maps to a theme id by adding 49. For example, position 3 gives 52, which
        // gives "204,30,0". For position 0 the lookup of 49 falls to the default, and that value
        // is not sent below.
        String rgb = getThemeColor(position + 49);

        // The breathing entry differs from the colour entries. It sends a fixed "0,0,0" with "1"
        // and -1 where the colour entries send their theme colour and id with "2". Both branches
        // pass position + 49 and 3.
        if (position == 0) {
            lightControlActivity.applyColor("0,0,0",-1, "1",-1, 49, 3,new LightControlActivity.ActionCallback() {
                @Override
                public void onComplete() {
                    // Redraws the rows so getView re-reads the device item and moves the arrow.
                    themeAdapter.notifyDataSetChanged();
                }
            });
        } else {
            lightControlActivity.applyColor(rgb, position + 49, "2", -1, position + 49, 3, new LightControlActivity.ActionCallback() {
                @Override
                public void onComplete() {
                    themeAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * The row count is fixed, and each item and id is just its position. Each row's picture, label
     * and arrow come from the switch in getView.
     */
    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // This must match cases 0–7 in getView. Theme ids 50–56 in getThemeColor line up with
            // positions 1–7.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and tagged with their holder, and recycled rows reuse it.
            // Because rows are recycled, every case below sets the arrow's visibility both ways;
            // otherwise a stale arrow would stay on a reused row.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_light_color_theme, null);

                holder = new ViewHolder();
                holder.swatchView = (LightGrayImageView) convertView.findViewById(R.id.lgiv);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The device item is read on each call, so notifyDataSetChanged picks up its current
            // breathe_switch and theme_id.
            DeviceItem lampItem = ((LightControlActivity) getActivity()).getDeviceItem();
            switch (position) {
                case 0:
                    holder.swatchView.setImageResource(R.drawable.light_breathing);
                    holder.nameView.setText(R.string.light_breathing);
                    Logger.debug("mColor=lampItem.breathe_switch=" + lampItem.breathe_switch);
                    // While breathing is on, only this row can show the arrow, because every
                    // colour row also requires breathe_switch != 1.
                    if (lampItem.breathe_switch == 1) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    holder.swatchView.setImageResource(R.drawable.light_candle);
                    holder.nameView.setText(R.string.light_candle);

                    // A colour row is marked when its theme id (position + 49) equals theme_id.
                    // For example, theme_id 50 with breathe_switch 0 marks only this candle row.
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 50) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    holder.swatchView.setImageResource(R.drawable.light_rose);
                    holder.nameView.setText(R.string.light_rose);
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 51) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    holder.swatchView.setImageResource(R.drawable.light_orange);
                    holder.nameView.setText(R.string.light_orange);
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 52) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    holder.swatchView.setImageResource(R.drawable.light_lemon);
                    holder.nameView.setText(R.string.light_lemon);
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 53) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    holder.swatchView.setImageResource(R.drawable.light_leaf);
                    holder.nameView.setText(R.string.light_leaf);
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 54) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    holder.swatchView.setImageResource(R.drawable.light_renegade);
                    holder.nameView.setText(R.string.light_renegade);
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 55) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
                case 7:
                    holder.swatchView.setImageResource(R.drawable.light_xxxlavender);
                    holder.nameView.setText(R.string.light_lavender);
                    if (lampItem.breathe_switch != 1 && lampItem.theme_id == 56) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
                    break;
            }
            return convertView;

        }

        /**
         * Caches the three child views found at inflation, so findViewById runs once per row view.
         */
        class ViewHolder {
            LightGrayImageView swatchView;
            TextView nameView;
            ImageView arrowView;
        }
    }

    /**
     * Maps theme ids 50–56 to "r,g,b" strings. Any other id, including the 49 computed for
     * position 0, returns "255,50,0".
     */
    public static String getThemeColor(int mode) {
        // This starting value also serves as the result for ids outside the cases.
        String rgb = "255,50,0";
        switch (mode) {
            case 50://烛光
                rgb = "255,50,0";
                break;
            case 51: //玫瑰
                rgb = "255,0,7";
                break;
            case 52: //橙
                rgb = "204,30,0";
                break;
            case 53: //柠檬
                rgb = "255,120,0";
                break;
            case 54: //树叶
                rgb = "138,255,0";
                break;
            case 55: //叛逆
                rgb = "88,0,255";
                break;
            case 56: //薰衣草
                rgb = "200,0,100";
                break;
            default:
                break;
        }
        return rgb;
    }
}
