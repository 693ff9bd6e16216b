/*
 * Lets the user pick a contact from a letter-sectioned, filterable list and texts that contact an
 * invite carrying the app's download link. After the SMS app returns, it offers to share the
 * device with the contact's phone number. Each contact is a StringBundle: its name is shown and
 * matched by the filter, its url holds the phone number, and the first character of its path gives
 * its letter section. The SideBar and the list rows both rely on the SectionIndexer methods, which
 * scan the full contacts list. selectedContact carries the tapped contact from onItemClick through
 * the SMS round trip to the share request.
 */
package com.cydedex.ui.devset.shared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.StringBundle;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.ClearEditText;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 分享设备到手机联系人
 */
public class PhoneSelectActivity extends BaseActivity2 implements AdapterView.OnItemClickListener,SectionIndexer{

    private final int MODE_PHONE = 1;
    /**
     * Request code that lets onActivityResult recognise the return from the SMS app started by
     * sendSmsInvite.
     */
    private final int REQUEST_SMS = 2;

    /**
     * Intent extra key under which the caller passes the id of the device to share.
     */
    public static String EXTRA_SHARE_DEVICE_ID = "share_device_id";

    private TextView letterOverlay;
    private SideBar sideBar;
    private ListView listView;
    private ClearEditText filterEdit;
    private TextView noMatchView;
    private ContactAdapter adapter;

    private List<StringBundle> contacts;
    private CharacterParser characterParser;
    private PinyinComparator2 pinyinComparator;
    private String deviceId;
    private Dialog progressDialog;
    /**
     * Set on each tap and read later in onActivityResult and the confirm dialog, so it must hold
     * its value until the SMS app returns.
     */
    private StringBundle selectedContact;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_phone_select);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            deviceId = mIntent.getStringExtra(EXTRA_SHARE_DEVICE_ID);
        } else {
            finish();
        }
        initData();
    }

    private void initData(){
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator2();
        initViews();
        bindListeners();
    }

    private void initViews(){
        setTitle(R.string.share_to_contacts_friends);
        letterOverlay = (TextView) findViewById(R.id.tv_contact_list_dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar_contact_list);
        listView = (ListView) findViewById(R.id.listview_contact);
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        noMatchView = (TextView) findViewById(R.id.tv_no_matching_contacts);
        noMatchView.setVisibility(View.GONE);
        // The SideBar shows the touched letter in this overlay view.
        sideBar.setTextView(letterOverlay);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change refilters the list immediately.
                filterContacts(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void bindListeners(){
        listView.setOnItemClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The letter's first char is passed as its char code; -1 means no contact starts
                // with that letter, so the list keeps its position.
                int position = getPositionForSection(s.charAt(0));
                if(position != -1)
                {
                    listView.setSelection(position);
                }
            }
        });
    }

    /**
     * Matching is a case-sensitive substring test on name, and matches are sorted with
     * PinyinComparator2. Empty text restores the full contacts list in its stored order. When
     * nothing matches, the list is hidden, the no-match text is shown and the adapter keeps its
     * previous items.
     */
    private void filterContacts(String filterStr) {
        if (!TextUtils.isEmpty(filterStr)) {
            List<StringBundle> searchItems = new ArrayList<>();
            for (StringBundle item : contacts) {
                if (item.name.contains(filterStr)) {
                    searchItems.add(item);
                }
            }
            if (searchItems != null && searchItems.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noMatchView.setVisibility(View.GONE);
                Collections.sort(searchItems, pinyinComparator);
                adapter.setItems(searchItems);
            } else {
                listView.setVisibility(View.GONE);
                noMatchView.setVisibility(View.VISIBLE);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            noMatchView.setVisibility(View.GONE);
            adapter.setItems(contacts);
        }
    }

    private void sendSmsInvite(String phoneNo) {
        String smsBody = getString(R.string.share_sms_content);
        // API 19 and later use ACTION_SENDTO with an smsto: URI, so the number is filled in. Older
        // versions open the SMS app by MIME type with only the body, so the user enters the
        // number. Both are started for result so that onActivityResult can continue the share.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNo));
            intent.putExtra("sms_body", smsBody + " " + BrandConfig.downloadUrl);
            startActivityForResult(intent, REQUEST_SMS);
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", smsBody + " " + BrandConfig.downloadUrl);
            startActivityForResult(sendIntent, REQUEST_SMS);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The contact is taken from the adapter, so a tap in a filtered list gets the filtered
        // row's contact.
        selectedContact = (StringBundle)parent.getAdapter().getItem(position);
        if (selectedContact != null) {
            sendSmsInvite(selectedContact.url);
        }
    }

    /**
     * Rows show a letter header on the first contact of each section and hide the divider on the
     * last one, using the activity's section lookups.
     */
    private class ContactAdapter extends SharedBaseAdapter{

        PhoneSelectActivity activity;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view-holder reuse: new rows inflate the layout and cache their views in the
            // tag, and recycled rows read them back.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_phone_select, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.alphabetView = (TextView) convertView.findViewById(R.id.tv_alphabet);
                holder.bottomLine = convertView.findViewById(R.id.bottom_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            StringBundle item = (StringBundle)items.get(position);
            // Example with paths A, A, B: row 0 is the first A, so it shows header A and row 1
            // does not. Rows 1 and 2 are each the last of their sections, so neither draws a
            // bottom line.
            int section = activity.getSectionForPosition(position);
            // 设置顶部分类显示标题
            if (position == activity.getPositionForSection(section)) {
                holder.alphabetView.setVisibility(View.VISIBLE);
                holder.alphabetView.setText(item.path);
            } else {
                holder.alphabetView.setVisibility(View.GONE);
            }

            // 设置底部分割线
            int lastPosition = activity.getLastPositionForSection(section);
            if (position == lastPosition) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }

            // 设置联系人信息
            holder.nameView.setText(item.name);
            holder.phoneView.setText(item.url);

            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView phoneView;
            TextView alphabetView;
            View bottomLine;
        }
    }

    /**
     * 通过描述(大写字母)提取相应列表（小写字母）第一个位置
     */
    @Override
    public int getPositionForSection(int section) {
        // Linear scan from the front that compares the upper-cased first char of each path with
        // section; returns -1 for no match or an empty list. Every path must be non-empty, or
        // charAt throws.
        if(contacts != null && contacts.size() > 0)
        {
            for (int i = 0; i < contacts.size(); i++) {
                StringBundle item = contacts.get(i);
                char firstChar = item.path.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 通过描述(大写匹配)提取相应列表（小写字母）最后一个位置
     */
    private int getLastPositionForSection(int section) {
        // Same comparison as getPositionForSection but scanning from the end, so it returns the
        // last matching index or -1.
        if(contacts != null && contacts.size() > 0)
        {
            for (int i = contacts.size() - 1; i >= 0; i--) {
                StringBundle item = contacts.get(i);
                char firstChar = item.path.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the raw first char of path as an int without upper-casing, so path b gives 98;
        // an empty or null list gives 0.
        return contacts == null || contacts.size() == 0 ? 0 : contacts.get(position).path.charAt(0);
    }

    @Override
    public Object[] getSections(){
        // No section labels are provided; jumping by letter goes through the SideBar listener
        // instead.
        return new Object[0];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues whenever the SMS request returns with a contact selected, whatever resultCode
        // the SMS app gave. The formatted selected number is compared with the logged-in account's
        // formatPhoneNum() to block sharing with oneself.
        if (requestCode == REQUEST_SMS && selectedContact != null) {
            String selectedPhoneNum = formatPhoneNumber(selectedContact.url);
            if (selectedPhoneNum != null && selectedPhoneNum.equals(AccountManager2.getOrLoadLoginInfo().formatPhoneNum())) {
                ResourceHelper.showShortToastRes(R.string.cannot_share_yourself);
            } else {
                showShareConfirmDialog();
            }
        }
    }

    /**
     * 向服务器申请分享设备
     */
    private void showShareConfirmDialog() {
        // Asks the user to confirm sharing with the selected contact's name. OK shows a loading
        // dialog and calls shareDevice with the device id and the formatted phone number, passing
        // null for the other two arguments. The callback dismisses the loader and toasts success
        // or the server's error message. Cancel just dismisses the dialog.
        DialogUtils.showMessageTwoButtons(PhoneSelectActivity.this, new String(getResources().getString(R.string.tip_add_share_a_device_to_who) + " " + selectedContact.name),
                R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            progressDialog = DialogUtils.showLoadingDialog(PhoneSelectActivity.this);
                            String targetPhoneNum = formatPhoneNumber(selectedContact.url);
                            Logger.debug("formatPhoneNum:"+targetPhoneNum);
                            DeviceApi.shareDevice(deviceId, null, null, targetPhoneNum, new HttpCallbacks.ResultCallback() {
                                @Override
                                public void onResult(int errCode) {
                                    progressDialog.dismiss();
                                    if (ErrorCodes.isSuccessCode(errCode)) {
                                        ResourceHelper.showShortToastRes(R.string.errcode_share_ok);
                                    } else {
                                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
                                    }
                                }
                            });
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * Only numbers starting with + are parsed, and the US default region applies only to numbers
     * without a leading +, so the country code comes from the number itself. The result is country
     * code, dash, national number, so +1 650 555 0100 gives 1-6505550100. Any other input or a
     * parse failure returns null, and a null argument throws.
     */
    private String formatPhoneNumber(String phoneNumberE164) {
        String formatPhoneNum = null;
        if (phoneNumberE164.startsWith("+")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNumberE164, "US");
                int country_code = phoneNumber.getCountryCode();
                long national_number = phoneNumber.getNationalNumber();
                formatPhoneNum = String.format("%s-%s", country_code, national_number);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return formatPhoneNum;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isAllGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
            }
        }

    }

    /**
     * Raw Comparator that casts both sides to StringBundle and orders them by path.
     */
    private class PinyinComparator2 implements Comparator{
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareContacts((StringBundle)lhs, (StringBundle)rhs);
        }

        public int compareContacts(StringBundle o1, StringBundle o2) {
            // The path # sorts first and @ sorts last, with all others ordered by
            // String.compareTo, so B, @, #, A sorts to #, A, B, @.
            if (o1.path.equals(o2.path)) {
                return 0;
            } else if (o1.path.equals("@")
                    || o2.path.equals("#")) {
                return 1;
            } else if (o1.path.equals("#")
                    || o2.path.equals("@")) {
                return -1;
            } else {
                return o1.path.compareTo(o2.path);
            }
        }
    }
}
