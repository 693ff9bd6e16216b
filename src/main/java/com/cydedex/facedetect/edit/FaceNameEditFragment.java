/*
 * Screen for renaming a registered face. It reads the face item from the fragment arguments,
 * prefills an edit box with the current name, and enables the toolbar's right button only while
 * the trimmed text is non-empty. Pressing that button sends the trimmed name through
 * FaceApi.renamePerson and shows a loading dialog while the request runs. On success it returns
 * the new name to the caller as the RESULT_OK "result" extra, posts event 414 on
 * PermissionEventBus and goes back. Otherwise it shows a failure toast and stays on the screen.
 */
package com.cydedex.facedetect.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.InputEditTextView;

public class FaceNameEditFragment extends CustomToolbarFragment{

    private FaceSearchResult.FaceSearchData.RegisteredFace faceItem;
    private InputEditTextView nameEdit;
    Dialog nameDialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initEditText and saveName use faceItem without a null check, so the "face_item" argument
        // is required.
        faceItem = (FaceSearchResult.FaceSearchData.RegisteredFace) getSerializableArg("face_item");

    }

    @Override
    protected View createContentView(LayoutInflater inflater  , ViewGroup container){
        return inflater.inflate(R.layout.fragment_face_dect_edit_name , null);
    }

    @Override
    protected void initViews(){


        setTitleRes(R.string.txt_facedectect_personal_profile_editname);
        // The button is disabled first, and initEditText then re-enables it after prefilling.
        // setText runs before the watcher is attached, so the button starts enabled even for an
        // empty existing name until the first edit runs validateInput.
        setRightEnabled(false);

        initEditText();
    }

    private void initEditText(){
        nameEdit = (InputEditTextView) findView(R.id.iet_editname);
        nameEdit.setText(faceItem.getFace_name());
        nameEdit.addTextChangedListener(nameWatcher);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                // Done only updates the button and does not save. The action counts as handled,
                // keeping the default Done behaviour from running, only when the text is
                // non-blank.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return validateInput();
                }
                return false;
            }
        });
        setRightEnabled(true);
    }

    @Override
    protected void initData(Bundle savedInstanceState){

    }

    @Override
    protected void onLeftClick(){
            goBack();
    }

    @Override
    protected void onRightClick(){
        saveName();
    }

    @Override
    public boolean onBackPressed(){
        goBack();
        return true;
    }

    private TextWatcher nameWatcher = new TextWatcher() {


        @Override
        public void afterTextChanged(Editable s){
            // Runs after every edit, so the right button follows the text. Typing only spaces
            // disables it, because isEmptyText trims first.
            validateInput();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){

        }
    };

    public boolean validateInput(){

        boolean isValid = true;
        if (isEmptyText(nameEdit .getEditText())) {
            isValid = false;
            setRightEnabled(false);
        }else{
            setRightEnabled(true);
        }
        return isValid;
    }

    private boolean isEmptyText(EditText editText){
        String trimmed = editText.getText().toString().trim();
        return TextUtils.isEmpty(trimmed);
    }

    private void saveName(){

        // Trimmed the same way as in isEmptyText, so "  Ann " is saved as "Ann".
        String newName = nameEdit.getText().toString().trim();
        updateFaceName(faceItem.getPeople_id(), newName);

    }

    private void  updateFaceName(String peopleId, final String newName){
        // renamePerson's return value says whether the request went out. The loading dialog is
        // shown only in that case, and an existing dialog is reused rather than created again.
        if (FaceApi.renamePerson(peopleId, newName, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if(nameDialog != null && nameDialog.isShowing()) {
                    nameDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    ResourceHelper.showShortToastRes(R.string.usererr_nice_success);
                    Intent intent = new Intent();
                    // The caller reads the new name from the "result" extra of the RESULT_OK
                    // intent.
                    intent.putExtra("result", newName);
                    setResultWithIntent(Activity.RESULT_OK, intent);
                    EventMessage em = new EventMessage();
                    em.what = 414;
                    PermissionEventBus.post(em);
                    goBack();
                }else{
                    ResourceHelper.showShortToastRes(R.string.usererr_nice_filed);
                }
            }
        })){
            if(nameDialog == null) {
                nameDialog = DialogUtils.showLoadingDialog(getContext());
            }
        }
    }
}
