/*
 * Only inflates fragment_switch into the container and returns it to the base class. The initViews
 * and initData hooks are empty, so this screen has no behaviour of its own.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;

public class SwitchFragment extends SwipeBackFragment {
    private View contentView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        contentView = inflater.inflate(R.layout.fragment_switch, container, false);
        return contentView;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }
}
