/*
 * Lets the user name the face group chosen in FaceSelectActivity, either by typing or by tapping
 * one of the already registered names shown as tags in a FlowLayout. The tag highlight, the name
 * field and selectedTagIndex are kept in step by tag clicks and a TextWatcher on the field. The
 * next button sends the selected face URLs and ids (picked by the "select" indices within the
 * group at "position") with the trimmed name to FaceApi.addPerson. When the name matches a
 * registered person, that person's id goes along; otherwise the id is empty. On success it posts
 * event 408, which the earlier screens use to close, and then finishes itself.
 */
package com.cydedex.facedetect.register;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.flowlayout.FlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;

public class FaceDectectTagActivity extends BaseActivity implements View.OnClickListener {

    private FlowLayout flowLayout;
    private LoadingBtn nextButton;
    private EditText nameEdit;

    private FaceSearchResult faceData;

    /**
     * Index of the group within the unregistered face list.
     */
    private int position;

    private TextView tipView;

    private Dialog progressDialog;

    /**
     * Indices into the group's face_url and face_id lists; the same index is used for both, so
     * those lists must line up.
     */
    private ArrayList<Integer> selectedIndexes;

    /**
     * -1 means no registered person is chosen; otherwise it is an index into the registered list,
     * matching the tag set on each tag view.
     */
    int selectedTagIndex = -1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_facedetect_tag);
        setTitle(R.string.txt_face_recognition_register);
        flowLayout  = (FlowLayout)findViewById(R.id.flowlayout);
        nameEdit = (EditText) findViewById(R.id.mEt_name);
        flowLayout.relayoutToCompress();
        nextButton = (LoadingBtn) findViewById(R.id.btn_next);
        tipView = (TextView) findViewById(R.id.mTv_tip);
        nextButton.setOnClickListener(this);

        faceData = (FaceSearchResult) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("position", 0);
        selectedIndexes = getIntent().getIntegerArrayListExtra("select");

        initTags();

        addNameWatcher();
    }

    void initTags(){
        // Gray is only a look; clicks still reach onClick, which rejects an empty name.
        nextButton.setBackgroundColor(getResources().getColor(R.color.gray));
        // The tip is hidden when there are no registered names to choose from.
        if (faceData.getData().getRegfacemember().size() == 0){
            tipView.setVisibility(View.GONE);
        }
        for (int i = 0; i < faceData.getData().getRegfacemember().size(); i++){

            int height = ResourceHelper.dpToPx(this, 30);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            lp.setMargins(ResourceHelper.dpToPx(this, 10), 0, ResourceHelper.dpToPx(this, 10), 0);

            final TextView tagView = new TextView(this);
            tagView.setPadding(ResourceHelper.dpToPx(this,15), 0, ResourceHelper.dpToPx(this,15), 0);
            tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            tagView.setText(faceData.getData().getRegfacemember().get(i).getFace_name());

            tagView.setGravity(Gravity.CENTER_VERTICAL);
            tagView.setLines(1);
            tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
            // The tag stores the registered-list index, which a click or a name match reads back
            // into selectedTagIndex.
            tagView.setTag(i);

            flowLayout.addView(tagView, lp);

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectTag fills the name field, which runs the TextWatcher and may set
                    // selectedTagIndex by a case-insensitive name match; the next line then sets
                    // it to this exact tag, so the tapped tag wins when names differ only in case.
                    selectTag(tagView);
                    selectedTagIndex = (Integer) tagView.getTag();
                }
            });
        }
    }

    void selectTag(TextView textView){
        for (int i = 0; i < flowLayout.getChildCount(); i++){
            TextView tag = (TextView) flowLayout.getChildAt(i);
            if (textView == tag){
                tag.setTextColor(getResources().getColor(R.color.white));
                tag.setBackgroundResource(R.drawable.bg_flow_select);
                nameEdit.setText(tag.getText().toString());
            }else{
                tag.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
                tag.setBackgroundResource(R.drawable.bg_flow_unselect);
            }
        }
    }

    /**
     * Matching ignores case; if several tags match, all are highlighted and selectedTagIndex ends
     * at the last one.
     */
    public void selectTagByName(String name){
        for (int i = 0; i < flowLayout.getChildCount(); i++){
            TextView tag = (TextView) flowLayout.getChildAt(i);
            if (tag.getText().toString().equalsIgnoreCase(name)){
                tag.setTextColor(getResources().getColor(R.color.white));
                tag.setBackgroundResource(R.drawable.bg_flow_select);
                selectedTagIndex = (Integer) tag.getTag();
            }else{
                tag.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
                tag.setBackgroundResource(R.drawable.bg_flow_unselect);
            }
        }
    }

    public void resetTagStyles(){
        for (int i = 0; i < flowLayout.getChildCount(); i++){
            TextView tag = (TextView) flowLayout.getChildAt(i);
            tag.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
            tag.setBackgroundResource(R.drawable.bg_flow_unselect);
        }
    }

    public void addNameWatcher(){
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isRepeat = false;

                String str = editable.toString();

                if (!TextUtils.isEmpty(str)){
                    // There is no break, but only the boolean result is used, so finding several
                    // matches gives the same outcome as finding one.
                    for (int i = 0; i < faceData.getData().getRegfacemember().size(); i++){
                        if (str.equalsIgnoreCase(faceData.getData().getRegfacemember().get(i).getFace_name())){
                            isRepeat = true;
                        }
                    }
                }

                if (isRepeat){
                    selectTagByName(str);
                }else{
                    // A name that matches no registered person clears the selection, so submitting
                    // would create a new person.
                    selectedTagIndex = -1;
                    resetTagStyles();
                }

                // Only the color follows the text; the button is not disabled here.
                nextButton.setBackgroundColor(TextUtils.isEmpty(str) ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.color_accent));

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The trimmed name is used for matching and sending, while the watcher compares the raw
        // text; for example, "Ann " highlights no tag, but here it matches a registered "Ann".
        String name = nameEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(name)){
            String peopleId = "";
            JSONArray urlsJsonArray = new JSONArray();

            for (int i = 0; i < selectedIndexes.size(); i++){
                // For example, select [0, 2] adds the group's URLs at indices 0 and 2, in that
                // order.
                urlsJsonArray.put(faceData.getData().getNoregfacemember().get(position).getFace_url().get(selectedIndexes.get(i)));
            }

            JSONArray idsJsonArray = new JSONArray();

            for (int i = 0; i < selectedIndexes.size(); i++){
                idsJsonArray.put(faceData.getData().getNoregfacemember().get(position).getFace_id().get(selectedIndexes.get(i)));
            }

            // This rescans with the trimmed name, and the last case-insensitive match wins;
            // without a match, the value left by the watcher or a tag click is kept.
            for (int i = 0; i < faceData.getData().getRegfacemember().size(); i++){
                if (name.equalsIgnoreCase(faceData.getData().getRegfacemember().get(i).getFace_name())){
                    selectedTagIndex = i;
                }
            }

            if (selectedTagIndex != -1){ // name already registered: reuse its person id
                // peopleId stays the empty string when the name is new.
                peopleId = faceData.getData().getRegfacemember().get(selectedTagIndex).getPeople_id();
            }
            progressDialog = DialogUtils.showLoadingDialog(this);
            progressDialog.setCancelable(false);
            FaceApi.addPerson(peopleId, idsJsonArray.toString(), urlsJsonArray.toString(), name, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int statusCode) {
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccessCode(statusCode)){
                        showToast(getString(R.string.tip_operation_success));
                        PermissionEventBus.post(new EventMessage(408));
                        finish();
                    }else{
                        showToast(ErrorCodes.getErrorMessage(statusCode));
                    }
                }
            });
        }else{
            // Also reached when the name is only whitespace, since it is trimmed first.
            Toast.makeText(this, R.string.txt_facedectect_empty_name, Toast.LENGTH_SHORT).show();
        }
    }
}
