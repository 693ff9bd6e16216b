/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting, served only by JitPack), with only the
 * members TemperatureUsageDataActivity calls: a pie chart view that draws the data it is given.
 */
package com.github.mikephil.charting.highlight;

/**
 * One highlighted entry, by its index in the data set.
 */
public class Highlight {

    private final int index;

    public Highlight(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
