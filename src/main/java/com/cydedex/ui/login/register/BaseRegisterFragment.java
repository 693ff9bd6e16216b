/*
 * Base for the registration fragments. On creation it loads the shared registration request and
 * the verification id from the fragment arguments into protected fields, which subclasses read and
 * update. Its view and init hooks do nothing, so subclasses must supply them.
 */
package com.cydedex.ui.login.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.RegisterRequest;
import com.cydedex.library.base.SwipeBackFragment;

public class BaseRegisterFragment extends SwipeBackFragment{
    protected RegisterRequest accountData = null;
    protected String verifyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountData = (RegisterRequest)getSerializableArg("register_account_data");
        verifyId = getStringArg("register_verify_id");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstance) {

    }

}
