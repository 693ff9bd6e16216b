/*
 * Drop-down list of the four usage span kinds; a tap on row n reaches the listener given to
 * setItemClickListener with position n, which the activity stores as its range mode. The window
 * spans the screen width, wraps its height, takes focus and has a translucent dark background.
 */
package com.cydedex.thermostat.usage;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;

public class UsageRangePopup extends PopupWindow{

    private View contentView;
    private ListView listView;

    /**
     * Row order defines the positions delivered to the click listener, so reordering changes which
     * span kind each row selects.
     */
    private String[] options = {"All", "Daily", "Weekly", "Monthly"};

    private AdapterView.OnItemClickListener itemClickListener;


    public UsageRangePopup(Context context) {

        super(context);

        //得到布局填充器，并将布局转换为view对象
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow_temperature_usage_data,null);
        listView = (ListView) contentView.findViewById(R.id.pop_list);

        // 设置弹出窗口的View
        this.setContentView(contentView);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗口的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗口可获取焦点
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗口的背景
        this.setBackgroundDrawable(dw);


        // 拦截内容区域的触摸事件
        contentView.setOnTouchListener(new View.OnTouchListener() {

            // Returning true consumes touches that reach the content view itself, so they go no
            // further.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });



        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return options.length;
            }

            @Override
            public Object getItem(int position) {
                return options[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a row is inflated and its TextView cached in the tag only
                // when convertView is null, otherwise the cached holder is reused.
                PopupViewHolder holder;
                if(convertView == null){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_usgae_data_pop, null);
                    holder = new PopupViewHolder();
                    holder.label = (TextView) convertView.findViewById(R.id.tv);
                    convertView.setTag(holder);
                }else{
                    holder = (PopupViewHolder)convertView.getTag();
                }

                holder.label.setText(options[position]);

                return convertView;
            }
        });

    }

    /**
     * Rows react to taps only after this is called; each call replaces the list's previous
     * listener.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener){
        this.itemClickListener = listener;
        listView.setOnItemClickListener(listener);
    }

    class PopupViewHolder{
        private TextView label;
    }

}
