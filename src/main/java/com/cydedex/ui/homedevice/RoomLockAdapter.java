/*
 * Fills the rows of a room's smart locks: BaseRoomAdapter inflates each row and sets the name, and
 * getStatusText supplies the lock state text.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.SmartLockInfo;
import com.cydedex.ui.homedevice.adapter.BaseRoomAdapter;

import java.util.List;

/**
 * Smart locks of a room. As on the home list, only 0 reads as unlocked.
 */
public class RoomLockAdapter extends BaseRoomAdapter {

    public RoomLockAdapter(Context context, List<BaseInfo> items) {
        super(context, items);
    }

    @Override
    protected String getStatusText(BaseInfo item) {
        // Any locked value but 0, and any item that is not a SmartLockInfo, reads as locked;
        // locked 1 or -1 both show the locked text.
        boolean unlocked = item instanceof SmartLockInfo && ((SmartLockInfo) item).locked == 0;
        return context.getString(unlocked ? R.string.txt_smartlock_device_list_status_unlocked
                : R.string.txt_smartlock_device_list_status_locked);
    }
}
