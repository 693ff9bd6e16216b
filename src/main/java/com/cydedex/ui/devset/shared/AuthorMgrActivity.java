/*
 * Shows one share recipient's profile header and a grid of permission switches for a shared
 * device, and saves each switch change to the server. initViewsAndEvents reads the device and its
 * SharingInfo from intent extras. buildPermissionItems then turns the device type and the open
 * permission keys into bitmasks and an item count, which SharingAuthorityAdapter renders. The
 * header first shows a name from SharingInfo and is overwritten if ContactCache returns a contact.
 * A switch change sends a one-key JSON update, and only on success is SharingInfo changed locally
 * and returned to the caller as the activity result.
 */
package com.cydedex.ui.devset.shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.ContactCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.devset.schedule.ScheduleActivity;

/**
 * 控制分享权限
 */
public class AuthorMgrActivity extends BaseActivity2 implements AdapterView.OnItemClickListener, SharingAuthorityAdapter.OnItemSwitchListener {

    protected DeviceItem deviceItem;
    protected SharingInfo sharingInfo;

    protected SimpleDraweeView avatarView;
    protected ImageView genderView;
    protected TextView nameView;
    protected TextView aboutView;

    protected GridView permissionGrid;
    protected SharingAuthorityAdapter permissionAdapter;
    private ContactCache contactManager;

    /**
     * One bit per permission item shown in the grid; itemCount always equals the number of set
     * bits, since each bit set below is paired with exactly one increment.
     */
    private int visibleMask = 0;
    private int itemCount = 0;
    /**
     * Extra per-item bits handed to the adapter; only 0x01 and 0x20 are ever set.
     */
    private int flagMask = 0;
    /**
     * Subset of visibleMask whose keys SharingInfo reports as open; it is handed to the adapter
     * along with visibleMask.
     */
    private int permissionMask = 0;

    /**
     * Both extras must be read before initViews, which dereferences deviceItem and sharingInfo
     * while building the masks.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_set_auth_mgr);
        setTitle(R.string.title_people_friend_profile);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        initViews();
        loadUserProfile();
    }

    private void initViews() {
        // 创建并显示分享信息头
        avatarView = (SimpleDraweeView) findViewById(R.id.iv_user_photo);
        genderView = (ImageView) findViewById(R.id.iv_user_gender);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        aboutView = (TextView) findViewById(R.id.tv_what_up);

        permissionGrid = (GridView) findViewById(R.id.items_conatiner);
        // Devices with device_type 19 get no permission items, so itemCount stays 0 and the grid
        // is hidden below.
        if (deviceItem.device_type != 19) {
            buildPermissionItems();
        }

        if (itemCount == 0) {
            Logger.debug("capacityItemCount=" + itemCount);
            permissionGrid.setVisibility(View.GONE); // 没有可显示的权限项
        } else {
            // The adapter receives the masks and count built above, and this activity as the
            // switch listener, so toggles come back to onItemSwitchChanged.
            permissionAdapter = new SharingAuthorityAdapter(this, visibleMask, itemCount, permissionMask, flagMask, deviceItem.type(), this);
            permissionGrid.setAdapter(permissionAdapter);
            permissionGrid.setOnItemClickListener(this);
            permissionGrid.setVisibility(View.VISIBLE);
        }
    }

    // 构建权限列表
    private void buildPermissionItems() {
        // Runs once from initViews and adds to fields that start at 0. The first item is added for
        // every device that reaches here, and types 15 and 16 stop after it. Example: a type 3
        // device whose extend 9 check is false gets bits 0x01, 0x02, 0x08, 0x10 and 0x20, so
        // visibleMask is 0x3B, itemCount is 5 and flagMask is 0x21.
        visibleMask |= 0x01;
        flagMask |= 0x01;
        if (sharingInfo.isPermOpen("al")) {
            permissionMask |= 0x01;
        }
        itemCount++;

        if (deviceItem.type() != 15 && deviceItem.type() != 16) {
            visibleMask |= 0x02;
            if (sharingInfo.isPermOpen("rb")) {
                permissionMask |= 0x02;
            }
            itemCount++;

            // 旋转
            if (deviceItem.type() == 7 || deviceItem.type() == 14 || deviceItem.isExtendValid(9, false)) {
                visibleMask |= 0x04;
                if (sharingInfo.isPermOpen("rotation")) {
                    permissionMask |= 0x04;
                }
                itemCount++;
            }

            if (deviceItem.type() != 30) {
                visibleMask |= 0x08;
                if (sharingInfo.isPermOpen("pb")) {
                    permissionMask |= 0x08;
                }
                itemCount++;
            }

            // 下载
            visibleMask |= 0x10;
            if (sharingInfo.isPermOpen("vdownload")) {
                permissionMask |= 0x10;
            }
            itemCount++;

            // 应答
            if (deviceItem.type() == 3 || deviceItem.type() == 8) {
                visibleMask |= 0x20;
                if (sharingInfo.isPermOpen("answering")) {
                    permissionMask |= 0x20;
                }

                flagMask |= 0x20;
                itemCount++;
            }

            // Light
            boolean hasLight = false;
            // For type 8 the light item depends on the bound device being type 6; a missing bound
            // device means no light item.
            if (deviceItem.type() == 8) {
                hasLight = deviceItem.getBindDevice() != null && deviceItem.getBindDevice().type() == 6;
            } else {
                hasLight = deviceItem.type() == 6 || deviceItem.type() == 14;
            }

            if (hasLight) {
                visibleMask |= 0x40;
                // Here the count is raised before the key check; the order does not change the
                // result.
                itemCount++;
                if (sharingInfo.isPermOpen("lighting")) {
                    permissionMask |= 0x40;
                }
            }
        }
    }

    private void loadUserProfile() {
        // Fills the name from SharingInfo before the contact lookup, so the header has a name
        // while the lookup is pending; the null-contact branch repeats this fallback.
        showUserName();
        if (getContactManager() != null) {
            getContactManager().getContactById(sharingInfo.user_id, new ContactCache.ContactItemCallback() {
                @Override
                public void onContact(ContactInfo info) {
                    if (info != null) {
                        // The avatar comes from the contact's photoid, turned into a URL and
                        // loaded through the Fresco helper.
                        com.facebook.fresco.helper.ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(info.photoid), avatarView);
                        // Gender 1 picks the male icon and 2 the female icon; any other value
                        // hides the icon.
                        if (info.gender == 1) {
                            genderView.setImageResource(R.drawable.gender_male_icon);
                            genderView.setVisibility(View.VISIBLE);
                        } else if (info.gender == 2) {
                            genderView.setImageResource(R.drawable.gender_female_icon);
                            genderView.setVisibility(View.VISIBLE);
                        } else {
                            genderView.setVisibility(View.GONE);
                        }
                        nameView.setText(info.showName());
                        aboutView.setText(info.about);
                    } else {
                        genderView.setVisibility(View.GONE);
                        showUserName();
                    }
                }
            });
        }
    }

    private void showUserName() {
        // The name falls back in order: friend_name, then to_email, then to_phone, which is used
        // even if it is empty.
        if (!TextUtils.isEmpty(sharingInfo.friend_name)) {
            nameView.setText(sharingInfo.friend_name);
        } else if (!TextUtils.isEmpty(sharingInfo.to_email)) {
            nameView.setText(sharingInfo.to_email);
        } else {
            nameView.setText(sharingInfo.to_phone);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item type 1 opens ScheduleActivity with schedule_type 4 unless the device type is 1, and
        // type 5 opens it with schedule_type 8; other item types do nothing on click.
        switch (permissionAdapter.getItemType(position)) {
            case 1:
                 if(deviceItem.type() != 1)
                 {
                     Intent intent = new Intent(this, ScheduleActivity.class);
                     intent.putExtra("extra_device_id", deviceItem.physical_id);
                     intent.putExtra("share_info", sharingInfo);
                     intent.putExtra("schedule_type", 4);
                     startActivity(intent);
                 }
                 break;

            case 5: {
                Intent intent = new Intent(this, ScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                intent.putExtra("share_info", sharingInfo);
                intent.putExtra("schedule_type", 8);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void onItemSwitchChanged(View view, final int state, int position) {
        final LoadingSwitch loadingSwitch = (LoadingSwitch) view;
        // The request body is a one-key JSON object built by string concatenation: state 1 sends 1
        // and any other state sends 0, so key al switched on gives {"al":1}.
        final String key = permissionAdapter.getItemKey(position);
        String strJson;
        if (state == 1) {
            strJson = "{\"" + key + "\":1}";
        } else {
            strJson = "{\"" + key + "\":0}";
        }

        // The switch stays in its loading state until the callback, which clears it on both
        // success and failure.
        loadingSwitch.setLoading(true);
        DeviceApi.updateMomentPermission(sharingInfo.id, strJson, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                loadingSwitch.setLoading(false);
                if (ErrorCodes.isSuccessCode(errCode)) {
                    // The local permission changes only after the server accepts the update,
                    // keeping sharingInfo in step with the server.
                    if (state == 1) {
                        sharingInfo.setPermission(key, 1);
                    } else {
                        sharingInfo.setPermission(key, 0);
                    }
                    // Every successful toggle replaces the result with the whole updated
                    // SharingInfo, so the caller gets the state after the last change.
                    Intent intent = new Intent();
                    intent.putExtra("result", sharingInfo);
                    setResult(RESULT_OK, intent);
                } else {
                    // On failure sharingInfo is left unchanged, the switch's cancel is called and
                    // the server's error message is shown.
                    loadingSwitch.cancel();
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
                }
            }
        });
    }

    /**
     * Fetches the ContactCache singleton on first use and keeps it in the field for later calls.
     */
    private ContactCache getContactManager() {
        if (contactManager == null) {
            contactManager = ContactCache.getInstance();
        }
        return contactManager;
    }
}
