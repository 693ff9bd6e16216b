/*
 * Stand-in for the Android wheel picker (com.contrarywind, "wheelview"), which no registry here
 * serves. A small working view with only the members the project calls.
 */
package com.contrarywind.adapter;

public interface WheelAdapter {

    Object getItem(int index);

    int getItemsCount();
}
