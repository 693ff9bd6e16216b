/*
 * Lists a smart lock's saved fingerprints and links to adding and editing them. loadFingerprints
 * asks the server for the hub device's data, parses the reply with Gson into
 * FingerprintListResponse and hands its list to the adapter. This runs when the activity starts
 * and again whenever event 411, 412 or 413 arrives. Tapping a row opens FingerprintEditFragment
 * with the device and that row's FingerprintInfo, and the add button opens FingerPrintAddFragment,
 * each inside StandardActivity.
 */
package com.cydedex.smartlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerprintListResponse;
import com.cydedex.data.fingerprint.FingerprintListResponse.FingerprintInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;

import org.json.JSONObject;

public class FingerPrintMgrActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private DeviceItem deviceItem;
    private ListView listView;
    private FingerPrintAdapter adapter;
    private View addButton;

    @Override
    protected void initViewsAndEvents(Bundle savedBundle) {
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        setContentView(R.layout.activity_finger_print_mgr);

        setTitle(R.string.smartlock_setting_fingerprintmana);
        listView = (ListView) findViewById(R.id.lv_fingerprints);
        // The adapter starts with a null list, so the screen shows no rows until the first
        // successful load.
        adapter = new FingerPrintAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        addButton = findViewById(R.id.btn_add_new_fingerprint);
        addButton.setOnClickListener(this);
        loadFingerprints();
    }

    private void loadFingerprints() {
        DeviceApi.queryHubDevice(deviceItem, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    // The whole response is turned back into a string for Gson to parse. On a
                    // non-success code the adapter keeps its previous list.
                    final List<FingerprintInfo> fingerprints = new Gson().fromJson(response.toString(), FingerprintListResponse.class).getData();
                    adapter.setFingerprints(fingerprints);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", FingerprintEditFragment.class);
        intent.putExtra("device_item", deviceItem);
        // Rows exist only while the list is non-empty, so the clicked position indexes the
        // adapter's current list.
        FingerprintInfo item = (FingerprintInfo) adapter.getItem(position);
        intent.putExtra(FingerprintEditFragment.extraFingerprintItem, item);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_add_new_fingerprint:
            final Intent intent = new Intent(FingerPrintMgrActivity.this, StandardActivity.class);
            intent.putExtra("extra_fragment", FingerPrintAddFragment.class);
            intent.putExtra("device_item", deviceItem);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // All three codes trigger the same full reload. 411 is also the code
        // FingerPrintNameFragment posts after saving or backing out.
        switch (event.what) {
        case 411:
        case 412:
        case 413:
            loadFingerprints();
            break;

        default:
            break;
        }
    }

    /**
     * Cached in each row view's tag so getView can reach the name TextView again without another
     * findViewById.
     */
    class FingerPrintHolder {
        TextView nameText;
    }

    private class FingerPrintAdapter extends BaseAdapter {
        private Context context;
        private List<FingerprintInfo> fingerprints;

        public FingerPrintAdapter(Context context, List<FingerprintInfo> datas) {
            this.context = context;
            setFingerprints(datas);
        }

        public void setFingerprints(List<FingerprintInfo> fingerprints) {
            this.fingerprints = fingerprints;
        }

        @Override
        public int getCount() {
            // getCount and getItem both check the list with TextUtil.isListEmpty before touching
            // it, since it starts out null.
            return !TextUtil.isListEmpty(fingerprints) ? fingerprints.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (!TextUtil.isListEmpty(fingerprints)) { return fingerprints.get(position); }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FingerPrintHolder holder;
            if (convertView == null) {
                holder = new FingerPrintHolder();
                convertView = View.inflate(context, R.layout.item_fingerprint, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_finger_name);
                convertView.setTag(holder);
            } else {
                holder = (FingerPrintHolder) convertView.getTag();
            }
            bindView(holder, position);
            return convertView;
        }

        private void bindView(FingerPrintHolder holder, int position) {
            final FingerprintInfo item = (FingerprintInfo) getItem(position);
            holder.nameText.setText(item.getFinger_name());
        }

    }
}
