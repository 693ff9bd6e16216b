/*
 * Lets the user change the contact email. The email field is prefilled from AccountManager2, the
 * send-code link opens EmailCodeFragment, and unchecking the agreement box pops a confirmation
 * dialog. The fragment also subscribes to the event bus and leaves the screen when an event whose
 * what is 421 arrives. initViews must run before any click, since the click handlers and the
 * dialog use the views it looks up.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

/**
 * contact email update
 */
public class ModifyContactEmailFragment extends SwipeBackFragment implements View.OnClickListener {
    private CheckBox agreeCheckBox;
    private InputEditTextView emailView;
    private InputEditTextView codeView;
    private TextView sendCodeView;
    private LoadingBtn submitButton;
    private LinearLayout agreeLayout;
    private TextView expireView;
    private AlertDialog agreementDialog = null;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_updata_contact_email, null);
    }

    @Override
    protected void initViews() {
        agreeCheckBox = (CheckBox) findView(R.id.cb);
        emailView = (InputEditTextView) findView(R.id.iet_email);
        codeView = (InputEditTextView) findView(R.id.iet_code);
        sendCodeView = (TextView) findView(R.id.tv_sendcode);
        sendCodeView.setOnClickListener(this);
        submitButton = (LoadingBtn) findView(R.id.lb_submit);
        submitButton.setOnClickListener(this);
        // Submit starts disabled, so its onClick branch runs only after some other code enables
        // it.
        submitButton.setEnabled(false);
        agreeLayout = (LinearLayout) findView(R.id.ll_agree);
        expireView = (TextView) findView(R.id.tv_expire);
        agreeCheckBox = (CheckBox) findView(R.id.cb);
        // Only the uncheck transition reacts; checking the box again, including the re-check done
        // by the dialog's cancel button, does nothing.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    showAgreementDialog();
                }
            }
        });

        emailView.setText(AccountManager2.getContactEmail());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.contactemail);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sendcode:
                // Code entry runs on EmailCodeFragment, pushed on top of this one.
                startFragmentClass(EmailCodeFragment.class);
                break;
            case R.id.lb_submit:
                String email = codeView.getEditText().getText().toString().trim();
                break;
        }
    }

    private void showAgreementDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_contact_email_updata, null);
        // The dialog is built once and kept in agreementDialog; later calls just show it again.
        if (agreementDialog == null) {
            agreementDialog = new AlertDialog.Builder(getContext()).create();
            // show() comes before setContentView because AlertDialog installs its own layout when
            // first shown; setting the window content afterwards replaces that layout with
            // dialogView.
            agreementDialog.show();
            agreementDialog.setCancelable(true);
            Window dialogWindow = agreementDialog.getWindow();
            // A BitmapDrawable without a bitmap draws nothing, which leaves the window background
            // transparent so only the inflated layout is visible.
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = agreementDialog.getWindow().getAttributes();
            // Wrap-content width and height size the window to the custom layout instead of the
            // default dialog width.
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
            dialogWindow.setContentView(dialogView);
        } else {
            agreementDialog.show();
        }

        // OK only closes the dialog, so the box stays unchecked; cancel re-checks the box and then
        // closes, undoing the uncheck.
        TextView okTV = (TextView) dialogView.findViewById(R.id.tv_ok);
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementDialog.dismiss();
            }
        });
        TextView cancelTV = (TextView) dialogView.findViewById(R.id.tv_cancel);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeCheckBox.setChecked(true);
                agreementDialog.dismiss();
            }
        });
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        // Any other event id is ignored.
        if (event.what == 421) {
            goBack();
        }
    }
}
