/*
 * Comment form for a live chat: it posts the typed text to the service and closes when the reply
 * reports success. The target id comes from the intent extra "key". The conversation token is read
 * from user preferences on each send. Both send overrides show a loading dialog, trim the input,
 * call ServiceApi.submitComment and dismiss the dialog in the callback. They differ only on
 * failure: sendComment shows a toast with the mapped error message, while
 * sendCommentWithResultCheck leaves the screen open silently.
 */
package com.cydedex.ui.livechat;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.bean.service.EndBean;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.TitleButtonActivity;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.ServiceApi;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;

/**
 * live chat comment submit
 */
public class LiveChatCommentActivity extends TitleButtonActivity {
    private EditText commentInput;

    private String conversationToken;

    /**
     * Defaults to 0 when the launching intent has no "key" extra.
     */
    private int targetId;

    /**
     * Replaced on each send. The callback reads this field when the reply arrives, so it dismisses
     * the dialog shown most recently.
     */
    private Dialog progressDialog = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_live_chat_comment);
        setConfirmText(R.string.submit);
        setCancelText(R.string.cancel);
        setTitle(R.string.title_comment);

        targetId = getIntent().getIntExtra("key", 0);

        commentInput = (EditText) findViewById(R.id.et_comment);

        showTitleButtons();
    }

    @Override
    protected void sendCommentWithResultCheck() {
        // No emptiness check is made here, so blank input is sent as an empty string.
        String comment = commentInput.getText().toString().trim();
        progressDialog = DialogUtils.showLoadingDialog(this);

        // Read again on every send. If no token is stored, null is passed on to the service call.
        conversationToken = UserPrefs.getString("conversation_token", null);
        ServiceApi.submitComment(conversationToken, targetId, comment,
                new HttpCallbacks.ModelCallback<EndBean>() {

                    @Override
                    public void onResult(int nRet, EndBean entity) {
                        progressDialog.dismiss();
                        // On failure the dialog is dismissed and nothing else happens, so the user
                        // stays on the form with no message.
                        if (ErrorCodes.isSuccess(nRet)) {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void sendComment() {
        progressDialog = DialogUtils.showLoadingDialog(this);
        String comment = commentInput.getText().toString().trim();
        conversationToken = UserPrefs.getString("conversation_token", null);
        ServiceApi.submitComment(conversationToken, targetId, comment, new HttpCallbacks.ModelCallback<EndBean>() {

            @Override
            public void onResult(int nRet, EndBean entity) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccess(nRet)) {
                    finish();
                } else {
                    // The error code is turned into a readable message before the toast is shown.
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(nRet));
                }
            }
        });
    }
}
