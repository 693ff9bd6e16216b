/*
 * Collects the user's first name, last name, birthday and gender during registration, writes them
 * into the shared registration request, and hands that request to the contact-email step. The text
 * watchers and the gender listener each call updateNextButton, which enables Next only while all
 * three text fields hold non-blank text. The birthday field cannot be typed into: tapping it opens
 * a date dialog whose OK button sets both the stored birthday string and the shown text.
 * onNextClicked checks the values again before copying them into accountData, and the Skip menu
 * item forwards accountData unchanged.
 */
package com.cydedex.ui.login.register;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.Calendar;

public class RegisterBaseInfoFragment extends BaseRegisterFragment implements View.OnClickListener{
    private ScrollView scrollView;
    private InputEditTextView firstNameEdit;
    private InputEditTextView lastNameEdit;
    private InputEditTextView birthdayEdit;
    private LoadingBtn nextButton;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton secretRadio;
    private TextView tipsText;

    private Dialog datePickerDialog;

    private String firstName;
    private String lastName;
    private  String birthday;
    /**
     * Gender code copied into the request: 1 for male, 2 for female, and 0 for the third option or
     * when none is checked. It is set by genderCheckListener.
     */
    private int gender = 0;

    /**
     * Message what-value that the keyboard listener posts to messageHandler.
     */
    private int scrollMessage = 1;

    private Calendar calendar = Calendar.getInstance();

    @Override
    public void onCreate(Bundle args) {
        // Registering for options-menu callbacks lets onCreateOptionsMenu add the Skip item. The
        // base onCreate then loads accountData and verifyId.
        setHasOptionsMenu(true);
        super.onCreate(args);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_base_info, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_register_account_info);

        findViews();

        // When the immersion bar exists, each time the keyboard opens a scroll message is posted
        // after a 100 ms delay.
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new KeyboardListener() {
                        @Override
                        public void onKeyboardChanged(boolean isPopup, int keyboardHeight) {
                            if (isPopup) {
                                messageHandler.sendEmptyMessageDelayed(scrollMessage, 100);
                            }
                        }
                    })
                    .init();
        }
    }

    private void findViews() {
        scrollView = (ScrollView) findView(R.id.scroll_view);

        firstNameEdit = (InputEditTextView) findView(R.id.register_edit_first_name);
        firstNameEdit.addTextChangedListener(inputWatcher);

        lastNameEdit = (InputEditTextView) findView(R.id.register_edit_last_name);
        lastNameEdit.addTextChangedListener(inputWatcher);

        birthdayEdit = (InputEditTextView) findView(R.id.register_edit_birthday);
        birthdayEdit.addTextChangedListener(inputWatcher);
        birthdayEdit.setOnClickListener(this);
        // Disabling the inner EditText blocks typing, so the birthday can only be set through the
        // date dialog.
        birthdayEdit.getEditText().setEnabled(false);
        birthdayEdit.getEditText().setTextColor(getColorValue(R.color.black));

        maleRadio = (RadioButton) findView(R.id.radio_btn_male);
        femaleRadio = (RadioButton) findView(R.id.radio_btn_female);
        secretRadio = (RadioButton) findView(R.id.radio_btn_secret);
        // All three radios share one listener, which reads the state of the whole group rather
        // than only the button that changed.
        maleRadio.setOnCheckedChangeListener(this.genderCheckListener);
        femaleRadio.setOnCheckedChangeListener(this.genderCheckListener);
        secretRadio.setOnCheckedChangeListener(this.genderCheckListener);

        nextButton = (LoadingBtn) findView(R.id.register_next);
        // Stays disabled until updateNextButton finds all three text fields filled.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);

        tipsText = (TextView) findView(R.id.tips);
        tipsText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void initData(Bundle savedInstance) {
        // Checking the third option fires genderCheckListener, so gender starts at 0 and
        // updateNextButton runs once while the fields are still empty.
        secretRadio.setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 13 is matched again in onOptionsItemSelected. SHOW_AS_ACTION_ALWAYS keeps Skip
        // on the action bar rather than in the overflow menu.
        menu.add(Menu.NONE, 13, Menu.NONE, getString(R.string.skip)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 13)
        {
            // Skip passes accountData on without the names, birthday or gender from this screen.
            Bundle args = new Bundle();
            args.putSerializable("register_account_data", accountData);
            startFragmentClassWithArgs(ContactEmailFragment.class, args);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed scroll messages so that none are delivered after destruction.
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_edit_birthday:
                openDatePicker();
                break;

            case R.id.register_next:
                onNextClicked();
                break;

            default:
                break;
        }
    }

    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollMessage) {
                // scroll requests are currently ignored
            }
        }
    };

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit to any of the three text fields, including the setText call
            // from the date dialog.
            updateNextButton();
        }
    };

    private CompoundButton.OnCheckedChangeListener genderCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Because the listener reads the current checked states, the result does not depend on
            // which radio triggered it. If male is checked it takes precedence over female.
            if (maleRadio.isChecked())
                gender = 1;
            else if(femaleRadio.isChecked())
                gender = 2;
            else
                gender = 0;

            updateNextButton();
        }
    };

    /**
     * Returns whether all three fields hold non-blank text, and sets the enabled state of Next to
     * match. Gender is not part of this check.
     */
    public boolean updateNextButton() {
        boolean enabled = isFilled(firstNameEdit.getEditText())
                && isFilled(lastNameEdit.getEditText())
                && isFilled(birthdayEdit.getEditText());

        if (enabled) {
            nextButton.setEnabled(true);
        }
        else {
            nextButton.setEnabled(false);
        }
        return enabled;
    }

    private boolean isFilled(EditText editText) {
        String content = editText.getText().toString().trim();
        return !TextUtils.isEmpty(content);
    }

    /**
     * Builds a new dialog on each call, starting at the given date, with future dates blocked. The
     * dismiss listener clears datePickerDialog after Cancel, after OK, or after a touch outside
     * the dialog.
     */
    protected void showDatePicker(SimpleDate date) {
        datePickerDialog = new Dialog(activity, R.style.CustomTheme);
        final View v = LayoutInflater.from(activity).inflate(R.layout.dialog_select_date, null);
        datePickerDialog.setContentView(v);

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                datePickerDialog = null;
            }
        });

        final DatePicker picker = (DatePicker)v.findViewById(R.id.date_selector);
        final View cancel = v.findViewById(R.id.btn_cancel);
        final View ok = v.findViewById(R.id.btn_ok);

        picker.setMaxDate(System.currentTimeMillis());
        // SimpleDate's month is treated as 1-based and DatePicker's as 0-based, which is why one
        // is subtracted here and added back when the date is read.
        picker.init(date.year(), date.month() - 1, date.day(), new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                ok.setEnabled(true);
            }
        });

        // An exception from show() is printed and ignored, and the button listeners below are
        // attached anyway.
        try {
            datePickerDialog.setCanceledOnTouchOutside(true);
            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePickerDialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                int year = picker.getYear();
                int month = picker.getMonth() + 1;
                int day = picker.getDayOfMonth();

                // Stores the date as year-month-day for the request and shows it as
                // month/day/year, with months and days below 10 padded to two digits. For example,
                // 1990, month 3, day 7 gives birthday 1990-03-07 and the text 03/07/1990.
                birthday = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
                String dateText = (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day) + "/" + year;
                // Setting the text fires inputWatcher, which may enable Next.
                birthdayEdit.setText(dateText);

                datePickerDialog.dismiss();
            }
        });
    }

    private void openDatePicker() {
        SimpleDate date = new SimpleDate();
        showDatePicker(date);
    }

    /**
     * The values are checked again here, and the first failing check shows its toast and stops.
     * The birthday check uses the stored birthday string, which only the dialog's OK button sets.
     */
    private void onNextClicked() {
        firstName = this.firstNameEdit.getText().toString().trim();
        if (TextUtil.isStringEmpty(firstName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }

        lastName = this.lastNameEdit.getText().toString().trim();
        if (TextUtil.isStringEmpty(lastName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }
        if (TextUtil.isStringEmpty(birthday)) {
            showToast(getString(R.string.error_birth_date));
            return;
        }

        // The same argument key that the base class reads carries the updated request to the next
        // fragment.
        accountData.firstname = firstName;
        accountData.lastname = lastName;
        accountData.birthday = birthday;
        accountData.gender = gender;

        Bundle args = new Bundle();
        args.putSerializable("register_account_data", accountData);
        startFragmentClassWithArgs(ContactEmailFragment.class, args);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // The lifecycle overrides below only add method trace logging after the base behavior.
        Logger.traceMethod();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.traceMethod();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.traceMethod();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.traceMethod();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.traceMethod();
    }

    /**
     * Span that draws text in the paint's link color without an underline.
     */
    class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
