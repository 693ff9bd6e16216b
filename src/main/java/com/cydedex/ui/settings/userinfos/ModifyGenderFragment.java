/*
 * Lets the user pick one of three gender rows, marking the current value from the cached profile
 * with a visible tick. A tap shows a loading dialog and sends a UserInfo holding only the chosen
 * gender code. On a success code the ticks move, RESULT_OK is set with an empty intent and the
 * fragment goes back; on any other result only the dialog closes.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;

/**
 *update user gender
 */
public class ModifyGenderFragment extends SwipeBackFragment implements
        View.OnClickListener {

    private RelativeLayout maleLayout;
    private RelativeLayout femaleLayout;
    private RelativeLayout secretLayout;

    private ImageView maleCheck;
    private ImageView femaleCheck;
    private ImageView secretCheck;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_modify_gender, null);
    }

    @Override
    protected void initViews() {
        maleLayout = (RelativeLayout) findView(R.id.rl_more_account_gender_male);
        femaleLayout = (RelativeLayout) findView(R.id.rl_account_gender_female);
        secretLayout = (RelativeLayout) findView(R.id.rl_account_gender_hardsay);
        maleCheck = (ImageView) findView(R.id.img_account_gender_male);
        femaleCheck = (ImageView) findView(R.id.img_account_gender_female);
        secretCheck = (ImageView) findView(R.id.img_account_gender_hardsay);
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        secretLayout.setOnClickListener(this);
        // getUserInfo() is dereferenced directly, so this screen needs a cached profile to open.
        updateGenderIcons(AccountManager2.getUserInfo().gender);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.gender);
    }

    /**
     * Codes: 1 ticks the male row, 2 the female row and 0 the hardsay row; any other value hides
     * all three ticks.
     */
    private void updateGenderIcons(int type) {
        maleCheck.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
        femaleCheck.setVisibility(type == 2 ? View.VISIBLE : View.INVISIBLE);
        secretCheck.setVisibility(type == 0 ? View.VISIBLE : View.INVISIBLE);
    }


    private void saveGender(final int gender) {
        // Each tap shows its own dialog, which the callback captures so that this exact dialog is
        // dismissed.
        final Dialog dialog = DialogUtils
                .showLoadingDialog(getContext());
        UserInfo userInfo = new UserInfo();
        userInfo.gender = gender;
        AccountManager2.updateUserProfile(userInfo, new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A failure leaves the old tick in place and shows no message.
                if (ErrorCodes.isSuccessCode(result)) {
                    updateGenderIcons(gender);
                    Intent intent = new Intent();
                    setResultWithIntent(Activity.RESULT_OK, intent);
                    goBack();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The row ids map to the codes that updateGenderIcons expects: male 1, female 2, hardsay
        // 0.
        switch (v.getId()) {
            case R.id.rl_more_account_gender_male:
                saveGender(1);
                break;
            case R.id.rl_account_gender_female:
                saveGender(2);
                break;
            case R.id.rl_account_gender_hardsay:
                saveGender(0);
                break;
        }
    }
}
