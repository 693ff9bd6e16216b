/*
 * Decides whether a proposed irrigation schedule would overlap any existing one. The new start
 * time "H:M" and each existing schedule's time are turned into seconds since midnight. Each of the
 * three holes gets a window ending at start plus its minutes times 60. For every existing schedule
 * and every day bit it shares with repeatDays, new and old windows are compared for the same hole
 * index only, so new hole 0 is never checked against old hole 1. Any single hit makes the whole
 * result true.
 */
package com.cydedex.support.util;

import com.cydedex.data.Irrigation.IrrigationSchedule;

import java.util.ArrayList;

public class IrrigationScheduleChecker {

    /**
     * @return true 计划有冲突   false 无冲突
     */
    public static boolean hasScheduleOverlap(ArrayList<IrrigationSchedule> dataList, int repeatDays, String startTime, int Hole0, int Hole1, int Hole2) {
        // Once set, the flag is never cleared, and the loops do not stop early, so every schedule
        // and shared day is still checked and logged.
        boolean Flag = false;
        Logger.log("Irri", "传参   " + startTime + "   " + Hole0 + "   " + Hole1 + "   " + Hole2);


        int StartTimeInt = 0;
        // startTime must split on ':' into at least two numeric parts, or an index or
        // number-format exception escapes. For example "06:30" gives 6*3600 + 30*60 = 23400.
        String StartTimeArr[] = startTime.split(":");
        String StartH = StartTimeArr[0];
        String StartM = StartTimeArr[1];
        StartTimeInt = StartTimeInt + Integer.parseInt(StartH) * 60 * 60 + Integer.parseInt(StartM) * 60;

        // All three holes start at the same moment and differ only in length. With Hole0 = 15,
        // hole 0 runs from 23400 to 23400 + 900 = 24300.
        int StartTimeEndTimeHole0 = StartTimeInt + Hole0 * 60;
        int StartTimeEndTimeHole1 = StartTimeInt + Hole1 * 60;
        int StartTimeEndTimeHole2 = StartTimeInt + Hole2 * 60;


        Logger.log("Irri", "新开始时间    ------  " + startTime);
        Logger.log("Irri", "新开始Hole0    ------  " + StartTimeInt + "   ---   " + StartTimeEndTimeHole0);
        Logger.log("Irri", "新开始Hole1    ------  " + StartTimeInt + "   ---   " + StartTimeEndTimeHole1);
        Logger.log("Irri", "新开始Hole2    ------  " + StartTimeInt + "   ---   " + StartTimeEndTimeHole2);


        Logger.log("Irri", "-------------------------------------------------------------------------------");


        for (IrrigationSchedule schedule : dataList) {
            for (int a = 0; a < 7; a++) {
                // Bits 0 to 6 are days. A schedule is compared only on days it shares with
                // repeatDays, and repeats on several shared days redo the same comparison.
                if (TextUtil.getBit(schedule.repeat_day, a) == 1 && TextUtil.getBit(repeatDays, a) == 1) {
                    Logger.log("Irri", "计划名字   " + schedule.schedule_name + "   " + schedule.repeat_day + "   " + a);
                    // The stored time goes through the same "H:M" split, so it carries the same
                    // format requirement as startTime.
                    String time = schedule.getFormatTime();
                    String oldStartTimeArr[] = time.split(":");
                    String oldStartH = oldStartTimeArr[0];
                    String oldStartM = oldStartTimeArr[1];
                    int oldStartTimeInt = 0;
                    oldStartTimeInt = oldStartTimeInt + Integer.parseInt(oldStartH) * 60 * 60 + Integer.parseInt(oldStartM) * 60;
                    // Old durations are scaled by 60 here, so the old windows below are in the
                    // same seconds as the new ones.
                    int oldHole0 = schedule.getHoleMin(0) * 60;
                    int oldHole1 = schedule.getHoleMin(1) * 60;
                    int oldHole2 = schedule.getHoleMin(2) * 60;
                    int oldStartTimeEndTimeHole0 = oldStartTimeInt + oldHole0;
                    int oldStartTimeEndTimeHole1 = oldStartTimeInt + oldHole1;
                    int oldStartTimeEndTimeHole2 = oldStartTimeInt + oldHole2;

                    Logger.log("Irri", "旧开始时间    ------  " + time);
                    Logger.log("Irri", "旧开始Hole0    ------  " + oldStartTimeInt + "   ---   " + oldStartTimeEndTimeHole0);
                    Logger.log("Irri", "旧开始Hole1    ------  " + oldStartTimeInt + "   ---   " + oldStartTimeEndTimeHole1);
                    Logger.log("Irri", "旧开始Hole2    ------  " + oldStartTimeInt + "   ---   " + oldStartTimeEndTimeHole2);

                    // Three tests each flag an overlap: the new start falls in [old start, old
                    // end), the new end falls in (old start, old end], or the new window strictly
                    // encloses a non-empty old window. Touching ends do not count. For example,
                    // old 06:00 for 20 minutes is 21600 to 22800; a new start at 22800 does not
                    // overlap, but one at 22200 does. A hole with zero new minutes is skipped, and
                    // an old hole with zero minutes can never match.
                    if (Hole0 > 0) {
                        if (StartTimeInt >= oldStartTimeInt && StartTimeInt < oldStartTimeEndTimeHole0) {
                            Flag = true;
                        }
                        if (StartTimeEndTimeHole0 > oldStartTimeInt && StartTimeEndTimeHole0 <= oldStartTimeEndTimeHole0) {
                            Flag = true;
                        }
                        if (oldHole0 > 0 && StartTimeInt < oldStartTimeInt && StartTimeEndTimeHole0 > oldStartTimeEndTimeHole0) {
                            Flag = true;
                        }
                    }

                    if (Hole1 > 0) {
                        if (StartTimeInt >= oldStartTimeInt && StartTimeInt < oldStartTimeEndTimeHole1) {
                            Flag = true;
                        }
                        if (StartTimeEndTimeHole1 > oldStartTimeInt && StartTimeEndTimeHole1 <= oldStartTimeEndTimeHole1) {
                            Flag = true;
                        }
                        if (oldHole1 > 0 && StartTimeInt < oldStartTimeInt && StartTimeEndTimeHole1 > oldStartTimeEndTimeHole1) {
                            Flag = true;
                        }
                    }

                    if (Hole2 > 0) {
                        if (StartTimeInt >= oldStartTimeInt && StartTimeInt < oldStartTimeEndTimeHole2) {
                            Flag = true;
                        }
                        if (StartTimeEndTimeHole2 > oldStartTimeInt && StartTimeEndTimeHole2 <= oldStartTimeEndTimeHole2) {
                            Flag = true;
                        }
                        if (oldHole2 > 0 && StartTimeInt < oldStartTimeInt && StartTimeEndTimeHole2 > oldStartTimeEndTimeHole2) {
                            Flag = true;
                        }
                    }
                }
            }
        }
        // True means at least one conflicting hole on a shared day; false also results when
        // dataList is empty or no days are shared.
        return Flag;
    }

}
