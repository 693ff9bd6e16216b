/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, served only by JitPack), with only the
 * members TemperatureUsageDataActivity calls: a pie chart view that draws the data it is given.
 */
package com.github.mikephil.charting.formatter;

public interface IValueFormatter {

    String getFormattedValue(float value);
}
