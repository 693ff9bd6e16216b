/*
 * Fragment counterpart of the custom toolbar. Once the base class has inflated the root view and
 * set up the toolbar, initToolbar looks up the custom container and the left, right and title
 * texts, and routes the side texts to onLeftClick and onRightClick. isToolbarEnabled is fixed to
 * false, so the base class never shows the up arrow for these fragments. The title setters write
 * only to the custom title view.
 */
package com.cydedex.library.base;

import android.view.View;
import android.widget.TextView;

import com.cydedex.library.R;

/**
 * 如果fragment中的toolbar样式更复杂，可以使用如下几个方法进行自定义配置
 */
public abstract class CustomToolbarFragment extends SwipeBackFragment {

    private View customContainer;
    private TextView leftText,rightText,titleText;

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // findView returns null before rootView exists, so the lookups run only when both the root
        // view and the toolbar were found.
        if (rootView != null && toolbar != null) {
            customContainer = findView(R.id.common_toolbar_custom_container);
            leftText = (TextView) findView(R.id.text_left);
            rightText = (TextView) findView(R.id.text_right);
            titleText = (TextView) findView(R.id.text_title);

            leftText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftClick();
                }
            });

            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightClick();
                }
            });
        }
    }

    @Override
    protected final boolean isToolbarEnabled(){
        return false;
    }


    /**
     * Needs initToolbar to have found the views; rightText is null otherwise.
     */
    protected void setRightEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    @Override
    public void setTitleRes(int resId) {
        // Unlike the base version, this never touches the activity's action bar, so nothing
        // happens when the title view is missing.
        if (titleText != null) {
            titleText.setText(resId);
        }
    }

    @Override
    public void setTitleText(CharSequence text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }


    protected void setRightText(int resId)
    {
        if (rightText != null)
        {
            rightText.setText(resId);
        }
    }


    /**
     * 监听左按钮点击事件
     */
    protected abstract void onLeftClick();

    /**
     * 监听右按钮点击事件
     */
    protected abstract void onRightClick();
}
