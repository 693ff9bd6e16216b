/*
 * Asks for a new scene mode name and creates the mode on the server. The save button checks the
 * text, and saveMode trims it and rejects names already present in the mode list stored under
 * key_scene_mode_list in UserPrefs. It then calls AccountManager2.createMode while the button
 * shows loading. On success the returned mode_type is recorded with ModeInfo.addModeInfo, event 27
 * is posted and ModeDeviceListFragment opens for the new mode; any failure shows the same error
 * toast.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneModeNameFragment extends SwipeBackFragment {

	private InputEditTextView nameInput;
	
	private LoadingBtn saveButton;
	
	@Override
	protected boolean needsEventBus() {
		return true;
	}
	
	@Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
	    View view = inflater.inflate(R.layout.devadd_fragment_sm_set_name, null);
	    return view;
    }
	
	@Override
	protected void initViews() {
	    setTitleRes(R.string.txt_scene_mode_setting_add_mode);
	    nameInput = (InputEditTextView) findView(R.id.edit_new_name);
	    saveButton = (LoadingBtn) findView(R.id.button_next);
		if (BrandConfig.isCustomBrand())
		    nameInput.setHint("");
		else
		    nameInput.setHint("");
		nameInput.getEditText().setHint(R.string.mode_length_tips);
		nameInput.getEditText().setHintTextColor(getColorValue(R.color.text_color_gray));
		// On the keyboard's done action the soft keyboard is hidden. The action counts as handled
		// only when the trimmed text is non-empty; otherwise false lets default handling continue.
		// This path does not save.
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    handled = !TextUtils.isEmpty(nameInput.getText().toString().trim());
                }
                return handled;
            }
        });
		// The click check uses the untrimmed text, so a name of only spaces passes here.
		// saveMode's own trimmed check then rejects it with the same empty-name tip.
		saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(nameInput.getEditText().getText().toString()))
                    saveMode();
                else
                    ResourceHelper.showShortToastRes(R.string.tip_mode_name_empty);
            }
        });
	}
	
	@Override
    protected void onEventBusMessage(EventMessage msg) {
	    // super runs first so the base fragment still handles its own messages.
	    super.onEventBusMessage(msg);
	    switch (msg.what) {
        case 317:
        
            break;	
        default:
            break;
        }
    }

	@Override
	protected void initData(Bundle savedInstanceState) {
	}
	
	/**
	 * Scans the stored JSON array of modes and returns false if any entry's mode_name equals the
	 * given name exactly, case included. A missing or empty stored string counts as unique. If the
	 * JSON fails to parse, whatever result was reached before the failure is returned.
	 */
	private boolean isModeNameUnique(String modeName) {
	    boolean result = true;
	    String modeStr = UserPrefs.getString("key_scene_mode_list", null);
	    if (!TextUtils.isEmpty(modeStr)) {
            try {
                JSONArray modeJsonArray = new JSONArray(modeStr);
                for (int i = 0; i < modeJsonArray.length(); i++) {
                    ModeInfo item = new ModeInfo();
                    item.fromJsonObj(modeJsonArray.getJSONObject(i));
                    if (item.mode_name.equals(modeName))
                        result = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	    return result;
	}
	private void saveMode() {
	    // The trimmed name is used for the uniqueness check, the request and the new ModeInfo,
	    // e.g. "  Night " is saved as "Night".
	    final String modeName = nameInput.getText().toString().trim();
	    if (!TextUtils.isEmpty(modeName)) {
	        boolean isUnique = isModeNameUnique(modeName);
	        if (isUnique) {
                saveButton.startLoading();
                AccountManager2.createMode(modeName, new HttpRequestManager.ResultCallback() {
                    
                    @Override
                    public void onHttpResult(int error, JSONObject obj) {
                        // Loading stops before the result is examined, so the button recovers on
                        // both success and failure.
                        saveButton.stopLoading();
                        if (ErrorCodes.isSuccessCode(error)){
                            try {
                                // A success response must carry data.mode_type. If it is missing,
                                // the JSONException path shows the failed-request error and
                                // nothing is stored.
                                int mode_type = obj.getJSONObject("data").getInt("mode_type");
                                ModeInfo newMode = new ModeInfo(mode_type, modeName);
                                // Order: the mode is recorded locally, event 27 is posted, then
                                // the next screen opens with the new mode.
                                ModeInfo.addModeInfo(modeName, mode_type);
                                PermissionEventBus.post(new EventMessage(27));
                                showOrHideFragment(ModeDeviceListFragment.newInstance(newMode, true, null), false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                        else {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                        }
                    }
                });
	        }
	        else {
	            ResourceHelper.showShortToastRes(R.string.tip_mode_name_repetitive);
	        }
	    }
	    else
	        ResourceHelper.showShortToastRes(R.string.tip_mode_name_empty);
	}
}
