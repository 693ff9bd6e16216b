/*
 * Stand-in for the Android wheel picker (com.contrarywind, "wheelview"), which no registry here
 * serves. A small working view with only the members the project calls.
 */
package com.contrarywind.listener;

public interface OnItemSelectedListener {

    /**
     * The wheel came to rest on a new item.
     */
    void onItemSelected(int index);
}
