/*
 * Base fragment for the light screens. It holds an optional OnDeviceUpdatedListener that
 * subclasses call after changing a DeviceItem, and it reads typed Serializable arguments.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cydedex.data.device.DeviceItem;

import java.io.Serializable;

public class LightFragmentBase extends Fragment {

    protected OnDeviceUpdatedListener listener = null;

    public void setListener(OnDeviceUpdatedListener listener) {
        this.listener = listener;
    }

    protected <T extends Serializable> T getSerializableArgument(String key) {
        T result = null;

        Bundle bundle = getArguments();
        // Returns null when there are no arguments or the key is missing.
        if ((bundle != null) && bundle.containsKey(key)) {
            result = (T) bundle.getSerializable(key);
        }

        return result;
    }

    public interface OnDeviceUpdatedListener {

        void onDeviceUpdated(DeviceItem newItem);
    }
}
