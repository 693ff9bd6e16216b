/*
 * Shows a business "me" page whose only active row logs the user out by starting StartActivity and
 * finishing the current activity. The preference-change and initData callbacks do nothing.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.login.StartActivity;

public class MeBusinessFragment extends SwipeBackFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    private TextTextItemView logoutItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if we have arguments
        if (getArguments() != null) {
            Log.d("jdoe", "here");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflates with attachToRoot set to false, so the view is not attached to the container
        // here.
        return inflater.inflate(R.layout.fragment_home_me_business, container, false);
    }

    @Override
    protected void initViews() {

        logoutItem = (TextTextItemView) findView(R.id.item_logout);

        logoutItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_logout:
                Log.d("jdoe", "in on click logout");
                startActivity(new Intent(getContext(), StartActivity.class));
                // StartActivity is launched before the current activity finishes. There is no
                // break, but this is the last case, so nothing falls through.
                finishActivity();
        }
    }
}
