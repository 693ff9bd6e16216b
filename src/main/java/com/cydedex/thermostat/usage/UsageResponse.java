/*
 * Plain serializable data for the usage reply: a result string and a list of records, each holding
 * a status code and the start and end of that status. Both classes implement Serializable with a
 * fixed serialVersionUID, so an instance can be put into a Bundle or Intent as it is.
 */
package com.cydedex.thermostat.usage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the thermostat usage query: one record per run of a status, times in epoch seconds.
 */
public class UsageResponse implements Serializable {
    /**
     * A fixed id keeps earlier serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String result;

    /**
     * Starts as an empty list, so getData returns null only after setData(null).
     */
    private List<UsageRecord> data = new ArrayList<UsageRecord>();

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<UsageRecord> getData() {
        return data;
    }

    public void setData(List<UsageRecord> data) {
        this.data = data;
    }

    /**
     * status 0 cool, 1 heat, 2 fan, 3 stop.
     */
    public static class UsageRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        private int status;
        private long start_time;
        private long end_time;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getStart_time() {
            return start_time;
        }

        public void setStart_time(long start_time) {
            this.start_time = start_time;
        }

        public long getEnd_time() {
            return end_time;
        }

        public void setEnd_time(long end_time) {
            this.end_time = end_time;
        }
    }
}
