/*
 * Edits the name of one irrigation hole. The three items passed to newInstance come back in
 * onCreate, and initViews pre-fills the input with the hole's current name. A text watcher keeps
 * the submit button enabled only while the trimmed text is non-empty. It also empties the field
 * whenever the text starts with an underscore. Tapping the button or pressing the keyboard's Done
 * action both go through submitName, which puts the button into its loading state.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class HoleNameFragment extends SwipeBackFragment
{
    private InputEditTextView nameInput;
    private LoadingBtn submitButton;
    protected DeviceManager deviceManager;

    private DeviceItem device;
    private AccessItem access;
    private HoleItem hole;

    /**
     * The bundle keys here must match the ones onCreate reads back, or the fields stay null.
     */
    public static HoleNameFragment newInstance(DeviceItem device, AccessItem access, HoleItem hole)
    {
        HoleNameFragment fragment = new HoleNameFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", device);
        arg.putSerializable("extra_access_item", access);
        arg.putSerializable("extra_hole_item", hole);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("extra_access_item");
        // The hole must be supplied, because initViews reads hole.name without a null check.
        hole = (HoleItem) getSerializableArg("extra_hole_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        View root = inflater.inflate(R.layout.fragment_set_modify, null);
        return root;
    }

    @Override
    protected void initViews()
    {
        nameInput = (InputEditTextView) findView(R.id.edit_new_name);
        submitButton = (LoadingBtn) findView(R.id.btn_sumbit);
        // Starts disabled. The watcher is attached only after setText below, so the pre-filled
        // name does not enable the button; the user has to edit the text first.
        submitButton.setEnabled(false);

        nameInput.setHint(getString(R.string.txt_hole_name));
        nameInput.setText(hole.name);
        nameInput.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // No emptiness check is needed on this path, since the watcher keeps the button
                // disabled while the trimmed text is empty.
                String name = nameInput.getText().toString().trim();
                submitName(name);
            }
        });
        nameInput.addTextChangedListener(nameWatcher);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is handled; any other action returns false and is left to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive())
                    {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    String name = nameInput.getText().toString().trim();
                    // A blank name returns false without submitting, so the keyboard closes but
                    // nothing else happens.
                    if (TextUtils.isEmpty(name))
                        return false;
                    return submitName(name);
                }
                return false;
            }
        });
    }

    @Override
    protected void initData(Bundle arg0)
    {
        setTitleRes(R.string.txt_hole_name);
        deviceManager = DeviceManager.getInstance();
    }

    /**
     * Shows the button's loading state and returns false, which the editor listener passes back as
     * "not consumed".
     */
    private boolean submitName(String name)
    {
        submitButton.startLoading();
        return false;
    }

    /**
     * Enforces two input rules on every edit, using the trimmed text.
     */
    final TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String add = s.toString().trim();
            // Example: typing "_abc" clears the field. setText("") then runs afterTextChanged
            // again with empty text, which disables the button.
            if (add.startsWith("_"))
            {
                nameInput.setText("");
            } else
            {
                submitButton.setEnabled(!TextUtils.isEmpty(add));
            }
        }
    };
}
