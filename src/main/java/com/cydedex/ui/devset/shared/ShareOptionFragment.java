/*
 * Lets the user choose which permissions to grant for a list of devices, then sends one share
 * request built from those choices. The constructor fixes the mode: 0 shares to a typed recipient
 * address, and 1 shares with selected contacts. initViews labels each SHARE_OPTIONS row and shows
 * only the rows that getVisibleOptionIds allows for the devices' types, then initData fills the
 * recipient field for the mode. On submit, buildShareJson walks the devices and asks
 * buildPermissionJson to read each device's switch rows. The resulting JSON array goes to
 * DeviceApi.shareDevices, and a confirmation dialog appears on success.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.common.LengthLimitFilter;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ShareOptionFragment extends SwipeBackFragment {

    /**
     * Option row ids per device type. getVisibleOptionIds unions these arrays over all devices to
     * pick the visible rows, and buildPermissionJson uses one device's array to choose which
     * switches to read. defaultOptionIds covers types with no array of their own when
     * item.isExtendValid(9, false) is false.
     */
    final static int[] defaultOptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_video_download,
    };

    final static int[] type3OptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_answering,
            R.id.item_video_download
    };

    final static int[] type8OptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_answering,
            R.id.item_lighting,
            R.id.item_video_download
    };

    final static int[] type6OptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_lighting,
            R.id.item_video_download
    };

    final static int[] type7OptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_rotation,
            R.id.item_video_download
    };

    final static int[] type14OptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_lighting,
            R.id.item_rotation,
            R.id.item_video_download
    };

    /**
     * Used instead of defaultOptionIds for unlisted types when isExtendValid(9, false) returns
     * true.
     */
    final static int[] extendOptionIds = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_rotation,
            R.id.item_video_download
    };
    /**
     * Types 15 and 16 share this single-row array, so only the alert switch is shown and sent for
     * them.
     */
    final static int[] alertOnlyOptionIds = {
            R.id.item_notification
    };
    /**
     * Only buildPermissionJson reads this array, because getVisibleOptionIds shows no rows for
     * type 19.
     */
    final static int[] type19OptionIds = {
            R.id.item_livevideo,
            R.id.item_notification,
            R.id.item_playback,
            R.id.item_answering,
            R.id.item_rotation,
            R.id.item_lighting,
            R.id.item_video_download,
    };

    final static int[] type30OptionIds = {
            R.id.item_livevideo,
            R.id.item_notification,
            R.id.item_video_download,
    };

    /**
     * Each entry holds the row view id, the label string, the key written into the permission
     * JSON, and the initial switch state. Only the live entry starts switched on. initViews
     * iterates this list in order to set up every row.
     */
    static final ArrayList<ShareOption> SHARE_OPTIONS = new ArrayList<>();

    static {
        SHARE_OPTIONS.add(new ShareOption(R.id.item_livevideo, R.string.txt_share_share_option_live, "rb", true));
        SHARE_OPTIONS.add(new ShareOption(R.id.item_notification, R.string.txt_share_share_option_alert, "al", false));
        SHARE_OPTIONS.add(new ShareOption(R.id.item_playback, R.string.txt_share_share_option_play, "pb", false));
        SHARE_OPTIONS.add(new ShareOption(R.id.item_answering, R.string.txt_share_share_option_answer, "answering", false));
        SHARE_OPTIONS.add(new ShareOption(R.id.item_rotation, R.string.txt_share_share_option_rotation, "rotation", false));
        SHARE_OPTIONS.add(new ShareOption(R.id.item_lighting, R.string.txt_share_share_option_lighting, "lighting", false));
        SHARE_OPTIONS.add(new ShareOption(R.id.item_video_download, R.string.txt_share_share_option_video_download, "vdownload", false));
    }

    /**
     * 0 = share to a typed recipient, 1 = share to the given contacts. It is set by whichever
     * constructor is used and read by initData and buildShareJson.
     */
    private final int mode;
    private List<DeviceItem> devices;
    /**
     * Only set in mode 1; it stays null in mode 0.
     */
    private List<ContactInfo> contacts;

    private EditText editContent;

    private LoadingBtn submitButton;
    private TextView tipText, selectTitle, selectFooter;
    private EditText shareToEdit;
    /**
     * The message box's left, top, right and bottom drawables as inflated, kept so they can be
     * restored when focus leaves.
     */
    private Drawable[] compoundDrawables;

    /***share choice mode: share to other mesahre account or email address */
    public ShareOptionFragment(List<DeviceItem> devs) {
        mode = 0;
        devices = devs;
    }

    /*** share choice mode: share to friend */
    public ShareOptionFragment(List<DeviceItem> devs, List<ContactInfo> mContacts) {
        mode = 1;
        devices = devs;
        contacts = mContacts;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_option, null);
    }

    @Override
    protected void initViews() {
        selectTitle = (TextView) findView(R.id.share_option_select_title);
        selectFooter = (TextView) findView(R.id.share_option_select_footer);
        tipText = (TextView) findView(R.id.tv_share_tip);
        shareToEdit = (EditText) findView(R.id.tv_share_to);
        editContent = (EditText) findView(R.id.edit_content);
        submitButton = (LoadingBtn) findView(R.id.btn_submit);

        // Computed once from the device list. Each row is labeled and reset to its default state
        // below, then hidden unless its id is in this set.
        Set<Integer> set = getVisibleOptionIds();
        for (ShareOption option : SHARE_OPTIONS) {
            // Each option id must resolve to a TextTextItemView in fragment_share_option,
            // otherwise the cast or the calls below throw.
            TextTextItemView view = (TextTextItemView) findView(option.id);
            view.getKeyView().setText(option.textRes);
            view.setSwitchState(option.defaultOn ? 1 : 0);
            view.setVisibility(set.contains(option.id) ? View.VISIBLE : View.GONE);
            if (set.contains(0)) {
                selectTitle.setVisibility(View.GONE);
                selectFooter.setVisibility(View.GONE);
            }
        }

        submitButton.setOnClickListener(clickListener);
        // Captured before the focus listener is attached, so the restore branch gets the original
        // drawables and not the cleared ones.
        compoundDrawables = editContent.getCompoundDrawables();
        editContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    // The icons are hidden while the box has focus and the four saved drawables
                    // come back when it loses focus.
                    editContent.setCompoundDrawables(null, null, null, null);
                }else {
                    editContent.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                }
            }
        });

        // The text typed here becomes share_desc in every entry built by buildShareJson, with
        // input capped through LengthLimitFilter(100).
        InputFilter[] filters = {new LengthLimitFilter(100)};
        editContent.setFilters(filters);
    }

    @Override
    protected void initData(Bundle arguments) {
        setTitleRes(R.string.title_adddev_share_option);

        // Friend mode: contacts must hold at least one entry, since get(0) is called
        // unconditionally. Names are joined with ", ", so contacts A and B give "A, B". The field
        // is read-only and submit is enabled at once.
        if (mode == 1) {
            String s = getString(R.string.txt_share_share_friend_tip, contacts.size());
            // The formatted tip is made singular by replacing the literal " friends:". This only
            // changes the text when the localized string contains exactly that text.
            if (contacts.size() <= 1) {
                s = s.replace(" friends:", " friend:");
            }
            String otherName = contacts.get(0).showName();
            for (int i = 1; i < contacts.size(); ++i) {
                otherName += ", " + contacts.get(i).showName();
            }

            tipText.setText(s);
            shareToEdit.setText(otherName);
            ResourceHelper.setEditTextReadOnly(shareToEdit, true);
            submitButton.setEnabled(true);
        } else if (mode == 0) {
            tipText.setText(R.string.txt_share_share_email_tip);
            shareToEdit.setHint(R.string.txt_edit_hint_email_option);
            shareToEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            shareToEdit.addTextChangedListener(shareToWatcher);
            submitButton.setEnabled(false);
        }
    }

    /**
     * Handles the submit button, plus any switch this listener is set on. Submit sends the JSON
     * from buildShareJson and keeps the button in its loading state until the callback arrives.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:

                    submitButton.startLoading();
                    DeviceApi.shareDevices(buildShareJson(), new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int ret) {
                            // The result can arrive after the fragment left the screen. The UI is
                            // only touched while isStateActive() holds; otherwise the result is
                            // dropped.
                            if (isStateActive()) {
                                submitButton.stopLoading();
                                if (ErrorCodes.isSuccessCode(ret)) {
                                    showShareDialog();
                                } else {
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(ret));
                                }
                            }
                        }
                    });

                    break;
                // When this listener is set on a switch, v must be a LoadingSwitch for this cast
                // to hold.
                case R.id.item_iv_switch:
                    ((LoadingSwitch) v).switchState();
                    break;
            }
        }
    };

    /**
     * 根据其他不同的设备类型显示不同的设备权限
     */
    private Set<Integer> getVisibleOptionIds() {
        // A row is visible if any shared device's type offers it. For example, sharing a type 15
        // and a type 3 device shows the live, playback, alert, answering and download rows.
        Set<Integer> showSet = new HashSet<Integer>();
        for (DeviceItem item : devices) {
            switch (item.type()) {
                case 8:
                    for (int i : type8OptionIds) {
                        // Type 8 gets the lighting row only when hasBindDLampDevice() is true. Its
                        // other rows are always added.
                        if (i == R.id.item_lighting) {
                            if (item.hasBindDLampDevice()) {
                                showSet.add(i);
                            }
                        } else {
                            showSet.add(i);
                        }
                    }
                    break;
                case 14:
                    for (int i : type14OptionIds) {
                        showSet.add(i);
                    }
                    break;
                case 30:
                    for (int i : type30OptionIds) {
                        showSet.add(i);
                    }
                    break;
                case 19:
                    // no options are shown; every permission is granted in buildPermissionJson
                    break;
                case 3:
                    for (int i : type3OptionIds) {
                        showSet.add(i);
                    }
                    break;
                case 6:
                    for (int i : type6OptionIds) {
                        showSet.add(i);
                    }
                    break;
                case 7:
                    for (int i : type7OptionIds) {
                        showSet.add(i);
                    }
                    break;
                case 15:
                    for (int i : alertOnlyOptionIds) {
                        showSet.add(i);
                    }
                    break;
                case 16:
                    for (int i : alertOnlyOptionIds) {
                        showSet.add(i);
                    }
                    break;
                default:
                    // Unlisted types, including 23, choose between the extend list and the default
                    // list by isExtendValid(9, false).
                    if (item.isExtendValid(9, false)) {
                        for (int i : extendOptionIds) {
                            showSet.add(i);
                        }
                    } else {
                        for (int i : defaultOptionIds) {
                            showSet.add(i);
                        }
                    }
                    break;
            }
        }
        return showSet;
    }

    /**
     * Produces one object per contact per device in mode 1, so 2 devices and 3 contacts give 6
     * objects. Mode 0 produces one object per device. The permission string is computed once per
     * device and reused for each of its contacts.
     */
    protected String buildShareJson() {
        JSONArray array = new JSONArray();
        String share_desc = editContent.getText().toString();
        for (DeviceItem item : devices) {
            // A JSON error for one device is printed and skipped. Entries for that device not yet
            // added are left out, while the other devices are still sent.
            try {
                String permission = buildPermissionJson(item);
                if (mode == 1) {
                    for (ContactInfo contact : contacts) {
                        JSONObject obj = new JSONObject();
                        obj.put("physical_id", item.physical_id);
                        obj.put("type", mode);
                        obj.put("share_to", contact.id);
                        // permission holds the serialized object, so it is nested as a string
                        // value, not as a JSON object.
                        obj.put("permission", permission);
                        obj.put("share_desc", share_desc);
                        array.put(obj);
                    }
                } else if (mode == 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("physical_id", item.physical_id);
                    // The recipient type is decided per entry: text that passes isValidEmail sends
                    // type 0, and any other text sends type 2. The same trimmed text becomes
                    // share_to.
                    if(TextUtil.isValidEmail(shareToEdit.getText().toString().trim())){
                        obj.put("type", 0);
                    }else{
                        obj.put("type", 2);
                    }
                    obj.put("share_to", shareToEdit.getText().toString().trim());
                    obj.put("permission", permission);
                    obj.put("share_desc", share_desc);
                    array.put(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * Picks the same id array as getVisibleOptionIds, except that type 19 has its own array. Each
     * id's SHARE_OPTIONS key gets 1 if its switch is on and 0 otherwise, and the object is
     * returned as a string. A hidden row still contributes its switch's current state, for example
     * the lighting row of a type 8 device without a bound lamp.
     */
    private String buildPermissionJson(DeviceItem item) {
        JSONObject obj = new JSONObject();
        try {
            int[] selectIdSet = null;
            switch (item.type()) {
                case 8:
                    selectIdSet = type8OptionIds;
                    break;
                case 14:
                    selectIdSet = type14OptionIds;
                    break;
                case 30:
                    selectIdSet = type30OptionIds;
                    break;
                case 19:
                    selectIdSet = type19OptionIds;
                    break;
                case 3:
                    selectIdSet = type3OptionIds;
                    break;
                case 6:
                    selectIdSet = type6OptionIds;
                    break;
                case 7:
                    selectIdSet = type7OptionIds;
                    break;
                case 15:
                    selectIdSet = alertOnlyOptionIds;
                    break;
                case 16:
                    selectIdSet = alertOnlyOptionIds;
                    break;
                default:
                    if (item.isExtendValid(9, false)) {
                        selectIdSet = extendOptionIds;
                    } else {
                        selectIdSet = defaultOptionIds;
                    }
                    break;
            }

            // The inner loop finds the SHARE_OPTIONS entry matching id and stops at it, so an id
            // with no entry adds nothing.
            for (int id : selectIdSet) {
                for (ShareOption option : SHARE_OPTIONS) {
                    if (id == 0) {
                        obj.put(option.key, 0);
                    }
                    if (option.id != id) {
                        continue;
                    }

                    View view = findView(id);
                    // The on/off state is read from the switch inside the row, looked up as
                    // item_iv_switch.
                    LoadingSwitch switchView = (LoadingSwitch) view.findViewById(R.id.item_iv_switch);

                    // Type 19 writes 1 for every listed key and never looks at the switches.
                    if (item.type() == 19) {
                        obj.put(option.key, 1);
                    } else if (switchView.getState() == 1) {
                        obj.put(option.key, 1);
                    } else {
                        obj.put(option.key, 0);
                    }
                    break;
                }
            }

            // Some types get fixed grants that have no switch row: type 7 adds temperature,
            // humidity and bluetooth, and type 23 adds bluetooth.
            if (item.type() == 7) {
                obj.put("temperature", 1);
                obj.put("humidity", 1);
                obj.put("bluetooth", 1);
            } else if (item.type() == 23) {
                obj.put("bluetooth", 1);
            }

        } catch (Exception ex) {
            // On a JSON error, the object built so far is still returned, so a partly filled
            // permission is sent.
            ex.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Created on the first successful share and kept. Later successes call show() on this same
     * dialog.
     */
    private AlertDialog shareDialog = null;

    private void showShareDialog() {

        getLayoutInflater();
        // A fresh layout is inflated on every call, but it only becomes the dialog's content in
        // the creation branch.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_share_option, null);

        if (shareDialog == null) {
            shareDialog = new AlertDialog.Builder(getContext()).create();
            shareDialog.show();
            shareDialog.setCancelable(true);
            Window window = shareDialog.getWindow();
            WindowManager.LayoutParams params;
            // An empty BitmapDrawable replaces the window background, and the window is sized to
            // wrap the inflated layout.
            window.setBackgroundDrawable(new BitmapDrawable());
            params = shareDialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setContentView(layout);
        } else {
            shareDialog.show();
        }

        TextView but_ok = (TextView) layout.findViewById(R.id.tv_ok);

        but_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK finishes the hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    /**
     * Plain holder for one permission row. id and textRes are final, key is the JSON field name,
     * and defaultOn is the switch state set in initViews.
     */
    static class ShareOption {
        public final int id, textRes;
        public String key;
        public boolean defaultOn;

        public ShareOption(int i, int t, String k, boolean d) {
            id = i;
            textRes = t;
            key = k;
            defaultOn = d;
        }

    }


    /**
     * Only afterTextChanged acts: any edit to the recipient field, including one that empties it,
     * enables submit.
     */
    final TextWatcher shareToWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            s.toString().trim();
            submitButton.setEnabled(true);
        }
    };

}
