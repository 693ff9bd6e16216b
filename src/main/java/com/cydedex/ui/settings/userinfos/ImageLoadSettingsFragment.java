/*
 * Edits two image-loading settings kept in ImagePrefs: a default load type chosen from a string
 * array, and a switch for loading images off Wi-Fi. initData reads both, with type 3 and switch on
 * as defaults, shows them, and writes each change straight back, so there is no separate save
 * step.
 */
package com.cydedex.ui.settings.userinfos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.ImagePrefs;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class ImageLoadSettingsFragment extends SwipeBackFragment implements View.OnClickListener
{
    private TextTextItemView imageLoadTypeItem;
    private TextTextItemView notWifiItem;
    private LoadingSwitch notWifiSwitch;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.setting_fragment_image_load, null);
    }

    @Override
    protected void initViews()
    {
        imageLoadTypeItem = (TextTextItemView) findView(R.id.item_image_load_type);
        notWifiItem = (TextTextItemView) findView(R.id.item_image_load_not_wifi);
        // The switch belongs to the Wi-Fi row and is reached through that row's view.
        notWifiSwitch = notWifiItem.getLoadingSwitchView();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleRes(R.string.setting_image_load);

        // The stored value is an index into R.array.image_load_default_type, so the default of 3
        // needs that array to have at least four entries.
        int defaultType = ImagePrefs.getInt("default_image_load_type", 3);
        imageLoadTypeItem.setValueText(getResources().getStringArray(R.array.image_load_default_type)[defaultType]);
        imageLoadTypeItem.setOnClickListener(this);

        boolean state = ImagePrefs.getBoolean("load_image_not_wifi", true);
        // switch state 1 is on, 0 is off
        notWifiSwitch.setSwitchState(state ? 1 : 0);
        notWifiSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
        {
            @Override
            public void onCheckedChanged(View arg0, int state)
            {
                // State 1 stores true, and any other state stores false.
                ImagePrefs.putBoolean("load_image_not_wifi", state == 1);
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.item_image_load_type)
        {
            // which is the index of the tapped item. It is saved and its label shown, so tapping
            // the third item stores 2.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.setting_image_load_default_type)
                    .setItems(getResources().getStringArray(R.array.image_load_default_type), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ImagePrefs.putInt("default_image_load_type", which);
                            imageLoadTypeItem.setValueText(getResources().getStringArray(R.array.image_load_default_type)[which]);
                        }
                    }).create().show();
        }
    }
}
