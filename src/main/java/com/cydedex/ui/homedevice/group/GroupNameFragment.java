/*
 * Runs the page where the user renames a device group. The old name arrives as a fragment argument
 * and pre-fills the input field, and the field takes focus with the soft keyboard forced open.
 * Confirming with a non-blank name posts EventMessage 335 on PermissionEventBus with the new name,
 * unless it equals the old name, and then leaves the page. Leaving the view hides the keyboard
 * again.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;

public class GroupNameFragment extends CustomToolbarFragment {

    private InputEditTextView groupNameView;
    private String oldGroupName;

    /**
     * Stores the name under "extra_old_group_name", which initData reads back; a null or empty
     * name leaves the input field blank.
     */
    public static GroupNameFragment newInstance(String groupName) {
        GroupNameFragment fragment = new GroupNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_old_group_name", groupName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_name, null);
    }

    @Override
    protected void initViews() {
        groupNameView = (InputEditTextView) findView(R.id.item_group_name);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_group_name);

        // Reads groupNameView, so initViews must already have assigned it.
        oldGroupName = getStringArg("extra_old_group_name");
        EditText et = groupNameView.getEditText();
        if (!TextUtils.isEmpty(oldGroupName)) {
            et.setText(oldGroupName);
        }
        // Focus together with SOFT_INPUT_STATE_ALWAYS_VISIBLE on the host window opens the
        // keyboard as soon as the page shows; onDestroyView hides it again.
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // The trim only decides blankness: "   " shows the tip toast and stays on the page, while
        // "  Hall " passes and is posted with its spaces.
        String name = groupNameView.getText().toString();
        if (!TextUtils.isEmpty(name.trim())) {
            // 没有修改也不重命名
            if (TextUtils.isEmpty(oldGroupName) || !name.equals(oldGroupName)) {
                // Subscribers on the bus get the new name as the message obj; an unchanged name
                // posts nothing but still goes back.
                EventMessage message = new EventMessage(335);
                message.obj = name;
                PermissionEventBus.post(message);
            }
            goBack();
        } else {
            ResourceHelper.showShortToastRes(R.string.tip_not_null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Hiding needs the edit text's window token, so this runs after super.onDestroyView while
        // groupNameView is still set.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(groupNameView.getEditText().getWindowToken(), 0);
    }
}
