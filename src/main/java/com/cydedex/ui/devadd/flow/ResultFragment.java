/*
 * Final screen of the add-device flow, which ConnectFragment opens after the new device is found.
 * Both the done button and the toolbar's navigation icon route to onClick, and onClick finishes
 * the hosting activity instead of going back to the connect screen.
 */
package com.cydedex.ui.devadd.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.LoadingBtn;

public class ResultFragment extends SwipeBackFragment implements View.OnClickListener {

    private LoadingBtn doneButton;

    public static Fragment newInstance() {
        return new ResultFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_result, null);
    }

    @Override
    protected void initViews() {
        doneButton = findView(R.id.btn_done);
        doneButton.setOnClickListener(this);

        // The toolbar comes from the base class; routing its navigation icon here means the
        // toolbar's back action also ends the whole flow.
        toolbar.setNavigationOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {
    }


    /**
     * Does not check which view was tapped, because both listeners end the flow the same way.
     */
    @Override
    public void onClick(View v) {
        finishActivity();
    }
}
