/*
 * First step of sharing devices: lists the user's contacts, minus the user's own entry, sorted by
 * first letter, under a header with contact and email choices. initData starts loadContacts, which
 * syncs through ContactCache and fills the adapter only on a success code. Tapping a row toggles
 * its selection in ContactSelectAdapter and updates the count on the next button. The email choice
 * opens ShareOptionFragment in address mode, and next opens it with the selected contacts.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.ContactCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分享给谁的页面
 */
@SuppressLint("ValidFragment")
public class ShareWithFragment extends SwipeBackFragment{

    private ListView friendListView;
    private ContactSelectAdapter contactAdapter;
    private TextView nextButton;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private ContactCache contactManager;
    private List<DeviceItem> devices;
    private Dialog loadingDialog;

    public ShareWithFragment(List<DeviceItem> devs){
        // The same device list is handed to each ShareOptionFragment started from here.
        this.devices = devs;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_with, null);
    }

    @Override
    protected void initViews() {
        // The header is added to the list, so it takes position 0 and every contact row's position
        // is one higher than its adapter index.
        final View headerView = LayoutInflater.from(activity).inflate(R.layout.item_select_share_account, null);
        View contactView = headerView.findViewById(R.id.ll_contact);
        View emailView = headerView.findViewById(R.id.ll_email);

        //监听选择分享方式
        contactView.setOnClickListener(clickListener);
        emailView.setOnClickListener(clickListener);

        nextButton = (TextView) findView(R.id.btn_next);
        // The label is the "next" text followed by the count in parentheses: "(0)" at start and
        // "(2)" after two selections.
        nextButton.setText(getString(R.string.next)+"(0)");
        nextButton.setOnClickListener(clickListener);

        //初始化ListView
        friendListView = (ListView) findView(R.id.lv_friends);
        friendListView.addHeaderView(headerView);
        // The adapter starts with no items. It is filled when the contact sync in loadContacts
        // succeeds.
        contactAdapter = new ContactSelectAdapter(activity, null);
        friendListView.setAdapter(contactAdapter);

        //设置列表点击事件
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header taps are ignored, and list position 3 maps to adapter item 2. The button
                // is enabled only while at least one contact is selected.
                if(view!=headerView){
                    if(position>0){
                        contactAdapter.toggleSelection(parent, view, position-1, id);
                        int selectCount = contactAdapter.getSelectedContacts().size();
                        nextButton.setText(getString(R.string.next)+"("+selectCount+")");
                        nextButton.setEnabled(!(0>=selectCount));
                    }
                }
            }
        });

    }

    @Override
    protected void initData(Bundle arguments) {
        setTitleRes(R.string.title_adddev_share_with);
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        loadContacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    private void loadContacts() {
        // Shown before the sync and dismissed in the callback whatever the result. On failure the
        // list keeps its empty start.
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        if (getContactCache() != null) {
            getContactCache().syncContacts(false, false, new ContactCache.ContactsSyncCallback() {
                @Override
                public void onContactsSynced(int err, List<ContactInfo> m) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    if(ErrorCodes.isSuccessCode(err)){
                        // The user's own entry is dropped and sort letters are assigned before the
                        // list reaches the adapter.
                        removeSelfContact(m);
                        sortByLetter(m);
                        contactAdapter.setItems(m);
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private ContactCache getContactCache() {
        // Looks up the ContactCache instance on first use and keeps it for later calls.
        if (contactManager == null) {
            contactManager = ContactCache.getInstance();
        }
        return contactManager;
    }

    /**
     * 根据联系人姓名排序，添加索引
     */
    private List<ContactInfo> sortByLetter(List<ContactInfo> mFriends) {
        String pinyin;
        String sname;

        // 根据a-z进行排序源数据
        for (int i = 0; i < mFriends.size(); i++) {
            // Each sort letter is the upper-cased first character of getSelling(showName()). A
            // letter A-Z is kept and anything else becomes "#", so a name starting with a digit
            // sorts under "#". getSelling must return a non-empty string, since substring(0, 1) is
            // taken.
            sname = mFriends.get(i).showName();
            pinyin = characterParser.getSelling(sname).substring(0, 1).toUpperCase();
            if (pinyin.matches("[A-Z]"))
                mFriends.get(i).setSortLetters(pinyin.toUpperCase());
            else
                mFriends.get(i).setSortLetters("#");
        }

        // Sorts the caller's list in place, so the returned list is the same object that was
        // passed in.
        Collections.sort(mFriends, pinyinComparator);

        return mFriends;
    }

    public void removeSelfContact(List<ContactInfo> list){
        // At most one entry is removed: the first whose photoid equals the stored support_list_id.
        // The break right after remove keeps the for-each loop from reading the changed list. Each
        // contact's photoid must be non-null here.
        String photoid = UserPrefs.getString("support_list_id", null);
        if(photoid!=null){
            for(ContactInfo c: list){
                if(c.photoid.equals(photoid)){
                    list.remove(c);
                    break;
                }
            }
        }
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the email row and the next button have cases here. next passes the adapter's
            // own selection list.
            switch (v.getId()) {
                case R.id.ll_email:
                    startFragment(new ShareOptionFragment(devices));
                    break;
                case R.id.btn_next:
                    startFragment(new ShareOptionFragment(devices, contactAdapter.getSelectedContacts()));
                    break;
            }
        }
    };

    class ContactSelectAdapter extends ResourceItemAdapter<ContactInfo> {

        /**
         * Selection is tracked by object, so ContactInfo's equals decides what contains and remove
         * match.
         */
        List<ContactInfo> selectedContacts = new ArrayList<>();

        public ContactSelectAdapter(Context context, List<ContactInfo> items) {
            super(context, items, R.layout.item_contact_info);
        }

        public List<ContactInfo> getSelectedContacts() {
            return selectedContacts;
        }

        /**
         * The row icon's current selected state, not the list, decides whether to add or remove.
         * The list is updated to match the icon.
         */
        public void toggleSelection(AdapterView<?> parent, View view, int position, long id) {
            try {
                ContactInfo contact = (ContactInfo)getItem(position);
                View ivSelect = view.findViewById(R.id.iv_item_select);
                boolean isSelect = ivSelect.isSelected();
                if (isSelect) {
                    selectedContacts.remove(contact);
                    ivSelect.setSelected(false);
                } else {
                    selectedContacts.add(contact);
                    ivSelect.setSelected(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void bindView(ViewHelper helper, ContactInfo data, ContactInfo preData) {
            helper.setText(R.id.tv_friend_name, data.showName());

            helper.setVisibility(R.id.iv_item_select, View.VISIBLE);
            // Selection is redrawn from selectedContacts on each bind, so a reused row shows the
            // state of the contact now bound to it.
            helper.setSelected(R.id.iv_item_select, selectedContacts.contains(data));

            SimpleDraweeView iphotoView = (SimpleDraweeView)helper.findView(R.id.iv_user_photo);
            // The default photo is set whenever preData is a different object from data. A loaded
            // URL below then replaces it.
            if (preData != data) {
                iphotoView.setActualImageResource(R.drawable.default_user_photo);
            }

            // CYDEDEX accounts always load a photo URL. Other accounts only load one when photoid
            // is non-empty and otherwise keep the default image.
            if (data.getAccountType() == SocialPlatform.MESAHRE) {
                ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(data.photoid), iphotoView);
            } else if (!TextUtils.isEmpty(data.photoid)) {
                ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(data.photoid), iphotoView);
            }
        }
    }
}
