/*
 * Wheel adapter backed by a list: it reports the list size as the item count and returns the
 * element at a given index.
 */
package com.cydedex.thermostat.settings;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter {

    private List<T> options;

    public ArrayWheelAdapter(List<T> options) {
        this.options = options;
    }

    @Override
    public Object getItem(int index) {
        // An index outside 0 to size-1 returns an empty string instead of throwing.
        if (index >= 0 && index < options.size()) {
            return options.get(index);
        }
        return "";
    }

    @Override
    public int getItemsCount() {
        return options.size();
    }
}
