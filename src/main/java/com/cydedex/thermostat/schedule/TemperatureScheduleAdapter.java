/*
 * Feeds a RecyclerView with one row per entry of the schedule list it was given, plus one trailing
 * add row. The list is held by reference, so the owner changes its contents in place and calls
 * notifyDataSetChanged rather than handing over a new list. setDevice must run before binding so
 * rows follow the device's work mode and unit flag. Each schedule row shows heat and/or cool
 * temperatures as rounded integers with the entry's display time, and the add row forwards its
 * button click to the listener given to setAddClickListener.
 */
package com.cydedex.thermostat.schedule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.ThermostatScheduleResponse;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.TextUtil;

import java.util.List;

public class TemperatureScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Number of footer rows after the schedules; with 1, one add row is appended, while 0 would
     * make every position a schedule row.
     */
    private int footerCount = 1;
    private Context context;
    private List<ThermostatScheduleResponse.ThermostatScheduleItem> scheduleList;
    private boolean useCelsius = true;
    /**
     * Copied from the device by setDevice; it selects which temperature views onBindViewHolder
     * fills and which layout it hides.
     */
    private int workMode;
    /**
     * Scratch values rewritten on each bind; they only hold the temperatures of the row bound
     * last.
     */
    private int heatTemp;
    private int coolTemp;
    public int getScheduleCount() {
        return scheduleList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int schedule = getScheduleCount();
        // Positions below the schedule count are schedule rows (type 1) and the rest is the footer
        // (type 2); with 3 schedules, positions 0 to 2 return 1 and position 3 returns 2.
        if (footerCount == 0 || position < schedule) {
            return 1;
        } else {
            return 2;
        }
    }

    public TemperatureScheduleAdapter(Context context, List<ThermostatScheduleResponse.ThermostatScheduleItem> scheduleList) {
        this.scheduleList = scheduleList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The types match getItemViewType; any other type leaves the holder null.
        if (1 == viewType) {
            holder = new ScheduleViewHolder(inflater.inflate(R.layout.item_temperature_schedule, parent, false));
        } else if (2 == viewType) {
            holder = new AddViewHolder(inflater.inflate(R.layout.temperature_schedule_add, parent, false));
        }
        return holder;
    }

    private View.OnClickListener addClickListener;
    public void setAddClickListener(View.OnClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScheduleViewHolder) {
            // position is a valid index here because schedule rows only occupy indices below
            // scheduleList.size().
            ThermostatScheduleResponse.ThermostatScheduleItem scheduleItem = scheduleList.get(position);
            /** 0 HEAT and COOL, 1 COOL only, 2 HEAT only */
            if(workMode==0){
                heatTemp = useCelsius ? TextUtil.roundToInt(scheduleItem.getHeat_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getHeat_temp());
                coolTemp = useCelsius ? TextUtil.roundToInt(scheduleItem.getCool_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getCool_temp());
                ((ScheduleViewHolder) holder).heatNumView.setText(String.valueOf(heatTemp));
                ((ScheduleViewHolder) holder).coolNumView.setText(String.valueOf(coolTemp));
            }else if(workMode==1){
                ((ScheduleViewHolder) holder).heatLayout.setVisibility(View.GONE);
                coolTemp = useCelsius ? TextUtil.roundToInt(scheduleItem.getCool_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getCool_temp());
                ((ScheduleViewHolder) holder).coolNumView.setText(String.valueOf(coolTemp));
            }else if(workMode==2){
                ((ScheduleViewHolder) holder).coolLayout.setVisibility(View.GONE);
                heatTemp = useCelsius ? TextUtil.roundToInt(scheduleItem.getHeat_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getHeat_temp());
                ((ScheduleViewHolder) holder).heatNumView.setText(String.valueOf(heatTemp));
            }
            ((ScheduleViewHolder) holder).timeView.setText(TimeUtil.formatTimeAmPm(scheduleItem.getShowTime()));
        } else if (holder instanceof AddViewHolder) {
            ((AddViewHolder) holder).addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addClickListener.onClick(v);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Schedules plus the add footer, so 3 schedules give 4 rows and an empty list gives only
        // the add row.
        return getScheduleCount() + footerCount;
    }

    public void setDevice(DeviceItem deviceItem) {
        workMode = deviceItem.work_mode;
        // temp_show_type 0 turns on the Celsius branch; any other value takes the conversion
        // branch in onBindViewHolder.
        useCelsius = deviceItem.temp_show_type == 0;
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private TextView heatNumView, coolNumView, timeView;
        private LinearLayout heatLayout, coolLayout;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused each time it is rebound.
            heatNumView = (TextView) itemView.findViewById(R.id.tv_heat_num);
            coolNumView = (TextView) itemView.findViewById(R.id.tv_cool_num);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            heatLayout = (LinearLayout) itemView.findViewById(R.id.heat_Llt);
            coolLayout = (LinearLayout) itemView.findViewById(R.id.cool_Llt);
        }
    }

    public static class AddViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout addButton;

        public AddViewHolder(View itemView) {
            super(itemView);
            addButton = (RelativeLayout) itemView.findViewById(R.id.btn_add);
        }
    }

}
