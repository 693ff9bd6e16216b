/*
 * Passes the id and type to CameraItem and adds no state or behaviour of its own.
 */
package com.cydedex.data.device;

public class RepeaterIpcItem extends CameraItem {
	
	private static final long serialVersionUID = 1L;
	
    public RepeaterIpcItem(String itemId, int itemType) {
        super(itemId, itemType);
    }

}
