/*
 * Bottom-anchored, full-width dialog listing four thermostat modes (off, auto, cool, heat), each
 * row showing a gray icon and a label. The inner adapter draws the rows, taking icons from
 * modeIcons by position and labels from a switch on that same position. Tapping a row passes its
 * position, 0 to 3, to the listener set through setListener and then closes the dialog; the cancel
 * text just closes it.
 */
package com.cydedex.ui.thermostat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;

/**
 * 模式设置
 */
public class ModeSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView modeList;
    private TextView cancelText;

    /**
     * Indexed by list position, so its order must match the label switch in getView: off, auto,
     * cool, heat.
     */
    private Integer[] modeIcons = new Integer[]{
            R.drawable.icon_thermostat_mode_button_gray,
            R.drawable.icon_thermostat_mode_auto_gray,
            R.drawable.icon_thermostat_mode_cool_gray,
            R.drawable.icon_thermostat_mode_hot_gray};

    public ModeSelectDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    /**
     * When null, row taps do nothing and the dialog stays open; only cancel closes it.
     */
    OnModeSelectListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_mode_select);

        cancelText = (TextView) this.findViewById(R.id.mTv_cancle);
        modeList = (ListView) this.findViewById(R.id.mLv);
        modeList.setAdapter(new ModeAdapter());
        modeList.setOnItemClickListener(this);

        cancelText.setOnClickListener(this);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = window.getAttributes();
        // Height follows the list content, while the width spans the whole display.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = defaultDisplay.getWidth();
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel text registers this handler, so any click that arrives here closes the
        // dialog.
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The mode value is the row position, e.g. tapping the third row sends 2 for cool.
            listener.onModeSelected(position);
            dismiss();
        }
    }

    public void setListener(OnModeSelectListener listener) {
        this.listener = listener;
    }

    private class ModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at four to match the four entries of modeIcons; a larger count would index
            // past the array in getView.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is built from item_thermostat_mode_setting, whose image and text views
            // receive the icon and label for this position.
            View itemView = View.inflate(getContext(), R.layout.item_thermostat_mode_setting, null);
            ImageView icon = (ImageView) itemView.findViewById(R.id.mIv);
            TextView title = (TextView) itemView.findViewById(R.id.mTv);

            icon.setImageResource(modeIcons[position]);

            // Positions outside 0 to 3 would keep the inflated label, but with getCount fixed at 4
            // they do not occur.
            switch (position) {
                case 0:
                    title.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_off));
                    break;

                case 1:
                    title.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_auto));
                    break;

                case 2:
                    title.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_cool));
                    break;

                case 3:
                    title.setText(ResourceHelper.getString(R.string.txt_thermostat_mode_heat));
                    break;

                default:
                    break;
            }

            return itemView;
        }
    }

    public interface OnModeSelectListener {
        void onModeSelected(int mode);
    }
}
