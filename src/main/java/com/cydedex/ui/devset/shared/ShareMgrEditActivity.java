/*
 * Hosts SharingManageFragment in its true-flag form, seeded with the share list from the intent,
 * behind a toolbar with left and right actions. The left action closes without a result. The right
 * action sends the ids from the fragment's getSharingList(true) to deleteMoments and, on success,
 * returns the fragment's getSharingList(false) as the result. When getSharingList(true) is empty,
 * the right action just closes.
 */
package com.cydedex.ui.devset.shared;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 编辑分享列表
 */
public class ShareMgrEditActivity extends CustomToolbarActivity {

    protected SharingManageFragment shareFragment;
    private DeviceItem deviceItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        setTitle(R.string.title_devset_share_manager);
        // deviceItem must be read before setupFragment, which passes it to newInstance.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        setupFragment((List<SharingInfo>) getIntent().getSerializableExtra("shared_list"));
        showCustomToolbar();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        List<SharingInfo> sharingList = shareFragment.getSharingList(true);
        if (!TextUtil.isListEmpty(sharingList)) {
            // Ids are joined with dashes and the trailing dash is removed, so ids 12 and 15 give
            // 12-15; the list is non-empty here, so there is always a dash to remove.
            StringBuilder sb = new StringBuilder();
            for (SharingInfo item : sharingList) {
                sb.append(item.id + "-");
            }
            sb.deleteCharAt(sb.length() - 1);
            final Dialog dialog = DialogUtils.showLoadingDialog(this);
            DeviceApi.deleteMoments(sb.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errCode) {
                    dialog.dismiss();
                    // Only a successful delete sets RESULT_OK and closes; on failure the error is
                    // shown and the screen stays open for another try.
                    if (ErrorCodes.isSuccessCode(errCode)) {
                        Intent intent = new Intent();
                        intent.putExtra("result", (Serializable) shareFragment.getSharingList(false));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    }
                }
            });
        } else {
            // With nothing to delete, the screen closes without setting a result.
            finish();
        }
    }

    private void setupFragment(List<SharingInfo> list) {
        shareFragment = SharingManageFragment.newInstance(deviceItem,true);
        // The list is handed to the fragment before the transaction is committed.
        shareFragment.setSharingList(list);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_content, shareFragment);
        transaction.commit();
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    public void setRightEnabled(boolean enabled) {
        super.setRightEnabled(enabled);
    }

}
