/*
 * Holds a water outflow record reply: a result string, an int addition, a list of WaterSession
 * records and a list of WaterHole outlets. Each WaterSession holds its own list of WaterEvent
 * entries. WaterEvent and WaterHole both carry an int hole_id, so an event's outlet can be found
 * by matching that id against hole_list, though no method here does that. The three lists start as
 * empty ArrayLists, so a newly built object can be iterated without null checks until a setter
 * replaces a list.
 */
package com.cydedex.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  类描述:	出水记录查询结果
 */
public class WaterRecordResponse implements Serializable {
    private static final long serialVersionUID = -2774135369069616506L;

    /**
     * 请求结果
     */
    private String result;

    /**
     * 附加信息
     */
    private int addition;

    /**
     * 记录数据
     */
    private List<WaterSession> data = new ArrayList<WaterSession>();

    /**
     * 出水口数据
     */
    private List<WaterHole> hole_list = new ArrayList<WaterHole>();

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * addition is an int here and defaults to 0 when never set.
     */
    public int getAddition() {
        return addition;
    }

    public void setAddition(int addition) {
        this.addition = addition;
    }

    public List<WaterSession> getData() {
        return data;
    }

    /**
     * Accepts any list, null included. After setData(null), getData returns null, and the empty
     * default is gone.
     */
    public void setData(List<WaterSession> data) {
        this.data = data;
    }

    public List<WaterHole> getHole_list() {
        return hole_list;
    }

    /**
     * Replaces the default empty list. Events refer to the outlets in this list by hole_id.
     */
    public void setHole_list(List<WaterHole> hole_list) {
        this.hole_list = hole_list;
    }

    /**
     * 类描述: 出水口信息
     */
    public static class WaterHole implements Serializable {
        private static final long serialVersionUID = 7627668333656920134L;

        /**
         * 出水口ID
         */
        private int hole_id;

        /**
         * 出水口名字
         */
        private String name;

        /**
         * 出水口图片路径
         */
        private String image_url;

        public int getHole_id() {
            return hole_id;
        }

        public void setHole_id(int hole_id) {
            this.hole_id = hole_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImage_url() {
            return image_url;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }
    }

    /**
     * 类描述: 出水时间信息
     */
    public static class WaterSession implements Serializable {
        private static final long serialVersionUID = 3705504966839112291L;

        /**
         * 记录ID
         */
        private String _id;

        /**
         * 来源
         */
        private int from;

        /**
         * 计划名称
         */
        private String schedule_name;

        /**
         * 开始时间
         */
        private Long start_time;

        /**
         * 时间戳
         */
        private Long timestamp;

        /**
         * 出水过程记录
         */
        private List<WaterEvent> water_record = new ArrayList<WaterEvent>();

        /**
         * The record id is a String, unlike hole_id, which is an int.
         */
        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        /**
         * from defaults to 0 when never set.
         */
        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public String getSchedule_name() {
            return schedule_name;
        }

        public void setSchedule_name(String schedule_name) {
            this.schedule_name = schedule_name;
        }

        /**
         * start_time is a boxed Long and is null when unset. Assigning the result to a primitive
         * long throws NullPointerException in that case.
         */
        public Long getStart_time() {
            return start_time;
        }

        public void setStart_time(Long start_time) {
            this.start_time = start_time;
        }

        /**
         * timestamp has the same null rule as start_time: check for null before unboxing.
         */
        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Returns the live list, which starts empty, so callers that append to it change this
         * session.
         */
        public List<WaterEvent> getWater_record() {
            return water_record;
        }

        public void setWater_record(List<WaterEvent> water_record) {
            this.water_record = water_record;
        }

        /**
         * 类描述: 单次出水信息
         */
        public static class WaterEvent implements Serializable {
            private static final long serialVersionUID = -6043192502447367107L;

            /**
             * 出水口ID
             */
            private int hole_id;

            /**
             * 出水时间
             */
            private Long water_time;

            /**
             * hole_id is the value to match against WaterHole.getHole_id() in the enclosing
             * response's hole_list.
             */
            public int getHole_id() {
                return hole_id;
            }

            public void setHole_id(int hole_id) {
                this.hole_id = hole_id;
            }

            /**
             * water_time is a boxed Long and is null when unset, so unboxing it without a check
             * throws NullPointerException.
             */
            public Long getWater_time() {
                return water_time;
            }

            public void setWater_time(Long water_time) {
                this.water_time = water_time;
            }
        }

    }
}
