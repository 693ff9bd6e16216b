/*
 * Adds a text-based custom bar inside an activity's toolbar. After the layout is set, it looks up
 * the custom container and the left, right and title text views. It wires the two side texts to
 * onLeftClick and onRightClick and starts in the default back-arrow mode. Subclasses switch
 * between default and custom modes with showDefaultToolbar and showCustomToolbar, and titles go to
 * the custom title view whenever it was found.
 */
package com.cydedex.library.base;

import android.view.View;
import android.widget.TextView;

import com.cydedex.library.R;

/**
 * 如果项目中的toolbar左右按钮不是标准的返回按钮和图标按钮，请使用如下方法进行处理。
 */
public abstract class CustomToolbarActivity extends BaseActivity2 {

    private View customContainer;
    private TextView leftText,rightText,titleText;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The lookups run only when the parent left a toolbar in mToolbar. Otherwise every view
        // field stays null, so setTitle falls back to the parent and the other helpers must not be
        // called.
        if (mToolbar != null) {
            customContainer = findViewById(R.id.common_toolbar_custom_container);
            leftText = (TextView) findViewById(R.id.text_left);
            rightText = (TextView) findViewById(R.id.text_right);
            titleText = (TextView) findViewById(R.id.text_title);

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
            showDefaultToolbar();
        }
    }

    protected void setRightEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    /**
     * Hides the home/up arrow so the left text can stand in for it. The support action bar must
     * exist at this point.
     */
    protected void showCustomToolbar() {
        customContainer.setVisibility(View.VISIBLE);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    protected void showDefaultToolbar() {
        customContainer.setVisibility(View.GONE);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setTitle(int titleId) {
        // A null titleText means the custom views were never looked up, so the standard activity
        // title is used instead.
        if (titleText == null) {
            super.setTitle(titleId);
            return;
        }
        titleText.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleText == null) {
            super.setTitle(title);
            return;
        }
        titleText.setText(title);
    }


    protected void setRightText(int resId) {
        rightText.setText(resId);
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
