/*
 * Displays one introduction page: its title, its description and an image that is either a local
 * drawable or a remotely loaded picture. newInstance stores the item and a last-page flag in the
 * arguments, and initViews reads them back after createContentView has inflated the root view. On
 * the last page a button records the app's version code in preferences, opens MainActivity and
 * finishes the hosting activity.
 */
package com.cydedex.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.IntroduceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.ui.MainActivity;

/**
 * 引导界面，多个Fragment
 */
public class IntroduceFragment extends SwipeBackFragment {
    private View rootView;

    private IntroduceItem introduceItem;

    private SimpleDraweeView image;
    private TextView titleView;
    private TextView descView;
    private TextView experienceButton;

    private boolean isLastPage = false;

    /**
     * Putting the data in the arguments Bundle lets the fragment be recreated with the same page
     * when the state adapter restores it.
     */
    public static IntroduceFragment newInstance(IntroduceItem item, boolean isLastPage){
        IntroduceFragment introduceFragment = new IntroduceFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_introduce_item", item);
        bundle.putBoolean("extra_is_last_page", isLastPage);

        introduceFragment.setArguments(bundle);

        return introduceFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent; the root is kept so initViews can find the child views.
        rootView = inflater.inflate(R.layout.fragment_introduce, null);

        return rootView;
    }

    @Override
    protected void initViews() {
        // Reads the values packed by newInstance; if the flag is missing, the page is not treated
        // as the last one.
        introduceItem = (IntroduceItem) getSerializableArg("extra_introduce_item");
        isLastPage = getBooleanArg("extra_is_last_page", false);

        image = (SimpleDraweeView) rootView.findViewById(R.id.image);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        descView = (TextView) rootView.findViewById(R.id.tv_desc);
        experienceButton = (TextView) rootView.findViewById(R.id.tv_experience_now);
        experienceButton.setVisibility(isLastPage ? View.VISIBLE : View.GONE);

        experienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current version code under the guide preference key before leaving.
                GlobalPrefs.putInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());
                IntroduceFragment.this.startActivity(new Intent(IntroduceFragment.this.getContext(), MainActivity.class));
                // Finishing the host activity keeps back from returning to the introduction.
                IntroduceFragment.this.getActivity().finish();
            }
        });

        if (introduceItem != null) {
            titleView.setText(introduceItem.title);
            descView.setText(introduceItem.desc);
            // Image type 0 means the URL field holds a drawable name. Other types show the
            // drawable named after the page index as a placeholder and then load the remote URL
            // into the view.
            if (introduceItem.image_type == 0) {
                image.setImageResource(ResourceHelper.getDrawableResId(introduceItem.url));
            } else {
                image.setImageResource(ResourceHelper.getDrawableResId("introduce_" + introduceItem.index));
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(introduceItem.url), image);
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }


}
