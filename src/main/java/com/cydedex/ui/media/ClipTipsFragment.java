/*
 * Shows a static help screen from a layout and sets its title to the help string; it has no views
 * to bind and no state.
 */
package com.cydedex.ui.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;

public class ClipTipsFragment extends SwipeBackFragment
{
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewRoot)
    {
        return inflater.inflate(R.layout.media_fragment_clip_tips, null);
    }

    @Override
    protected void initViews()
    {
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        this.setTitleRes(R.string.help);
    }

}
