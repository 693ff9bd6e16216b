/*
 * Wraps a thermostat schedule reply: result and addition strings plus a list of
 * ThermostatScheduleItem entries. Each item is a serializable bean that also implements
 * Comparable, ordered only by showTime. showTime is filled separately through setShowTime, so a
 * list can be sorted with Collections.sort only after every item's showTime is set. The schedule
 * fields such as start_time and work_mode play no part in the order.
 */
package com.cydedex.data;

import java.io.Serializable;
import java.util.List;

/**
 * 类描述:恒温器定时数据
 */
public class ThermostatScheduleResponse implements Serializable {
    private static final long serialVersionUID = -6641909490728076024L;

    /**
     * 请求结果
     */
    private String result;

    /**
     * 额外信息
     */
    private String addition;

    /**
     * 定时列表
     */
    private List<ThermostatScheduleItem> data;

    /**
     * Null until setData is called, and the stored list is returned as is rather than copied.
     */
    public List<ThermostatScheduleItem> getData() {
        return data;
    }

    public void setData(List<ThermostatScheduleItem> data) {
        this.data = data;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * 类描述: 恒温器定时信息
     */
    public static class ThermostatScheduleItem implements Serializable, Comparable<ThermostatScheduleItem> {
        private static final long serialVersionUID = -861765327895882061L;

        /**
         * 显示用的时间，用于排序
         */
        private String showTime;

        /**
         * Schedule id
         */
        private String schedule_id;

        /**
         * 开始时间
         */
        private int start_time;

        /**
         * 重复执行日期
         */
        private int repeat_day;

        /**
         * 工作模式
         */
        private int work_mode;

        /**
         * 加热温度
         */
        private double heat_temp;

        /**
         * 制冷温度
         */
        private double cool_temp;

        public String getShowTime() {
            return showTime;
        }

        public void setShowTime(String showTime) {
            this.showTime = showTime;
        }

        public String getSchedule_id() {
            return schedule_id;
        }

        public void setSchedule_id(String schedule_id) {
            this.schedule_id = schedule_id;
        }

        public int getStart_time() {
            return start_time;
        }

        public void setStart_time(int start_time) {
            this.start_time = start_time;
        }

        public int getRepeat_day() {
            return repeat_day;
        }

        public void setRepeat_day(int repeat_day) {
            this.repeat_day = repeat_day;
        }

        public int getWork_mode() {
            return work_mode;
        }

        public void setWork_mode(int work_mode) {
            this.work_mode = work_mode;
        }

        public double getHeat_temp() {
            return heat_temp;
        }

        public void setHeat_temp(double heat_temp) {
            this.heat_temp = heat_temp;
        }

        public double getCool_temp() {
            return cool_temp;
        }

        public void setCool_temp(double cool_temp) {
            this.cool_temp = cool_temp;
        }

        /**
         * Orders items with String.compareTo on showTime, which compares character by character.
         * For example, "07:30" sorts before "18:00" because '0' is less than '1'. The result
         * follows the clock only when every showTime uses the same fixed-width format. A null
         * showTime on either item throws NullPointerException. Two items with equal showTime
         * compare as 0 even when their schedule ids differ, so a stable sort keeps their order and
         * a sorted set keeps only one of them.
         */
        @Override
        public int compareTo(ThermostatScheduleItem another) {
            return showTime.compareTo(another.showTime);
        }
    }
}
