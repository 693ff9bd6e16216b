/*
 * Shows the manual night-light layout and has no behaviour of its own. The inflated view is cached
 * in contentView, so a later onCreateView call returns the same view instead of inflating again.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;

public class NightLightManualFragment extends Fragment {

    private View contentView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null){
            contentView = inflater.inflate(R.layout.fragment_night_light_set_manual, null);
        }
        return contentView;
    }


}
