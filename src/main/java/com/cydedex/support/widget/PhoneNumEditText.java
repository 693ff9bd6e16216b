/*
 * Formats a phone number while it is typed by inserting a separator, a space unless changed, at
 * group boundaries. setPattern turns group sizes into intervals, the text lengths at which a
 * separator is added, and maxLength, the full formatted length. The inner TextWatcher compares
 * each new length with these values: it trims text past maxLength, adds or drops separators, and
 * puts back the prefix preStr when the text gets shorter than minLength. Before editing the text
 * itself, the watcher detaches and then attaches a fresh instance, so its own edit does not rerun
 * the formatting.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

/**
 * 手机号输入框
 */
public class PhoneNumEditText extends InputEditTextView {

    private static final String SPACE = " ";
    /**
     * Group sizes for the default layout; init passes this array to setPattern.
     */
    private static final int[] DEFAULT_PATTERN = { 3, 3, 4, 4, 4, 4, 4 };
    private EditText mEditText;
    private TextWatcher mTextWatcher;
    private OnTextChangeListener mTextChangeListener;

    /**
     * Text lengths before and after the current change; comparing them tells typing (longer) apart
     * from deleting.
     */
    private int preLength;
    private int currLength;

    /**
     * Longest text allowed, separators included; setPattern derives it, and it is 32 for the
     * default pattern.
     */
    private int maxLength;
    /**
     * Below this length the watcher restores preStr; setPreString sets it to the prefix length.
     */
    private int minLength = 3;
    private String preStr;

    private String separator;
    private boolean hasNoSeparator;

    /**
     * intervals[i] is the text length at which the i-th separator is added while typing. inserts
     * holds the same positions shifted one place right, except the first entry, which equals
     * intervals[0]; setText uses them on unformatted input.
     */
    private int[] intervals;
    private int[] inserts;
    private int[] pattern;

    public PhoneNumEditText(Context context) {
        this(context, null);
    }

    public PhoneNumEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneNumEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The wrapped EditText comes from the superclass, and every edit below goes through it.
        mEditText = getEditText();

        // separator is still null at this point, so it always starts as a single space.
        if (null == separator) {
            separator = SPACE;
        }

        init();
    }

    private void init() {
        // Only an exact TYPE_CLASS_NUMBER is switched to TYPE_CLASS_PHONE; any other input type,
        // including number with flags, is kept.
        if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        setPattern(DEFAULT_PATTERN);

        mTextWatcher = new MyTextWatcher();
        // The watcher is attached after setPattern, so intervals and maxLength exist before the
        // first callback.
        mEditText.addTextChangedListener(mTextWatcher);
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mTextChangeListener = listener;
    }

    /**
     * 设置样式，不使用分隔符
     */
    public void setHasNoSeparator(boolean hasNoSeparator) {
        // Passing false does not restore a separator; it stays empty until setSeparator is called.
        this.hasNoSeparator = hasNoSeparator;
        if (hasNoSeparator) {
            separator = "";
        }
    }

    public boolean hasNoSeparator() {
        return hasNoSeparator;
    }

    /**
     * 设置分隔符，默认空格，分隔符不能为null
     */
    public void setSeparator(String separator) {
        if (null == separator) {
            throw new IllegalArgumentException("separator can't be null !");
        }
        this.separator = separator;
    }

    /**
     * 设置样式
     */
    public void setPattern(int[] pattern) {
        if (null == pattern) {
            throw new IllegalArgumentException("pattern can't be null !");
        }
        // The caller's array itself is kept, so setPreString's write to pattern[0] also changes
        // the array passed here.
        this.pattern = pattern;

        intervals = new int[pattern.length];
        inserts = new int[pattern.length];
        int intervalSum = 0, splitSum = 0;
        // For the default pattern, intervals become 3, 7, 12, 17, 22, 27, 32, with one separator
        // counted after each group except the last. inserts become 4, 8, 13, and so on, before the
        // first entry is lowered to 3.
        for (int i = 0; i < pattern.length; i++) {
            intervalSum += pattern[i];
            intervals[i] = intervalSum + splitSum;      //记录间隔分隔符的字符数    如 :[3, 3, 4] -> [3, 7, 12]
            inserts[i] = intervals[i] + 1;              //每组以分隔符开头  如： : [3, 3, 4] -> [4, 8, 13]
            if (i < pattern.length - 1) {
                splitSum++;
            }
        }

        inserts[0] = inserts[0] - 1;
        // The last interval is the whole formatted length: 26 digits plus 6 separators gives 32
        // for the default pattern.
        maxLength = intervals[intervals.length - 1];
    }

    @Override
    public void setPreString(String preStr) {
        // The first group becomes one shorter than the prefix; a 4-character prefix gives
        // pattern[0] = 3.
        minLength = preStr.length();

        pattern[0] = minLength - 1;
        setPattern(pattern);

        // getContent still sees the old preStr here, so the typed part after the old prefix is
        // moved behind the new one; the setText below then runs through the watcher.
        String prePrefix = getContent();
        this.preStr = preStr;
        String fullPhone = this.preStr + prePrefix;

        mEditText.setText(fullPhone);
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * 输入内容
     */
    @Override
    public String getContent() {
        String defaultContent = mEditText.getText().toString();
        // The text after preStr, trimmed, comes back only when a non-empty preStr is set and the
        // text is longer than it; otherwise the result is an empty string. For example, preStr "+1
        // " and text "+1 555" give "555".
        return !TextUtils.isEmpty(preStr) && defaultContent.length() > preStr.length() ? defaultContent.substring(preStr.length(), defaultContent.length()).trim()
                : !TextUtils.isEmpty(preStr) &&  defaultContent.length() == preStr.length() ? ""
                : "";
    }

    /**
     * 返回输入的不带分隔符的字符串
     */
    public String getNonSeparatorText() {
        // replaceAll treats separator as a regular expression. The first minLength − 1 characters
        // are then dropped: "+86 138 1234" with minLength 4 becomes "+861381234" and then
        // "1381234".
        return mEditText.getText().toString().replaceAll(separator, "").substring(minLength - 1);
    }

    public void formatAndSetNum(String prefix, String phoneNumber) {
        // A fresh array is built on each call, with the first group sized to the prefix plus its
        // "+".
        int[] patter = {3, 3, 4, 4, 4, 4, 4};
        prefix = "+" + prefix;
        patter[0] = prefix.length();
        setPattern(patter);

        String fullPhone = prefix + phoneNumber;
        StringBuilder sb = new StringBuilder(fullPhone);
        // Compares the unformatted length while inserting into the growing builder; the intervals
        // already count earlier separators, so the positions line up. "+8613812345678" becomes
        // "+86 138 1234 5678". A space is inserted whatever separator is set.
        for (int i = 0; i < intervals.length; i++) {
            if (fullPhone.length() > intervals[i]) {
                sb.insert(intervals[i], SPACE);
            }
        }
        mEditText.setText(sb.toString());
    }

    @Override
    public void setText(String content) {
        // Content that TextUtil.isStringEmpty reports as empty leaves the field unchanged.
        // Otherwise spaces go in at the inserts positions, judged by the original length:
        // "13812345678" becomes "138 1234 5678" with the default pattern.
        if (!TextUtil.isStringEmpty(content)) {
            StringBuilder sb = new StringBuilder(content);
            for (int i = 0; i < inserts.length; i++) {
                if (content.length() > inserts[i]) {
                    sb.insert(inserts[i], SPACE);
                }
            }
            Logger.log("settext", sb.toString());
            mEditText.setText(sb.toString());
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    /**
     * Reads and writes the outer fields preLength, currLength, maxLength and mTextWatcher;
     * mTextWatcher names the watcher currently attached.
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            preLength = s.length();
            if (null != mTextChangeListener) {
                mTextChangeListener.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            currLength = s.length();

            // 是否存在分隔符
            if (hasNoSeparator) {
                // With no separator the cap follows the current length, so the over-length trim
                // never fires and the separator-append check currLength < maxLength never passes.
                maxLength = currLength;
            }

            if (currLength > maxLength) {
                // Removes only the last character while the watcher stays attached, so this delete
                // reenters onTextChanged; the listener is not told about the over-long change.
                mEditText.getText().delete(currLength - 1, currLength);
            } else if (currLength >= minLength) {
                for (int i = 0; i < pattern.length; i++) {
                    if (currLength == intervals[i]) {
                        // Typing onto a boundary: entering the third digit makes "138" length 3,
                        // and the separator is appended to give "138 ". Nothing is appended at
                        // maxLength.
                        if (currLength > preLength && currLength < maxLength) {
                            mEditText.removeTextChangedListener(mTextWatcher);
                            mTextWatcher = null;
                            getText().insert(currLength, separator);
                        } else if (currLength <= preLength && preLength <= maxLength) {
                            mEditText.removeTextChangedListener(mTextWatcher);
                            mTextWatcher = null;
                        }

                        if (null == mTextWatcher) {
                            mTextWatcher = new MyTextWatcher();
                            mEditText.addTextChangedListener(mTextWatcher);
                        }
                        break;
                    }

                    // 当删除时，最后一个为分隔符时删除它
                    if ((currLength - 1) == intervals[i] && (currLength - 1) != intervals[0]) {
                        if (currLength < preLength) {
                            mEditText.removeTextChangedListener(mTextWatcher);
                            mTextWatcher = null;
                            mEditText.getText().delete(currLength - 1, currLength);
                        }
                        if (null == mTextWatcher) {
                            mTextWatcher = new MyTextWatcher();
                            mEditText.addTextChangedListener(mTextWatcher);
                        }
                        break;
                    }

                }
                // The listener hears onTextChanged only for lengths from minLength to maxLength;
                // beforeTextChanged and afterTextChanged are always forwarded.
                if (null != mTextChangeListener) {
                    mTextChangeListener.onTextChanged(s, start, before, count);
                }
            } else if (!TextUtils.isEmpty(preStr)) {
                // Text shorter than the prefix is replaced by preStr, so the prefix cannot be
                // deleted; without a preStr, short text is left alone.
                mEditText.setText(preStr);
                mEditText.setSelection(mEditText.getText().length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != mTextChangeListener) {
                mTextChangeListener.afterTextChanged(s);
            }
        }
    }

    public interface OnTextChangeListener {
        public void beforeTextChanged(CharSequence s, int start, int count, int after);

        public void onTextChanged(CharSequence s, int start, int before, int count);

        public void afterTextChanged(Editable s);
    }
}
