/*
 * Starts a fragment-hosting activity that shows SceneModeNameFragment. The fragment class and a
 * back-stack flag go in as extras, and the activity is started for a result on behalf of the given
 * fragment.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cydedex.ui.fragment.FragmentHostActivity;

public class CreateNewModeActivity extends FragmentHostActivity
{

    public static void start(Fragment from, Context context, int reqCode)
    {
        Intent intent = new Intent(context, CreateNewModeActivity.class);
        intent.putExtra("extra_fragment", SceneModeNameFragment.class);
        intent.putExtra("add_to_back_stack", true);
        from.startActivityForResult(intent, reqCode);
    }
}
