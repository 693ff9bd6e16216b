/*
 * Final step of face registration. The user either types a new name or picks an already registered
 * person from a grid, and the complete button sends the face image to the server through FaceApi.
 * registerData.flag chooses the path. With flag 0 (local photo), updateFaceImage or addFaceImage
 * is called, and the fragment then waits for event-bus message 330 or a 10-second timeout on
 * resultHandler. With any other flag, the fragment either downloads the image to a temp file and
 * calls setFaceImage and then setPersonFlag, or calls addFace, and finishes as soon as those
 * callbacks succeed. A selected person takes precedence over a typed name.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.data.FaceSearchResult.FaceSearchData.RegisteredFace;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.face.registration.RegisteredFaceAdapter;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceRegisterNameFragment extends SwipeBackFragment implements View.OnClickListener, RegisteredFaceAdapter.OnFaceSelectListener {

    private InputEditTextView nameInput;
    private GridView faceNameGrid;
    /**
     * Registered people from the server. It stays null until loadRegisteredFaces succeeds, and
     * selectedIndex indexes into it.
     */
    private List<RegisteredFace> faceItems;
    private RegisteredFaceAdapter faceNameAdapter;
    private View completeButton;
    private Dialog progressDialog;

    private FaceRegisterData registerData = null;
    /**
     * -1 means no person is selected in the grid.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that it is available before any click. The key matches the extra
        // that FaceRegisterLocalActivity sets.
        registerData = (FaceRegisterData) getSerializableArg("extra_argument_face_un_register_data");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_face_register_name, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_face_recognition_register);
        nameInput = (InputEditTextView) findView(R.id.face_register_name);
        nameInput.addTextChangedListener(nameTextWatcher);
        faceNameGrid = (GridView) findView(R.id.gv_face_name);
        completeButton = findView(R.id.tv_face_register_select_complete);
        completeButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedState) {
        loadRegisteredFaces();
    }

    private void loadRegisteredFaces() {
        FaceApi.queryFaceData(2, new FaceApi.FaceListCallback() {
            @Override
            public void onResult(int result, FaceSearchResult face) {
                // faceItems is replaced only on a success code with data. The grid gets an adapter
                // only for a non-empty list, so a failed or empty query leaves the grid blank.
                if (ErrorCodes.isSuccessCode(result) && face.getData() != null) {
                    faceItems = face.getData().getRegfacemember();
                }
                if (!TextUtil.isListEmpty(faceItems)) {

                    faceNameAdapter = new RegisteredFaceAdapter(activity, faceItems, false);
                    faceNameGrid.setAdapter(faceNameAdapter);
                    // The adapter reports selection changes back through onItemSelected.
                    faceNameAdapter.setSelectionListener(FaceRegisterNameFragment.this);
                }
            }
        });
    }

    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCompleteButton();
        }
    };

    /**
     * The button is disabled only when the name is blank and no person is selected. Example: a
     * name of "  " with nothing selected returns false, while a selection alone is enough to
     * enable it.
     */
    public boolean updateCompleteButton() {
        boolean result = true;
        if (!isTextNotEmpty(nameInput.getEditText()) && selectedIndex == -1) {
            completeButton.setEnabled(false);
            result = false;
        } else {
            completeButton.setEnabled(true);
        }
        return result;
    }

    private boolean isTextNotEmpty(EditText editText) {
        // Trimming makes whitespace-only input count as empty.
        String text = editText.getText().toString().trim();
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_face_register_select_complete:
                // The loading dialog is shown before branching. Every failure path dismisses it,
                // while flag-0 successes leave it open until the event or the timeout.
                progressDialog = DialogUtils.showLoadingDialog(activity);
                if (registerData.flag == 0){
                    // A selected person gets the new image; otherwise a new person is added under
                    // the typed name.
                    if (selectedIndex != -1) {
                        FaceApi.updateFaceImage(faceItems.get(selectedIndex).getPeople_id(),registerData.img_url,new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                if (ErrorCodes.isSuccessCode(result)) {//成功
                                    //等待服务器返回
                                    resultHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 10000L);
                                } else {
                                    progressDialog.dismiss();
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                }
                            }
                        });
                    } else {
                        FaceApi.addFaceImage(registerData.flag, nameInput.getText().toString(), registerData.img_url, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                if (ErrorCodes.isSuccessCode(result)) {//成功
                                    // Activity.RESULT_OK is the code FaceRegisterLocalActivity
                                    // waits for under REQ_FOR_NAME before closing itself.
                                    setResultCode(Activity.RESULT_OK);
                                    //等待服务器返回
                                    resultHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 10000L);
                                } else {
                                    progressDialog.dismiss();
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                }
                            }
                        });
                    }
                }else {
                    if (selectedIndex != -1) {
                        final RegisteredFace item = faceItems.get(selectedIndex);
                        // The same fixed "temp" file is reused for every download and deleted
                        // after setFaceImage reports back, whatever the result.
                        final String tempPath = FileCacheHelper.getDirPath("/funlux/face/") + "temp";
                        // On this path img_url is turned into a full URL by ImageUrlHelper before
                        // downloading. setFaceImage is called from the save callback whatever its
                        // boolean result.
                        ImageLoader.loadImage(ImageUrlHelper.buildImageUrl(registerData.img_url), tempPath, new OnSaveListener() {
                            @Override
                            public void onResult(boolean result) {
                                FaceApi.setFaceImage(item.getPeople_id(), tempPath, new HttpCallbacks.ResultCallback() {
                                    @Override
                                    public void onResult(int result) {
                                        if (ErrorCodes.isSuccessCode(result)) {
                                            // After the image is set, the person is flagged with 1
                                            // for registerData.face_id, and the fragment finishes
                                            // whatever that call returns.
                                            FaceApi.setPersonFlag(1, registerData.face_id, new HttpCallbacks.ResultCallback() {
                                                @Override
                                                public void onResult(int result) {
                                                    progressDialog.dismiss();
                                                    finishActivitySafely();
                                                }
                                            });
                                        } else {
                                            progressDialog.dismiss();
                                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                        }
                                        FileCacheHelper.deleteFile(tempPath);
                                    }
                                });
                            }
                        });
                    } else {
                        // A new person is created from flag, face_id, image and typed name, and
                        // the fragment finishes directly on success, with no wait for an event.
                        FaceApi.addFace(registerData.flag, registerData.face_id, registerData.img_url, nameInput.getText().toString(), new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                if (ErrorCodes.isSuccessCode(result)) {
                                    progressDialog.dismiss();
                                    finishActivitySafely();
                                } else {
                                    progressDialog.dismiss();
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                }
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(int selectedIndex, boolean isSelected) {
        // Deselecting resets the index to -1, so the button then depends on the typed name alone.
        this.selectedIndex = isSelected ? selectedIndex : -1;
        updateCompleteButton();
    }

    /**
     * onEventBusMessage removes messages by the literal 1, which is this value.
     */
    private static final int MSG_TIME_OUT = 1;
    /**
     * Created on the main thread with the fragment, so the timeout toast and dialog dismissal run
     * there.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    progressDialog.dismiss();
                    ResourceHelper.showShortToast(ResourceHelper.getString(R.string.errcode_default_tip));
                    break;
            }
        }
    };

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        // Event 330 carries a JSONObject whose "result" decides the outcome. The dialog is
        // dismissed first in every case. On an OK result the pending timeout is cancelled, event
        // 331 is posted and the fragment finishes. Otherwise a generic error toast is shown, and a
        // JSONException is only logged.
        if (msg.what == 330) {
            progressDialog.dismiss();
            JSONObject json = (JSONObject) msg.obj;
            try {
                String result = json.getString("result");
                if (ErrorCodes.isOkResult(result)) {
                    resultHandler.removeMessages(1);
                    PermissionEventBus.post(new EventMessage(331));
                    finishActivitySafely();
                } else {
                    ResourceHelper.showShortToast(ResourceHelper.getString(R.string.errcode_default_tip));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializable so that it can travel as an intent extra and fragment argument. face_id is null
     * on the local path, img_url is a local path or an image reference for ImageUrlHelper, and
     * flag chooses the branch in onClick.
     */
    public static class FaceRegisterData implements Serializable {
        public String face_id;
        public String img_url;
        public int flag;

        public FaceRegisterData(String face_id, String img_url, int flag) {
            this.face_id = face_id;
            this.img_url = img_url;
            this.flag = flag;
        }
    }
}
