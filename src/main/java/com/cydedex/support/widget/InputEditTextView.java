/*
 * A form field made from an inflated layout: an EditText wrapped in a TextInputLayout, two icons
 * on the right and two underline views, set up from XML attributes in the constructor. initView
 * finds the child views and then initData uses them: it picks the icons, applies the input type
 * and hint, swaps the underlines on focus changes and installs the base text watcher. Every text
 * change passes through the watcher wrappers made by addTextChangedListener. These trim the text
 * to maxLength, refresh the icons and hint colour, then forward the change to the caller's
 * watcher. An optional prefix (preStr) is kept at the front of the text by setText, setPreString
 * and the clear icon, and getContent strips it off again.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputEditTextView extends FrameLayout implements View.OnClickListener {

    private View mViewRoot;
    private View mBottomLine, mBottomLine1;
    private TextInputLayout mTilWrapper;
    protected EditText mEditText;
    private ImageView mIvRight, mIvRightEx;

    private boolean isShowBottomLine = true;
    private String mEditHint;
    private int hintColor, hintColor1;
    /**
     * Tracks whether the password is shown as plain text; showOrHidePasswd keeps it in step with
     * the eye icon.
     */
    private boolean isShowedPasswd = false;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private boolean isShowRightImage = true;
    private int imeOptions = EditorInfo.IME_NULL;
    private int bottomLineMarginTop = 8;
    private boolean isEditable = true;
    private boolean isSsid = false;
    private boolean isDropDown = false;
    /**
     * Prefix kept ahead of the user's text; null or empty means no prefix, because every check of
     * it goes through TextUtils.isEmpty.
     */
    private String preStr;
    /**
     * Zero or less turns off the length trimming in the text watcher.
     */
    private int maxLength = 0;

    public InputEditTextView(Context context) {
        this(context, null);
    }

    public InputEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // When an attribute is absent, its field keeps its initial value or takes a resource
        // default; both hint colours read the same attribute, so they start out equal.
        TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.InputEditTextView);
        isShowBottomLine = typed.getBoolean(1, isShowBottomLine);
        mEditHint = typed.getString(0);
        hintColor = typed.getColor(2, getResources().getColor(R.color.gray_c));
        hintColor1 = typed.getColor(2, getResources().getColor(R.color.gray_c));
        isShowedPasswd = typed.getBoolean(3, isShowedPasswd);
        inputType = typed.getInteger(5, inputType);
        isShowRightImage = typed.getBoolean(6, isShowRightImage);
        imeOptions = typed.getInteger(7, imeOptions);
        bottomLineMarginTop = typed.getDimensionPixelOffset(8, getResources().getDimensionPixelOffset(R.dimen.default_marginTop));
        isEditable = typed.getBoolean(9, isEditable);
        isSsid = typed.getBoolean(10, isSsid);
        isDropDown = typed.getBoolean(11, isDropDown);
        maxLength = typed.getInteger(4, maxLength);
        typed.recycle();
        // initView must run first, because initData uses every child view that initView looks up.
        initView();
        initData();
    }

    private void initView() {
        // Inflated with a null parent, so the root takes its layout params from the explicit
        // addView call below.
        mViewRoot = LayoutInflater.from(getContext()).inflate(R.layout.item_input_edit_view, null);
        addView(mViewRoot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mTilWrapper = (TextInputLayout) mViewRoot.findViewById(R.id.text_input_layout);
        mEditText = (EditText) mViewRoot.findViewById(R.id.edit_text);
        mIvRight = (ImageView) mViewRoot.findViewById(R.id.iv_right);
        mIvRightEx = (ImageView) mViewRoot.findViewById(R.id.iv_right_ex);
        mBottomLine = mViewRoot.findViewById(R.id.bottom_line);
        mBottomLine1 = mViewRoot.findViewById(R.id.bottom_line2);
    }

    private void initData() {
        // Password mode is recognised only when inputType equals one of the two bare password
        // variation constants; onClick and setRightImageVisibility repeat the same test.
        if (InputType.TYPE_TEXT_VARIATION_PASSWORD == inputType || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            mIvRight.setImageResource(R.drawable.edit_clean_icon);
            mIvRightEx.setImageResource(R.drawable.eye_open);
        } else {
            // A field that can't be edited shows a navigation icon instead of a clear button: a
            // triangle for SSID or drop-down pickers and an arrow otherwise.
            if (!isEditable) {
                mIvRightEx.setVisibility(View.GONE);
                if (this.isSsid) {
                    mIvRight.setImageResource(R.drawable.ssid_triangle_show);
                } else if (this.isDropDown) {
                    mIvRight.setImageResource(R.drawable.ssid_triangle_show);
                } else
                    mIvRight.setImageResource(R.drawable.input_edit_right_direct);
            } else {
                mIvRight.setImageResource(R.drawable.edit_clean_icon);
                mIvRightEx.setVisibility(View.GONE);
            }
        }
        mBottomLine.setVisibility(isShowBottomLine ? VISIBLE : GONE);
        mBottomLine1.setVisibility(isShowBottomLine ? VISIBLE : GONE);
        mEditText.setHintTextColor(hintColor);
        mEditText.setInputType(inputType);
        mEditText.setImeOptions(imeOptions);
        mTilWrapper.setHint(mEditHint);

        // The casts assume both underlines sit directly inside a LinearLayout in the inflated
        // layout; any other parent would throw ClassCastException here.
        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) mBottomLine.getLayoutParams();
        lineParams.setMargins(0, bottomLineMarginTop, 0, 0);
        mBottomLine.setLayoutParams(lineParams);

        LinearLayout.LayoutParams lineParams2 = (LinearLayout.LayoutParams) mBottomLine1.getLayoutParams();
        lineParams2.setMargins(0, bottomLineMarginTop, 0, 0);
        mBottomLine1.setLayoutParams(lineParams2);
        // The second underline starts hidden and appears only while the EditText has focus, when
        // the listener below swaps it with the first.
        mBottomLine1.setVisibility(GONE);

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mBottomLine1.setVisibility(VISIBLE);
                    mBottomLine.setVisibility(GONE);
                } else {
                    mBottomLine1.setVisibility(GONE);
                    mBottomLine.setVisibility(VISIBLE);
                }
            }
        });

        if (InputType.TYPE_TEXT_VARIATION_PASSWORD == inputType || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // Applies the starting state, so the transformation method and eye icon match
            // isShowedPasswd before the user ever toggles.
            showOrHidePasswd(isShowedPasswd);
        }
        if (BrandConfig.isOemBrand())
            mTilWrapper.setHintTextAppearance(R.style.hintAppearance);
        // The icons get click handlers only here, so a later setEditable call neither attaches nor
        // removes them.
        if (isEditable) {
            mIvRight.setOnClickListener(this);
            mIvRightEx.setOnClickListener(this);
        }

        if (maxLength > 0) {
        }

        // Installs the base watcher with no delegate, so trimming and icon updates run even if no
        // caller registers a watcher.
        addTextChangedListener(null);
        // SSID and drop-down fields keep their right icon visible even when the text is empty.
        if (!isSsid && !isDropDown)
            setRightImageVisibility(mEditText.getText());
        else {
            mIvRight.setVisibility(VISIBLE);

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this container, so in a field that can't be edited
        // the EditText and icons never get taps and the whole view acts as one click target.
        if (!isEditable)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_right_ex:
                // Toggling is ignored for fields that are not passwords and for empty text;
                // afterwards the cursor is put back at the end of the text.
                if ((inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) && mEditText.getText().length() > 0) {
                    showOrHidePasswd(!isShowedPasswd);
                    if (mEditText.getText() != null) {
                        mEditText.setSelection(mEditText.getText().length());
                    }
                }
                break;
            case R.id.iv_right:
                // Clearing keeps the prefix: with preStr "+86" the field is reset to "+86" rather
                // than emptied.
                if (!TextUtils.isEmpty(preStr)) {
                    mEditText.setText(preStr);
                    mEditText.setSelection(mEditText.getText().length());
                } else {
                    mEditText.setText("");
                }
                break;
        }
    }

    /**
     * Plain display uses HideReturnsTransformationMethod with the open-eye icon, and masked
     * display uses PasswordTransformationMethod with the closed eye. The flag is set last, so the
     * next toggle in onClick inverts the current state.
     */
    private void showOrHidePasswd(boolean isShowPasswd) {
        if (isShowPasswd) {
            mIvRightEx.setImageResource(R.drawable.eye_open);
            mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mIvRightEx.setImageResource(R.drawable.eye_close);
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        isShowedPasswd = isShowPasswd;
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * The text is treated as content only and gets the current prefix in front, so preStr "+86"
     * and text "123" give "+86123"; the cursor then moves to the end.
     */
    public void setText(String text) {
        if (!TextUtils.isEmpty(preStr))
            mEditText.setText(preStr + text);
        else
            mEditText.setText(text);
        if (mEditText.getText() != null) {
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    public void setTypeface(Typeface tf) {
        mEditText.setTypeface(tf);
    }

    public Editable getText() {
        return mEditText.getText();
    }

    public void setOnEditorActionListener(final TextView.OnEditorActionListener listener) {
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return listener.onEditorAction(v, actionId, event);
            }
        });
    }

    /**
     * Each call adds a separate wrapper to the EditText, so the trimming, icon and hint logic runs
     * once per registered wrapper. This includes the base wrapper that initData adds with a null
     * delegate.
     */
    public void addTextChangedListener(final TextWatcher watcher) {
        mEditText.addTextChangedListener(new TextWatcher() {
            private int cou = 0;
            int selectionEnd = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (watcher != null) {
                    watcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // cou ends up holding the whole text length, which afterTextChanged compares with
                // maxLength.
                cou = before + count;
                // Puts the cursor just after the inserted characters before the delegate sees the
                // change.
                mEditText.setSelection(start + count);
                cou = mEditText.length();
                if (watcher != null) {
                    watcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //需要在此处理最大长度
                if (maxLength > 0 && cou > maxLength) {
                    // First case: the cursor is at or past the limit, so everything from maxLength
                    // up to the cursor is removed. With maxLength 5 and "abcdef" typed at the end,
                    // selectionEnd is 6, index 5 is removed and "abcde" is left.
                    selectionEnd = mEditText.getSelectionEnd();
                    if (maxLength <= selectionEnd) {
                        s.delete(maxLength, selectionEnd);
                        mEditText.setText(s.toString());
                    } else {
                        // Second case: the insertion was before the limit, so only the single
                        // character now at index maxLength is dropped and the cursor is restored.
                        // Typing x at index 2 of "abcde" with maxLength 5 gives "abxcde", which
                        // becomes "abxcd" with the cursor at 3.
                        s.delete(maxLength, maxLength + 1);
                        mEditText.setText(s.toString());
                        mEditText.setSelection(selectionEnd);
                    }
                }
                if (!isSsid && !isDropDown)
                    setRightImageVisibility(s);
                else {
                    mIvRight.setVisibility(View.VISIBLE);
                }

                if (watcher != null) {
                    watcher.afterTextChanged(s);
                }

                // The hint colour depends on whether the text is blank after trimming; text that
                // is not blank also switches the floating hint to the hintAppearance style.
                if (mEditText.getText().toString().trim().isEmpty()) {
                    mEditText.setHintTextColor(hintColor);
                } else {
                    mEditText.setHintTextColor(hintColor1);
                    mTilWrapper.setHintTextAppearance(R.style.hintAppearance);

                }


            }
        });
    }

    /**
     * Shows the clear icon only when right images are enabled and the text is not empty, and the
     * eye icon joins it only in password mode. Empty text hides both icons.
     */
    public void setRightImageVisibility(Editable e) {
        if (isShowRightImage) {
            if (e.length() > 0) {
                mIvRight.setVisibility(VISIBLE);
                if (InputType.TYPE_TEXT_VARIATION_PASSWORD == inputType || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mIvRightEx.setVisibility(VISIBLE);
                }
            } else {
                mIvRight.setVisibility(GONE);
                mIvRightEx.setVisibility(GONE);
            }
        } else {
            mIvRight.setVisibility(GONE);
            mIvRightEx.setVisibility(GONE);
        }
    }

    public void setPreString(String str) {
        // The old content is read before preStr changes, because getContent strips by the current
        // prefix. For example, text "+86 123" with prefix "+86" yields "123", and switching the
        // prefix to "+1" sets the text to "+1123".
        String oldStr = getContent();
        preStr = str;
        String newStr = preStr + oldStr;
        mEditText.setText(newStr);
        mEditText.setSelection(mEditText.getText().length());
    }

    public String getPreString() {
        return preStr;
    }

    /**
     * Strips the prefix by its length without checking that the text really starts with it, then
     * trims what remains. Returns "" when only the prefix is present, and returns the whole text
     * when it is shorter than the prefix or no prefix is set.
     */
    public String getContent() {
        String conStr = mEditText.getText().toString();

        if (!TextUtils.isEmpty(preStr) && conStr.length() > preStr.length()) {
            conStr = conStr.substring(preStr.length(), conStr.length()).trim();
        } else if (!TextUtils.isEmpty(preStr) && conStr.length() == preStr.length()) {
            conStr = "";
        }

        return conStr;
    }

    public void setHint(int id) {
        setHint(ResourceHelper.getString(id));
    }

    public void setHint(String hint) {
        this.mEditHint = hint;
        mTilWrapper.setHint(hint);
        invalidate();
    }

    public TextInputLayout getTextInputLayout() {
        return mTilWrapper;
    }

    public void setError(int id) {
        setError(ResourceHelper.getString(id));
    }

    public void setError(String errorText) {
        mTilWrapper.setError(errorText);
    }

    private int getChineseCount(String content) {
        int count = 0;
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(content);
        while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;
    }

    public void setTextColor(int textColor) {
        mEditText.setTextColor(textColor);
    }

    public int getTextColor() {
        return mEditText.getCurrentTextColor();
    }

    /**
     * Only updates the flag that onInterceptTouchEvent reads; the icons and click handlers chosen
     * in initData stay as they were.
     */
    public void setEditable(boolean editable) {
        isEditable = editable;
    }
}
