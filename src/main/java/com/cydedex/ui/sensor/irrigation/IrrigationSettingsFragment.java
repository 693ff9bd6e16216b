/*
 * Shows an irrigation accessory's settings hub: the name, physical id and model icon come from the
 * "access_item" argument, and the "device_item" argument decides the layout. For a device that is
 * not shared, a grid of setting tiles is shown, and tapping a tile opens the zone, lock-mode or
 * max-run-time screen with the same two items. For a shared device, the grid is hidden and a line
 * names the sharer, first by the stored email and then by the contact name if ContactCache finds
 * one. A toolbar action opens the general access-detail screen, and event-bus message 8 refreshes
 * the displayed name.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.ContactCache;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devset.DeviceSettingItemView;
import com.cydedex.ui.devset.access.AccessDetailFragment;
import com.cydedex.ui.setting.adapter.DeviceSettingItemAdapter;

public class IrrigationSettingsFragment extends SwipeBackFragment {

    /**
     * Only created for devices that are not shared; stays null in the shared branch.
     */
    private SettingItemAdapter settingsAdapter;
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private GridView itemsGrid;

    private TextView shareInfoView;
    /**
     * Filled lazily by getContactCache on first use.
     */
    private ContactCache contactCache;

    private SimpleDraweeView iconView;
    private TextView deviceNameView;
    private TextView deviceIdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are read without a null check and are dereferenced unconditionally in
        // initData, so callers must always supply "device_item" and "access_item".
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
        // Needed so that onCreateOptionsMenu is called and the general-settings action is added to
        // the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.irrigation_fragment_all_setting, null);
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        switch (msg.what) {
        // Only code 8 is handled: it reapplies accessItem.device_name to the name view. Every
        // other code is ignored.
        case 8:
            deviceNameView.setText(accessItem.device_name);
            break;
        default:
            break;
        }
    }

    @Override
    protected void initViews() {
        findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);

        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        itemsGrid = (GridView) findView(R.id.items_conatiner);

        iconView = (SimpleDraweeView) findView(R.id.iv_device_icon);
        shareInfoView = (TextView) findView(R.id.tv_share_info);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.title_irrigation_water);
        deviceNameView.setText(accessItem.device_name);
        deviceIdView.setText(accessItem.physical_id);

        // The icon URL is derived from the accessory's model, so accessories of the same model
        // share one icon.
        String imgUrl = ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(accessItem.device_model));
        ImageLoader.setViewImage(imgUrl, iconView);

        // The owner gets the editable settings grid, while a shared device shows only who shared
        // it.
        if (!deviceItem.isShared()) {

            itemsGrid.setVisibility(View.VISIBLE);
            shareInfoView.setVisibility(View.GONE);

            settingsAdapter = new SettingItemAdapter(activity, 7, 3);

            itemsGrid.setAdapter(settingsAdapter);

            itemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grid positions are mapped through getRealPosition exactly as bindItemView
                    // maps them, so cases 0 to 2 here must stay in step with the icons and labels
                    // there. Any other mapped value does nothing.
                    int rel = settingsAdapter.getRealPosition(position);
                    switch (rel) {

                    case 0:
                        startFragment(ZoneSettingFragment.newInstance(deviceItem, accessItem));
                        break;
                    case 1:
                        startFragment(LockModeFragment.newInstance(deviceItem, accessItem));
                        break;
                    case 2:
                        startFragment(MaxTimeFragment.newInstance(deviceItem, accessItem));
                        break;
                    default:
                        break;
                    }
                }
            });

        } else {
            itemsGrid.setVisibility(View.GONE);
            shareInfoView.setVisibility(View.VISIBLE);
            // Shows the raw email straight away so the line is not blank while the contact lookup
            // runs; the callback may later overwrite it.
            showShareFrom(deviceItem.from_email);

            if (getContactCache() != null) {

                getContactCache().getContactById(deviceItem.owner_id, new ContactCache.ContactItemCallback() {
                    @Override
                    public void onContact(ContactInfo item) {
                        // The lookup is asynchronous, so the views are only touched if the
                        // fragment is still active when the answer arrives.
                        if (isStateActive()) {
                            String email = deviceItem.from_email;
                            // If no contact is found, it falls back to the email, so the line
                            // always names someone.
                            String ainfo_emailText = (item != null) ? item.showName() : email;

                            showShareFrom(ainfo_emailText);
                        }

                    }
                });
            }
        }
    }

    private void showShareFrom(String from) {

        String msg = String.format(activity.getString(R.string.txt_home_dev_item_share_from), from);
        Logger.debug("format font = " + msg);
        SpannableString spString = new SpannableString(msg);
        // Uses the last occurrence so that the inserted name is coloured even if the same text
        // appears earlier in the template. For example, with "Shared by Ann" and from "Ann",
        // counts is 10 and the span covers 10 to 13. If the name is not found, the text is shown
        // uncoloured.
        int counts = msg.lastIndexOf(from);

        // Highlight the sharer's name inside the message.
        if (counts != -1) {
            spString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.text_color_blue)), counts, counts
                    + from.length(), 0);
        }
        shareInfoView.setText(spString);
    }

    /**
     * Caches the ContactCache singleton in a field after the first call.
     */
    private ContactCache getContactCache() {

        if (contactCache == null) {
            contactCache = ContactCache.getInstance();
        }
        return contactCache;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rev;
        switch (item.getItemId()) {
        // Id 5 is the id given to the item in onCreateOptionsMenu, so the two must change
        // together. Other ids go to the base class.
        case 5:
            startFragment(AccessDetailFragment.newInstance(deviceItem, accessItem));

            rev = true;
            break;
        default:
            rev = super.onOptionsItemSelected(item);
            break;
        }

        return rev;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuView;

        // Adds a single always-visible action with id 5, which onOptionsItemSelected treats as the
        // access-detail entry.
        menuView = menu.add(Menu.NONE, 5, 0, getString(R.string.txt_title_device_setting_general));
        menuView.setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private class SettingItemAdapter extends DeviceSettingItemAdapter {

        public SettingItemAdapter(Context context, int settingCount, int row_count) {
            super(context, settingCount, row_count);
        }

        @Override
        public void bindItemView(int position, DeviceSettingItemView settingItem) {
            // bindItemView and the grid's click listener both go through getRealPosition, so a
            // tile's icon and label always match the screen it opens.
            int defaultType = getRealPosition(position);
            switch (defaultType) {
            case 0:
                settingItem.setIconDrawable(R.drawable.devset_water_zone);
                settingItem.setNameText(R.string.txt_water_setting_zone);
                break;
            case 1:
                settingItem.setIconDrawable(R.drawable.devset_water_lock_mode);
                settingItem.setNameText(R.string.txt_water_setting_lock_mode);
                break;
            case 2:
                settingItem.setIconDrawable(R.drawable.devset_water_max_time);
                settingItem.setNameText(R.string.txt_water_setting_max_time);
                break;
            default:
                break;
            }

        }

        @Override
        public int getRealPosition(int position) {
            return super.getRealPosition(position);
        }

        @Override
        protected int getDefaultType() {
            return 3;
        }

        @Override
        protected int getSettingCount() {
            return 3;
        }

        /**
         * Returns no item object; the click listener works only from positions.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }
    }
}
