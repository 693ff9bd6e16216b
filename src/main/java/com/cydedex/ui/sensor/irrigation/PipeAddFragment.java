/*
 * Lets the user set a run time for each hole of an access item and, once at least one hole has a
 * positive run time, opens the irrigation time screen in StandardActivity. This screen closes its
 * activity when that screen's result comes back. Holes are loaded through HoleManager into the
 * public static holes list, which the adapter, the dialog callbacks and the submit handler all
 * share, so the run times set here outlive this fragment instance. Tapping a row opens a
 * TimePickerDialog: a selected time is stored on that hole, and cancelling resets it to 0.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.thermostat.TimePickerDialog;

import java.util.ArrayList;

public class PipeAddFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static and public, so its contents persist across instances. It is cleared and refilled on
     * each successful load.
     */
    public static ArrayList<HoleItem> holes = new ArrayList<>();

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private ListView listView;
    private TimePickerDialog dialog;
    private Button submitButton;

    /**
     * Request code that onActivityResult matches to tell the time screen's result apart.
     */
    private int requestCode3 = 0x05;

    /**
     * Created with the field, so it exists before initViews attaches it to the list.
     */
    private PipeAdapter pipeAdapter = new PipeAdapter();

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // These keys differ from the hole list screen's: the access item is read under
        // "access_item" here.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
        View root = inflater.inflate(R.layout.fragment_irrigation_schedule_add_pipe, null);
        return root;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.irrigation_schedule_edit_type_add);
        listView = (ListView) findView(R.id.list_view);
        listView.setOnItemClickListener(this);
        submitButton = (Button) findView(R.id.mBt_submit);
        submitButton.setOnClickListener(this);
        listView.setAdapter(pipeAdapter);

        // Cached results are ignored; only the loaded list refreshes the rows. A null result shows
        // a failure toast and leaves holes with whatever it held before.
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id, new HoleManager.HoleListener() {
            @Override
            public void onHolesCached(ArrayList<HoleItem> holeItems) {
            }

            @Override
            public void onHolesLoaded(ArrayList<HoleItem> holeItems) {
                if (null != holeItems) {
                    holes.clear();
                    holes.addAll(holeItems);
                    pipeAdapter.notifyDataSetChanged();
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        // Submitting with no holes does nothing, and no message is shown.
        if (null == holes || holes.size() == 0) {
            return;
        } else {
            boolean holesState = false;
            // One hole with a positive run time is enough to continue; all holes at 0 shows the
            // schedule toast.
            for (HoleItem holeItem : holes) {
                if (holeItem.run_time_setting > 0) {
                    holesState = true;
                }
            }

            if (!holesState) {
                Toast.makeText(getContext(), R.string.txt_schedule_toast, Toast.LENGTH_SHORT).show();
            } else {

                Intent intent = new Intent(getContext(), StandardActivity.class);
                intent.putExtra("extra_fragment", IrrigationTimeFragment.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("access_item", accessItem);
                // The same device and access items are passed on under the keys this screen reads.
                startActivityForResult(intent, requestCode3);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity finishes on any result code for this request, including a cancelled one.
        if (requestCode == requestCode3) {
            finishActivitySafely();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showRunTimeDialog(position);
    }

    private void showRunTimeDialog(final int index) {

        dialog = new TimePickerDialog(getContext());
        // The callbacks capture index and use it against holes when they fire.
        dialog.setTitle(getString(R.string.txt_water_time_dlg_title, holes.get(index).getHoleName()));
        dialog.setConfirmText(getString(R.string.txt_confirm));
        dialog.setCancelText(getString(R.string.txt_schedule_dontset));
        dialog.setTimeListener(new TimePickerDialog.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(int value) {
                // The picked value is stored unchanged on the hole, and the row shows it through
                // txt_schedule_mins.
                holes.get(index).run_time_setting = value;
                dialog = null;
                pipeAdapter.notifyDataSetChanged();
            }
        });

        dialog.setCancelListener(new TimePickerDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                // The cancel button resets the run time to 0, which the row shows as not set and
                // which onClick does not count.
                holes.get(index).run_time_setting = 0;
                pipeAdapter.notifyDataSetChanged();
            }
        });

        dialog.setConfirmListener(new TimePickerDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                pipeAdapter.notifyDataSetChanged();
            }
        });

        dialog.setInterval(0);
        dialog.show();

    }

    private class PipeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return holes.size();
        }

        /**
         * Rows are addressed only by position into holes, so the item and its id are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the row view is reused. Its child views are looked up again on every bind
            // because no holder is kept.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_irrigation_add_pipe, null);
            }
            TextView nameTV = (TextView) convertView.findViewById(R.id.tv_pipe_name);
            TextView infoTV = (TextView) convertView.findViewById(R.id.mTv_info);
            SimpleDraweeView iconTV = (SimpleDraweeView) convertView.findViewById(R.id.mIv);
            nameTV.setText(holes.get(position).getHoleName());
            ImageLoader.setViewImage(holes.get(position).image_url, iconTV);

            // Anything below 1 counts as not set, matching onClick, which only counts values above
            // 0.
            if (holes.get(position).run_time_setting < 1) {
                infoTV.setText(R.string.txt_schedule_notset);
                infoTV.setTextColor(getResources().getColor(R.color.text_color_gray));
            } else {
                infoTV.setText(String.format(getResources().getString(R.string.txt_schedule_mins), holes.get(position).run_time_setting));
                infoTV.setTextColor(getResources().getColor(R.color.color_accent));
            }
            return convertView;
        }
    }
}
