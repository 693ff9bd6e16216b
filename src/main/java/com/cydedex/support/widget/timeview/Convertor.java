/*
 * Converts record slices into lists of TimeSliceItem offsets measured from a base time, split into
 * two tracks with one ARGB color per slice kind. cloudToTime and localToTime both fill up to two
 * lists in one pass, sort each one ascending through sort, which uses compareTimeSlice (start
 * first, then end), and return only the lists that got items. If the input list is empty, the
 * result is null rather than an empty list. The result can therefore hold zero, one or two lists,
 * and the first entry is not always the first track.
 */
package com.cydedex.support.widget.timeview;

import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Time slice array converter.
 *
 */
public class Convertor {

    /**
     * Convert cloud record time slice to {@link TimeSliceItem} arrays.
     *
     * @param list          Cloud record slices.
     * @param basetime      Base time.
     * @param endTime       Maximum of end time.
     * @return              Time slice array.
     */
    public static List<List<TimeSliceItem>> cloudToTime(List<RecordSlice> list, long basetime, long endTime) {

        // Stays null when TextUtil reports the input empty, so callers must check for null before
        // using the result.
        List<List<TimeSliceItem>> lists = null;
        if (!TextUtil.isListEmpty(list)) {
            lists = new ArrayList<>();

            List<TimeSliceItem> items = null;
            List<TimeSliceItem> items2 = null;

            for (RecordSlice slice : list) {
                // Offsets are relative to basetime and clamped at zero. For example, basetime 1000
                // and slice start 900 give -100, which becomes 0.
                long start = slice.getStartTime() - basetime;
                if (start <= 0) {
                    start = 0;
                }
                // The end is the smaller of the slice end and endTime, both offset. With basetime
                // 1000 and endTime 5000, a slice ending at 6000 gets 4000 and one ending at 3000
                // gets 2000.
                long end = endTime - basetime;
                if (slice.getEndTime() - basetime <= end) {
                    end = slice.getEndTime() - basetime;
                }

                // Normal records go to the first track. Every other slice creates the second list,
                // but only main and sub records are added to it, each with its own color. Slices
                // of neither kind are dropped, which can leave items2 empty; the check further
                // down then skips it.
                if (slice.isTypeNormalRecord()) {
                    if (items == null) {
                        items = new ArrayList<TimeSliceItem>();
                    }
                    items.add(new TimeSliceItem(start, end, 0xFFC1EAFC));
                } else {
                    if (items2 == null) {
                        items2 = new ArrayList<TimeSliceItem>();
                    }
                    if (slice.isTypeMainRecord()) {
                        items2.add(new TimeSliceItem(start, end, 0xFFF04F43));
                    } else if (slice.isTypeSubRecord()) {
                        items2.add(new TimeSliceItem(start, end, 0xFFFFD600));
                    }
                }
            }
            // The first track is added before the second. If there are no normal records, the
            // second track ends up at index 0.
            if (!TextUtil.isListEmpty(items)) {
                sort(items, true);
                lists.add(items);
            }
            if (!TextUtil.isListEmpty(items2)) {
                sort(items2, true);
                lists.add(items2);
            }
        }
        return lists;
    }

    /**
     * Convert local record time slice to {@link TimeSliceItem} arrays.
     *
     * @param list          Local record slices.
     * @param basetime      Base time.
     * @return              Time slice array.
     */
    public static List<List<TimeSliceItem>> localToTime(List<LocalRecordSlice> list, long basetime) {

        List<List<TimeSliceItem>> lists = null;
        if (!TextUtil.isListEmpty(list)) {
            lists = new ArrayList<List<TimeSliceItem>>();

            List<TimeSliceItem> items = null;
            List<TimeSliceItem> items2 = null;

            for (LocalRecordSlice slice : list) {
                // Level 0 goes to the first track and any other level to the second. Unlike
                // cloudToTime, offsets are not clamped, so they can be negative.
                if (slice.level == 0) {

                    if (items == null) {
                        items = new ArrayList<TimeSliceItem>();
                    }
                    items.add(new TimeSliceItem(slice.getStartTime()-basetime, slice.getEndTime()-basetime, 0xFFC1EAFC));
                } else {

                    if (items2 == null) {
                        items2 = new ArrayList<TimeSliceItem>();
                    }
                    items2.add(new TimeSliceItem(slice.getStartTime()-basetime, slice.getEndTime()-basetime, 0xFFFFD600));
                }
            }
            if (!TextUtil.isListEmpty(items)) {
                sort(items, true);
                lists.add(items);
            }
            if (!TextUtil.isListEmpty(items2)) {
                sort(items2, true);
                lists.add(items2);
            }
        }
        return lists;
    }

    /**
     * A null list is ignored. isAsc picks the ascending comparator and false picks the descending
     * one.
     */
    public static void sort(List<TimeSliceItem> list, boolean isAsc) {

        if (list != null && isAsc) {
            Collections.sort(list, sAscComparator);
        } else if (list != null) {
            Collections.sort(list, sDescComparator);
        }
    }

    /**
     * Descending order is obtained by swapping the arguments to compareTimeSlice.
     */
    static Comparator<TimeSliceItem> sDescComparator = new Comparator<TimeSliceItem>() {
        @Override
        public int compare(TimeSliceItem lhs, TimeSliceItem rhs) {
            return compareTimeSlice(rhs, lhs);
        }
    };

    static Comparator<TimeSliceItem> sAscComparator = new Comparator<TimeSliceItem>() {
        @Override
        public int compare(TimeSliceItem lhs, TimeSliceItem rhs) {
            return compareTimeSlice(lhs, rhs);
        }
    };

    /**
     * Compares two time slices by start time, then by end time.
     *
     * @param lhs   first slice
     * @param rhs   second slice
     * @return  lhs < rhs return -1;<br>
     *          lhs = rhs return 0;<br>
     *          lhs > rhs return 1;<br>
     */
    public static int compareTimeSlice(TimeSliceItem lhs, TimeSliceItem rhs) {
        // Every branch below overwrites the initial -1, because the three long comparisons cover
        // every case. For example, (10,20) against (10,30) returns -1 through the end-time check.
        int ret = -1;
        if (lhs.start < rhs.start) {
            ret = -1;
        } else if (lhs.start > rhs.start) {
            ret = 1;
        } else if (lhs.start == rhs.start) {
            if (lhs.end < rhs.end) {
                ret = -1;
            } else if (lhs.end > rhs.end) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }
}
