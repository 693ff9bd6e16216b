/*
 * Settings page for a single contact, with rows to edit the alias, toggle two moment-sharing
 * switches and delete the friend. initViews reads the contact from "extra_contact_info" and seeds
 * shareMomentState and noShareState from contact.sharemoment and contact.hidemoment before
 * initSettingItems draws the switches. Each switch change sends both current states through
 * FriendApi.updateContactSettings, updates the contact on success and broadcasts
 * BrandConfig.friendsListChangedAction. Alias edits come back as event 203 from AliasEditFragment.
 * A confirmed delete removes the contact on the server, then from ContactCache, then posts event
 * 204 and closes the page.
 */
package com.cydedex.ui.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.AccountManager2;
import com.cydedex.data.ContactInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.api.FriendApi;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 设置备注界面
 * */
public class FriendSettingFragment extends SwipeBackFragment implements View.OnClickListener {
    
    private TextTextItemView aliasItem;
    private TextView aliasValueView;
    private TextTextItemView   shareMomentItem;
    private TextTextItemView noShareItem;
    private LoadingSwitch shareMomentSwitch;
    private LoadingSwitch noShareSwitch;
    private LoadingBtn deleteButton;
    private ContactInfo contact;
    private ContactCache friendManager;

    /**
     * 同意显示朋友圈开关的状态 1,开启，0，关闭
     * */
    public int shareMomentState = 1;
    /**
     * 不给他/她看开关的状态 1,不给他/她看，0，给他/她看
     * */
    public int noShareState = 0;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friend_setting, null);
    }

    @Override
    protected void initViews() {

        // With no contact, the states keep their defaults of 1 and 0.
        contact = (ContactInfo) getSerializableArg("extra_contact_info");
        if(contact != null){
            shareMomentState = contact.sharemoment;
            noShareState = contact.hidemoment;
        }
        setTitleRes(R.string.txt_setting_set_title);
        initSettingItems();
    }

    @Override
    protected void initData(Bundle args) {

    }


    private void initSettingItems(){
        aliasItem = (TextTextItemView) findView(R.id.item_alias);
        shareMomentItem = (TextTextItemView) findView(R.id.item_shareme_friend);
        noShareItem = (TextTextItemView) findView(R.id.item_noshare_friend);

        aliasValueView = aliasItem.getValueView();
        if(contact != null){
            aliasValueView.setText(contact.showName());
        }

        shareMomentSwitch = shareMomentItem.getLoadingSwitchView();
        // The share switch is drawn inverted: state 1 sets switch state 0, and state 0 sets switch
        // state 1. Any other value leaves the switch state as laid out and only enables it.
        if(shareMomentState == 1){
            shareMomentSwitch.setSwitchState(0);
        }else if(shareMomentState == 0){
            shareMomentSwitch.setSwitchState(1);
        }else{
            shareMomentSwitch.setEnabled(true);
        }

        noShareSwitch = noShareItem.getLoadingSwitchView();
        // The no-share switch maps directly: state 1 sets switch state 1, and state 0 sets switch
        // state 0.
        if(noShareState == 1){
            noShareSwitch.setSwitchState(1);
        }else if(noShareState == 0){
            noShareSwitch.setSwitchState(0);
        }else{
            noShareSwitch.setEnabled(true);
        }

        deleteButton = (LoadingBtn) findView(R.id.deletefriend_sumbit);
        // The delete button is hidden, but still takes its space, when the contact's id matches
        // the signed-in account's id, ignoring case.
        if(contact != null && AccountManager2.getUserId().equalsIgnoreCase(contact.id)){
            deleteButton.setVisibility(View.INVISIBLE);
        }

        aliasItem.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Both switch rows share switchListener, which tells them apart by view id.
        shareMomentItem.setOnCheckedChangedListener(switchListener);
        noShareItem.setOnCheckedChangedListener(switchListener);
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true makes the base class deliver bus messages to onEventBusMessage, which is
        // how event 203 arrives.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        switch (msg.what){
            case 203:
                // Only the note is copied from the event's contact. The row then redisplays
                // showName(), which can now reflect the new note.
                ContactInfo tmp = (ContactInfo) msg.obj;
                contact.note = tmp.note;
                aliasValueView.setText(contact.showName());
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.item_alias:
                startFragment(AliasEditFragment.newInstance(contact));
                break;
            case R.id.item_shareme_friend:
                // Toggles only between 1 and 0, and any other value is sent unchanged. Both states
                // always go together, so the request also carries the current no-share value.
                if(shareMomentState == 1){
                    shareMomentState = 0;
                }else if(shareMomentState == 0){
                    shareMomentState = 1;
                }
                // The switch is held in state 2 until the callback sets it to 0 or 1, using the
                // same inverted mapping as initSettingItems.
                shareMomentSwitch.setState(2);

                FriendApi.updateContactSettings(contact.id, null, null, shareMomentState, noShareState, new FriendApi.ResultCallback() {
                    @Override
                    public void onResult(int err) {
                        if(ErrorCodes.isSuccessCode(err)){
                            if(shareMomentState == 1){
                                shareMomentSwitch.setState(0);
                                contact.sharemoment = 1;
                            }else if(shareMomentState == 0){
                                shareMomentSwitch.setState(1);
                                contact.sharemoment = 0;
                            }
                            ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                            // Sent after each successful setting change so receivers of this
                            // action can refresh the friend list. On failure, only a toast is
                            // shown.
                            Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                            getContext().sendBroadcast(intent);
                        }else {
                            ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }
                });
                break;
            case R.id.item_noshare_friend:
                // Same flow as the share row, but the no-share switch state mirrors noShareState
                // directly.
                if(noShareState == 0){
                    noShareState = 1;
                }else if(noShareState == 1){
                    noShareState = 0;
                }
                noShareSwitch.setState(2);

                FriendApi.updateContactSettings(contact.id, null, null, shareMomentState, noShareState, new FriendApi.ResultCallback() {
                    @Override
                    public void onResult(int err) {
                        if(ErrorCodes.isSuccessCode(err)){
                            if(noShareState == 1){
                                noShareSwitch.setState(1);
                                contact.hidemoment = 1;
                            }else if(noShareState == 0){
                                noShareSwitch.setState(0);
                                contact.hidemoment = 0;
                            }
                            ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                            Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                            getContext().sendBroadcast(intent);
                        }else {
                            ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }
                });

                break;
            case R.id.deletefriend_sumbit:
                // deleteFriend runs only for the positive button; cancel just closes the dialog.
                DialogUtils.showResConfirm(getContext(), R.string.dlg_sure_delete_friend, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            deleteFriend();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 删除好友回调
     * */
    protected void deleteFriend(){
        // Loading starts before the request, and the callback stops it before checking the result.
        deleteButton.startLoading();

        FriendApi.deleteContact(contact.id, new FriendApi.ResultCallback() {
            @Override
            public void onResult(int err) {
                deleteButton.stopLoading();
                if(ErrorCodes.isSuccessCode(err)) {
                    // The cache entry is removed only after the server delete succeeds. The toast,
                    // event 204 and goBack run in onSaved whatever its flag says, and nothing
                    // further happens if the cache is null.
                    if(getContactCache() != null){
                        getContactCache().deleteContact(contact, new ContactCache.ContactSaveCallback() {
                            @Override
                            public void onSaved(boolean successful) {
                                ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                                PermissionEventBus.post(new EventMessage(204, contact));
                                goBack();
                            }
                        });
                    }
                }else {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });
    }

    LoadingSwitch.OnCheckedChangedListener switchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, final int state) {
            switch (view.getId()){
                case R.id.item_shareme_friend:
                    if(state == 1){
                        shareMomentState = 0;
                    }else if(state == 0){
                        shareMomentState = 1;
                    }
                    // Loading is switched on for the request and cleared in the callback before
                    // the result is checked.
                    shareMomentSwitch.setLoading(true);
                    FriendApi.updateContactSettings(contact.id, null, null, shareMomentState, noShareState, new FriendApi.ResultCallback() {
                        @Override
                        public void onResult(int err) {
                            shareMomentSwitch.setLoading(false);
                            if(ErrorCodes.isSuccessCode(err)){
                                // The final state captured by the callback decides the stored
                                // value, using the same inversion as above: switch state 1 stores
                                // sharemoment 0.
                                if(state == 1){
                                    contact.sharemoment = 0;
                                }else if(state == 0){
                                    contact.sharemoment = 1;
                                }
                                ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                                Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                                getContext().sendBroadcast(intent);
                            }else {
                                ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                            }
                        }
                    });
                    break;
                case R.id.item_noshare_friend:
                    if(state == 0){
                        noShareState = 0;
                    }else if(state == 1){
                        noShareState = 1;
                    }
                    noShareSwitch.setLoading(true);
                    FriendApi.updateContactSettings(contact.id, null, null, shareMomentState, noShareState, new FriendApi.ResultCallback() {
                        @Override
                        public void onResult(int err) {
                            noShareSwitch.setLoading(false);
                            if(ErrorCodes.isSuccessCode(err)){
                                // Here the stored hidemoment equals the switch state: 1 stores 1
                                // and 0 stores 0.
                                if(state == 1){
                                    contact.hidemoment = 1;
                                }else if(state == 0){
                                    contact.hidemoment = 0;
                                }
                                ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                                Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                                getContext().sendBroadcast(intent);
                            }else {
                                ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                            }
                        }
                    });

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches the ContactCache singleton on first use and reuses it for later calls.
     */
    private ContactCache getContactCache(){
        if(null == friendManager){
            friendManager = ContactCache.getInstance();
        }
        return friendManager;
    }
}
