/*
 * Lets the user rename one irrigation hole. The device, access and hole come in through the
 * fragment arguments, and initViews pre-fills the name field with the hole's current name.
 * Submitting sends the typed name to the server through DeviceApi.addIrrigationHole. Only on
 * success is the hole object changed, stored through HoleManager and posted on the event bus. The
 * screen goes back after either outcome, and the soft keyboard is hidden when the fragment stops.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;

public class HoleRenameFragment extends SwipeBackFragment implements View.OnClickListener{

    private Button submitButton;
    private EditText nameInput;

    private DeviceItem device;
    private AccessItem access;
    private HoleItem hole;

    private Dialog progressDialog;

    /**
     * Packs the three items into the arguments under the same keys that createContentView reads
     * back, so a recreated fragment still has them.
     */
    public static HoleRenameFragment newInstance(DeviceItem deviceItem, AccessItem accessItem, HoleItem holeItem) {
        HoleRenameFragment fragment = new HoleRenameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        bundle.putSerializable("extra_hole_item", holeItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The arguments are read here, before initViews runs, because initViews needs hole to
        // pre-fill the name field.
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("access_item");
        hole = (HoleItem) getSerializableArg("extra_hole_item");
        return inflater.inflate(R.layout.fragment_irrigation_schedule_hole_rename, null);
    }

    @Override
    protected void initViews() {
        setTitleText(getString(R.string.setting));
        nameInput = (EditText) findView(R.id.mEt_name);
        nameInput.setText(hole.getHoleName());
        submitButton = (Button) findView(R.id.mBt_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedBundle) {

    }

    @Override
    public void onClick(View view) {
        // Only a zero-length field is refused; a name made only of spaces passes this check and is
        // sent as typed.
        if (nameInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.txt_no_content), Toast.LENGTH_SHORT).show();
        } else {
            final String holeName = nameInput.getText().toString();
            progressDialog = DialogUtils.showLoadingDialog(getContext());
            // The local hole is not touched until the server answers, so a failed request leaves
            // the old name in memory and in HoleManager.
            DeviceApi.addIrrigationHole(device.physical_id, access.physical_id, hole.hole_id, 0, holeName, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int nResult) {
                    // Dismissed before the result is checked, so the loading dialog closes on both
                    // success and failure.
                    progressDialog.dismiss();
                    if (ErrorCodes.isSuccessCode(nResult)) {
                        hole.name = holeName;
                        HoleManager.updateHole(hole);
                        // Posts event 402 on the event bus, carrying the hole object that now
                        // holds the new name.
                        PermissionEventBus.post(new EventMessage(402, hole));
                    } else {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    }
                    // Runs on both branches, so a failed rename still leaves the screen after its
                    // error toast.
                    goBack();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftInput();
    }

    /**
     * Called from onStop. The final hideSoftInputFromWindow call uses the name field's window
     * token to close the keyboard for that window.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameInput, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }
}
