/*
 * Lets the user edit the alias (note) of one contact and save it to the server. newInstance stores
 * the contact under "extra_contact_info", and initViews reads it back and prefills the input with
 * contact.showName(). The right toolbar button triggers saveAlias. A TextWatcher caps the input at
 * 25 characters and enables saving only when the trimmed text is non-empty. After a successful
 * save, the text is written into contact.note and the contact is posted on PermissionEventBus with
 * code 203, which FriendSettingFragment handles to refresh its alias row.
 */
package com.cydedex.ui.friends;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.api.FriendApi;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;

/**
 * 设置/修改备注
 * */
public class AliasEditFragment extends CustomToolbarFragment {

    private InputEditTextView nameEditText;
    private ContactInfo contact;
    /**
     * Holds the text sent by the last save so the result callback can copy it into contact.note.
     */
    private String nameText = "";

    /**
     * The contact goes in as a Serializable argument and is read back in initViews under the same
     * key.
     */
    public static AliasEditFragment newInstance(ContactInfo contact){
        AliasEditFragment fragment = new AliasEditFragment();
        Bundle b = new Bundle();
        b.putSerializable("extra_contact_info", contact);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friend_setting_name, null);
    }

    @Override
    protected void initViews() {
        // Must run before initNameInput, which calls contact.showName() to prefill the input.
        contact = (ContactInfo) getSerializableArg("extra_contact_info");

        setTitleRes(R.string.title_people_friend_modify_alias);

        initNameInput();
    }

    @Override
    protected void initData(Bundle args) {

    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        saveAlias();
    }

    private void initNameInput(){
        nameEditText = (InputEditTextView) findView(R.id.friend_username);
        nameEditText.setText(contact.showName());
        nameEditText.addTextChangedListener(nameWatcher);
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {   		}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String text = charSequence.toString();
            // Calling setText again re-enters onTextChanged with the cut text, which then passes
            // unchanged. For example, pasting 30 characters keeps the first 25.
            if (text.length() > 25){//控制EditText上限
                nameEditText.setText(text.substring(0, 25));
            }
            // Whitespace-only input disables the right button; for example, "  " trims to empty.
            setRightEnabled(!TextUtils.isEmpty(charSequence.toString().trim()));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     保存
     */
    protected void saveAlias(){
        nameText = nameEditText.getText().toString();
        // Only the alias is supplied from this page: null goes in the second argument and NOT_SET
        // in both integer settings.
        FriendApi.updateContactSettings(contact.id, null, nameText == null ? "" : nameText, NOT_SET, NOT_SET, changeAliasResult);
    }

    /**
     * Passed as -1 for the two integer settings when saving an alias.
     */
    public static int NOT_SET = -1;

    private FriendApi.ResultCallback changeAliasResult = new FriendApi.ResultCallback() {
        @Override
        public void onResult(int err) {
            if(ErrorCodes.isSuccessCode(err)){
                ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                // The note is changed only after the server reports success. Posting the event
                // before goBack lets the settings page update its alias row.
                contact.note = nameText;
                PermissionEventBus.post(new EventMessage(203, contact));
                goBack();
            }else {
                showToast(getString(R.string.tip_operation_failed));
            }
        }
    };
}
