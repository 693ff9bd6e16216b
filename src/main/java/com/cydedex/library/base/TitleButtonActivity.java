package com.cydedex.library.base;

import android.widget.TextView;

import com.cydedex.library.R;

/**
 * A page with a cancel button on the left of the toolbar and a confirm button on the right, in
 * place of the up button. Cancel closes the page; confirm sends what the page holds.
 */
public abstract class TitleButtonActivity extends CustomToolbarActivity {

    protected void setConfirmText(int resId) {
        setRightText(resId);
    }

    protected void setCancelText(int resId) {
        TextView cancelText = (TextView) findViewById(R.id.text_left);
        if (cancelText != null) {
            cancelText.setText(resId);
        }
    }

    protected void showTitleButtons() {
        showCustomToolbar();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        sendCommentWithResultCheck();
    }

    /**
     * Sends the page's content. The page closes once the send is done.
     */
    protected abstract void sendComment();

    /**
     * Sends the page's content and closes the page only when the send succeeded. By default this
     * is sendComment.
     */
    protected void sendCommentWithResultCheck() {
        sendComment();
    }
}
