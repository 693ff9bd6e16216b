/*
 * Shows a drop-down filter panel below a parent view that lets the user pick either devices or
 * alert categories, depending on the type passed in, and reports the choice through
 * OnFilterListener. The constructor inflates the layout, sets up both grid adapters and then asks
 * DeviceManager for all devices. The callback feeds the same list first to the category adapter,
 * which derives category entries from device types, and then to the device adapter, which wraps
 * eligible devices with selection flags preset from the incoming ids. Done joins the selected
 * physical ids or alert types with "-" and passes them on, and Cancel clears the active grid's
 * selections. Any dismissal reports onDismiss and lets show() build a fresh popup.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.DeviceManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消息-筛选Popu
 */
public class EventFilterPopupWnd implements View.OnClickListener {

    private View mCurrentView;
    private View mParentView;
    private View mBackground;
    private Context mContext;
    private GridView mGvFilterDevices;
    private FilterDevicesAdapter mFilterDevicesAdapter;
    private GridView mGvFilterCategory;
    private FilterCategoryAdapter mFilterCategoryAdapter;

    /**
     * Incoming dash-joined alert types; any category entry whose type string appears inside this
     * text starts out selected.
     */
    private String mAlarmType = "";
    private String mAlarmDesc = "";

    /**
     * Incoming dash-joined physical ids. When non-empty they limit which devices feed the category
     * list, and when mPassiveId is empty they also preselect matching devices.
     */
    private String mDeviceId = "";
    /**
     * When non-empty it takes precedence over mDeviceId for preselection, and only the device with
     * exactly this physical id starts selected.
     */
    private String mPassiveId = "";
    private String mDeviceName = "";

    private TextView tvCancel;
    private TextView tvDone;

    private PopupWindow mPopupWnd;
    private OnFilterListener mOnFilterListener;
    private TextView mTvtAlarmFilterTitle;
    public static final int FILTER_TYPE_DEVICES = 1;
    public static final int FILTER_TYPE_CATEGORY = 2;

    private int fType = FILTER_TYPE_DEVICES;        //1:设备名称  2:事件

    public EventFilterPopupWnd(Context cx, View parentView, int type, String alarmType, String deviceId, String passiveId)
    {
        mContext = cx;
        mParentView = parentView;

        // The ids must be stored before loadDevices(), because both adapters' setList read
        // mDeviceId, mPassiveId and mAlarmType while building their entries.
        initView(type, alarmType,deviceId,passiveId);
        loadDevices();
    }
    
    private void initView(int type,String alarmType,String deviceId, String passiveId) {
        Logger.logDebug("EventFilterPopupWnd", "deviceId:" + deviceId + "  alarmType:" + alarmType);
        this.fType = type;
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_event_filter, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);
        this.mAlarmType = alarmType;
        this.mDeviceId = deviceId;
        this.mPassiveId = passiveId;
        mTvtAlarmFilterTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_title);
        mGvFilterCategory = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_category);
        // Both adapters start from a null list, so their setList returns at once: the device
        // adapter starts empty, and the category adapter shows only the single "all" entry from
        // ALERT_CATEGORY_DATA.
        if (mFilterCategoryAdapter == null) {
            mFilterCategoryAdapter = new FilterCategoryAdapter(mContext, null);
        }
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);
        mGvFilterDevices = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_devices);
        if(mFilterDevicesAdapter == null) {
            mFilterDevicesAdapter = new FilterDevicesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFilterDevicesAdapter);
        // The popup only toggles the grid for the chosen type; a type other than 1 or 2 leaves the
        // layout's default visibility and title untouched.
        if(type == FILTER_TYPE_DEVICES) {
            mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_device_id);
            mGvFilterDevices.setVisibility(View.VISIBLE);
            mGvFilterCategory.setVisibility(View.GONE);
        }
        if(type == FILTER_TYPE_CATEGORY) {
            mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
            mGvFilterDevices.setVisibility(View.GONE);
            mGvFilterCategory.setVisibility(View.VISIBLE);
        }
        //  Cancel  Done
        tvCancel = (TextView) mCurrentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);

        tvDone = (TextView) mCurrentView.findViewById(R.id.tv_done);
        tvDone.setOnClickListener(this);

    }

    private void loadDevices() {
        DeviceManager dm = DeviceManager.getInstance();
        if(dm != null) {
            // Both adapters are fed from the one device list returned here; nothing is shown until
            // this callback fills them.
            dm.getAllDevices(new DeviceManager.DevicesResultCallback() {
                
                @Override
                public void onResult(List<DeviceItem> list) {
                    if(mFilterCategoryAdapter != null) {
                        if(list == null) {
                            list = new ArrayList<DeviceItem>();
                        }
                        // The category adapter must see the list first, because the device
                        // adapter's setList inserts an extra "all" item at index 0 of this same
                        // list object.
                        mFilterCategoryAdapter.setList(list);
                        mFilterCategoryAdapter.notifyDataSetChanged();
                    }

                    if(mFilterDevicesAdapter != null) {
                        // An empty list makes setList return early, leaving the adapter with
                        // whatever entries it held before.
                        if(list == null) {
                            list = new ArrayList<DeviceItem>();
                        }
                        mFilterDevicesAdapter.setList(list);
                        mFilterDevicesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    
    public void setOnFilterListener(OnFilterListener l) {
        mOnFilterListener = l;
    }
    
    public void show() {
        // A non-null window means one was already created and not yet dismissed, so a second call
        // does nothing.
        if(mPopupWnd != null) {
            return;
        }
        if(mParentView == null) {
            return;
        }
        int[] pos = new int[2];
        mParentView.getLocationOnScreen(pos);
        int pos0 = pos[0];
        // The vertical position is the parent's bottom edge on screen, where showAsDropDown
        // anchors the popup.
        int pos1 = pos[1] + mParentView.getHeight();
        Logger.logInfo("pos0:" + pos0 + "      pos1:" + pos1);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height spans from the parent's bottom to the screen bottom plus 100 px: with a 1920
        // px screen and the parent ending at 300 px, the height is 1920 − 300 + 100 = 1720.
        int height = DisplayUtils.getScreenHeight(mContext) - pos1 + 100;
        mPopupWnd = new PopupWindow(mCurrentView, width, height);
        mPopupWnd.setFocusable(true);
        mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
        mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                if(mOnFilterListener != null) {
                    mOnFilterListener.onDismiss();
                }
                // Clearing the reference is what allows show() to build a new window later;
                // dismiss() and isShowing() also rely on it.
                mPopupWnd = null;
            }
        });
        try {
             mPopupWnd.showAsDropDown(mParentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isShowing() {
        return (mPopupWnd != null) && mPopupWnd.isShowing();
    }
    
    public void dismiss() {
        if(mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_cancel:
                // Cancel unselects every entry in the active grid, including the "all" entry, and
                // then only dismisses; onFilterResult is not called.
                if(fType == FILTER_TYPE_DEVICES)
                {
                    Logger.logDebug("andy", "--cancel--list-size:" + mFilterDevicesAdapter.getList().size());
                    mFilterDevicesAdapter.setSelected(false);
                    mFilterDevicesAdapter.notifyDataSetChanged();
                }
                else if(fType == FILTER_TYPE_CATEGORY)
                {
                    mFilterCategoryAdapter.setSelected(false);
                    mFilterCategoryAdapter.notifyDataSetChanged();
                }
                if(mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.tv_done:
                if(fType == FILTER_TYPE_DEVICES)
                {

                    Logger.logDebug("andy", "--done--list-size:" + mFilterDevicesAdapter.getList().size());
                    // In device mode the result carries cType and cDesc unchanged, which are the
                    // values left by the last category Done, or empty on a fresh instance.
                    List<DeviceItemEx> mListDevices = mFilterDevicesAdapter.getList();

                    List<DeviceItemEx> selectedDevices = new ArrayList<DeviceItemEx>();
                    for(int i=0; i<mListDevices.size(); i++)
                    {
                        if(mListDevices.get(i).mIsSelected)
                        {
                            selectedDevices.add(mListDevices.get(i));
                        }
                    }

                    // With no device selected, deviceId and deviceName keep their previous values
                    // ("" and null on a fresh instance). Selecting devices with ids X and Y gives
                    // "X-Y" with the multiple label; a single selection gives its id and its own
                    // name.
                    if(selectedDevices.size() > 0)
                    {
                        deviceId = "";
                        for(int i=0; i<selectedDevices.size(); i++)
                        {
                            if(TextUtils.isEmpty(deviceId))
                            {
                                deviceId = selectedDevices.get(i).mDeviceItem.physical_id;
                            }
                            else
                            {
                                deviceId = deviceId + "-" + selectedDevices.get(i).mDeviceItem.physical_id;
                            }
                        }

                        if(selectedDevices.size() == 1)
                        {
                            deviceName = selectedDevices.get(0).mDeviceItem.device_name;
                        }
                        else
                        {
                            deviceName = ResourceHelper.getString(R.string.txt_multiple);
                        }
                    }
                    if(mOnFilterListener != null) {
                        mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
                    }
                }
                else if(fType == FILTER_TYPE_CATEGORY)
                {
                    // The selected entries' type strings are joined with "-", so selecting entries
                    // with types "0-16-26" and "12-13" yields "0-16-26-12-13".
                    AlertCategoryData[] data = mFilterCategoryAdapter.getList();
                    int total = 0;
                    // Both branches set it to the current index, so it ends at the last selected
                    // entry; it is only read when exactly one entry is selected.
                    int mStart = 0;
                    if(data != null && data.length > 0) {
                        cType = "";
                        for(int i = 0; i < data.length; i++) {
                            if(data[i].mIsSelected) {
                                total++;
                                // An empty joined string starts fresh, so an empty type from the
                                // "all" entry adds no leading dash. Selecting only "all" gives
                                // total 1, cType "" and the "all" label as cDesc.
                                if(TextUtils.isEmpty(cType))
                                {
                                    cType = data[i].mFilterAlertType;
                                    mStart = i;
                                }
                                else
                                {
                                    cType = cType + "-" + data[i].mFilterAlertType;
                                    mStart = i;
                                }
                            }
                        }
                    }
                    // With nothing selected, cType has been reset to "" while cDesc keeps its
                    // previous value.
                    if(total == 1) {
                        cDesc = ResourceHelper.getString(data[mStart].mFilterNameRsd);
                    } else if(total > 1) {
                        cDesc = ResourceHelper.getString(R.string.txt_multiple);
                    }
                    if(mOnFilterListener != null) {
                        mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
                    }
                }
                if(mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            // A tap on the dimmed area outside the panel only dismisses and reports no filter
            // result.
            case R.id.event_filter_background:
                if(mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Wraps a device and decides whether it starts selected; on each match it also overwrites
     * mDeviceName, so after several matches it holds the last one's name.
     */
    private DeviceItemEx getDeviceItemEx(DeviceItem di) {
        DeviceItemEx die = new DeviceItemEx(di);

        if(!TextUtils.isEmpty(mPassiveId))
        {
            if( di.physical_id.equals(mPassiveId) )
            {
                die.mIsSelected = true;
                mDeviceName = di.device_name;
            }
        }
        else
        {
            Logger.logDebug("EventFilterPopupWnd", "----mDeviceId:" + mDeviceId);
            if(!TextUtils.isEmpty(mDeviceId))
            {
                // A dash-joined id list such as "A-B" selects devices whose physical id equals A
                // or equals B exactly, not a device whose id merely contains one of them.
                if(mDeviceId.contains("-"))
                {
                    String[] deviceIds = mDeviceId.split("-");
                    for(int i=0; i<deviceIds.length; i++)
                    {
                        if(di.physical_id.equals(deviceIds[i]))
                        {
                            die.mIsSelected = true;
                            mDeviceName = di.device_name;
                        }
                    }
                }
                else
                {
                    if( di.physical_id.equals(mDeviceId) )
                    {
                        die.mIsSelected = true;
                        mDeviceName = di.device_name;
                    }
                }
            }
        }
        return die;
    }

    /**
     * Pairs a device with the selection flag that the grid taps and the Done handler read and
     * write.
     */
    class DeviceItemEx {
        boolean mIsSelected = false;
        DeviceItem mDeviceItem;
        
        public DeviceItemEx(DeviceItem di) {
            mDeviceItem = di;
        }
    }
    
    class FilterDevicesAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<DeviceItemEx> mList = new ArrayList<DeviceItemEx>();
        
        public FilterDevicesAdapter(Context context, List<DeviceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }
        
        public void setList(List<DeviceItem> list) {
            // A null or empty list leaves the previous entries in place, so a failed or empty
            // reload does not wipe the grid.
            if(TextUtil.isListEmpty(list)) {
                return;
            }
            mList.clear();
            for(DeviceItem di : list) {
                // Group devices, devices not owned that are canceled or being shared, and devices
                // not on the new platform are left out of the grid.
                if(di.isGroup()) {
                    continue;
                }
                if (!di.isOwned() && (di.isCanceled() || di.isSharing())) {
                    continue;
                }
                if (!di.isNewPlatformDevice()) {
                    continue;
                }
                DeviceItemEx die = getDeviceItemEx(di);
                mList.add(die);
            }

            // A synthetic "all" entry is put at index 0 both in mList and in the caller's list.
            // Taps on position 0 rely on this slot.
            DeviceItem di = DeviceItem.newInstance("", 0);
            di.device_name = ResourceHelper.getString(R.string.txt_alert_devices_all);
            list.add(0, di);
            DeviceItemEx die = getDeviceItemEx(di);
            mList.add(0, die);

            // If none of the incoming ids matched a device, "all" becomes the default selection.
            if(isAllUnSelect(mList)) {
                mList.get(0).mIsSelected = true;
            }
        }

        public void setSelected(boolean bIsSelected)
        {
            // Every entry, including "all", gets the same flag; an empty list is left untouched.
            if(TextUtil.isListEmpty(mList)) return;
            for(DeviceItemEx item:mList) {
                item.mIsSelected = bIsSelected;
            }
        }

        /**
         * Returns true for an empty list as well as for one with no selected entry.
         */
        public boolean isAllUnSelect(List<DeviceItemEx> list) {
            boolean bIsAllUnSelect = true;
            for (DeviceItemEx item: list) {
                bIsAllUnSelect &= !item.mIsSelected;
            }
            return bIsAllUnSelect;
        }
        
        @Override
        public int getCount() {
            return TextUtil.isListEmpty(mList) ? 0 : mList.size();
        }
        
        @Override
        public Object getItem(int pos) {
            return TextUtil.isListEmpty(mList) ? null : mList.get(pos);
        }
        
        @Override
        public long getItemId(int pos) {
            return 0;
        }
        
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            DeviceItemEx die = (DeviceItemEx) getItem(pos);
            View view = null;
            if(convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            // The click listener is rebound on every call, so a recycled view always carries the
            // position and item it now shows.
            bindView(view, die, pos);
            return view;
        }
        
        private void bindView(View view, final DeviceItemEx item, final int pos) {
            TextView textview = (TextView) view.findViewById(R.id.tv_filter_name);
            textview.setSelected(item.mIsSelected);
            textview.setText(item.mDeviceItem.device_name);
            textview.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Tapping a device toggles it and clears "all". Tapping "all" clears every
                    // device and selects only "all". Toggling the last device off leaves nothing
                    // selected.
                    if (pos != 0) {
                        mList.get(0).mIsSelected = false;
                        item.mIsSelected = !item.mIsSelected;
                    } else {
                        for (DeviceItemEx item: mList) {
                            item.mIsSelected = false;
                        }
                        mList.get(0).mIsSelected = true;
                    }
                    notifyDataSetChanged();
                }
            });
        }
        public List<DeviceItemEx> getList() {
            return mList;
        }
    }

    class FilterCategoryAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        
        public FilterCategoryAdapter(Context context, List<DeviceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }
        
        public void setList(List<DeviceItem> list) {
            if(TextUtil.isListEmpty(list)) {
                return;
            }

            // Keys are category slots. Key 0, "all", is inserted first, so it always stays at
            // index 0, and later entries keep the order in which their key was first added.
            LinkedHashMap<Integer, AlertCategoryData> mapCategory = new LinkedHashMap<Integer, AlertCategoryData>();
            mapCategory.put(0, new AlertCategoryData(R.string.txt_alert_category_all, ""));
            for(DeviceItem di : list) {
                // When device ids were given, only those devices and their passive devices contribute
                // categories.
                if(!TextUtils.isEmpty(mDeviceId) && !mDeviceId.equals(di.physical_id)
                        && !Arrays.asList(mDeviceId.split("-")).contains(di.physical_id))
                {
                    continue;
                }

                int deviceType = di.type();
                // A device and each of its passive devices contribute categories from their own
                // type values.
                mapCategory = setCategory(deviceType, mapCategory);

                if(di.passive_device != null && di.passive_device.size() > 0)
                {
                    for(AccessItem ai : di.passive_device)
                    {
                        mapCategory = setCategory(ai.device_type, mapCategory);
                    }
                }
            }

            // The map's values are copied out in insertion order to become the grid's rows.
            List<AlertCategoryData> listData = new ArrayList<AlertCategoryData>();
            Set set = mapCategory.entrySet();
            Iterator it = set.iterator();
            while(it.hasNext())
            {
                Map.Entry me = (Map.Entry)it.next();
                listData.add((AlertCategoryData)me.getValue());
            }

            // Replaces the outer array, so getCount, getItem, the Done handler and the click
            // handlers all see the new entries from now on.
            ALERT_CATEGORY_DATA = listData.toArray(new EventFilterPopupWnd.AlertCategoryData[listData.size()]);

            // With no incoming alert type, "all" starts selected and its label becomes mAlarmDesc.
            if(TextUtils.isEmpty(mAlarmType))
            {
                ALERT_CATEGORY_DATA[0].mIsSelected = true;
                mAlarmDesc = ResourceHelper.getString(ALERT_CATEGORY_DATA[0].mFilterNameRsd);
            }
            else
            {
                for(int i=0; i<ALERT_CATEGORY_DATA.length; i++)
                {
                    Logger.logInfo(" mAlarmType:" + mAlarmType + "  filter:" + ALERT_CATEGORY_DATA[i].mFilterAlertType);
                    // A containment test, so an incoming "0-16-26-12-13" selects both the entry
                    // with "0-16-26" and the one with "12-13". The second test keeps the "all"
                    // entry, whose type is the empty literal, from matching.
                    if(mAlarmType.contains(ALERT_CATEGORY_DATA[i].mFilterAlertType) && ALERT_CATEGORY_DATA[i].mFilterAlertType != "")
                    {
                        ALERT_CATEGORY_DATA[i].mIsSelected = true;
                        mAlarmDesc = ResourceHelper.getString(ALERT_CATEGORY_DATA[i].mFilterNameRsd);
                    }
                }
            }
        }

        public void setSelected(boolean bIsSelected)
        {
            for(int i=0; i<ALERT_CATEGORY_DATA.length; i++)
            {
                ALERT_CATEGORY_DATA[i].mIsSelected = bIsSelected;
            }
        }

        @Override
        public int getCount() {
            // The array always holds at least the "all" entry, so the grid is never empty.
            return ALERT_CATEGORY_DATA.length;
        }

        @Override
        public Object getItem(int pos) {
            return ALERT_CATEGORY_DATA[pos];
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(pos, convertView, pos);
            return convertView;
        }

        private void bindView(int pos, View view, final int posItem)
        {
            final AlertCategoryData item = (AlertCategoryData) getItem(pos);
            TextView textview = (TextView)view.findViewById(R.id.tv_filter_name);
            textview.setSelected(item.mIsSelected);
            textview.setText(item.mFilterNameRsd);
            textview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Same rule as the device grid: a non-zero position toggles itself and clears
                    // "all", and position 0 clears everything and then selects only "all".
                    if (posItem != 0) {
                        ALERT_CATEGORY_DATA[0].mIsSelected = false;
                        item.mIsSelected = !item.mIsSelected;
                    } else {
                        setSelected(false);
                        ALERT_CATEGORY_DATA[0].mIsSelected = true;
                    }
                    notifyDataSetChanged();
                }
            });
        }


        public AlertCategoryData[] getList() {
            return ALERT_CATEGORY_DATA;
        }
    }

    /**
     * An instance field, so it is already set when initView() builds the category adapter; before
     * device data arrives the grid shows just this one entry.
     */
    private AlertCategoryData[] ALERT_CATEGORY_DATA = new AlertCategoryData[]{
            new AlertCategoryData(R.string.txt_alert_category_all, ""),
            };
    
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;

        boolean mIsSelected = false;

        public AlertCategoryData(int filternamersd, String filteralerttype)
        {
            mFilterNameRsd = filternamersd;
            mFilterAlertType = filteralerttype;
        }
    }

    /**
     * Hold the last device result from Done and are also passed along when Done runs in category
     * mode.
     */
    private String deviceId = "";
    private String deviceName;

    /**
     * Hold the last category result from Done and are also passed along when Done runs in device
     * mode.
     */
    private String cType = "";
    private String cDesc = "";

    /**
     * Adds the category entries that a device type contributes and returns the same map. Putting
     * an existing key again replaces the entry but keeps the key's first position, so types 9 then
     * 3 give the order all, door, motion, answer.
     */
    private LinkedHashMap<Integer, AlertCategoryData> setCategory(int deviceType, LinkedHashMap<Integer, AlertCategoryData> mapCategory)
    {
        ResourceHelper.getBoolean(R.bool.show_alert_filter_face);

        // device types that report motion alerts
        if (deviceType == 0 || deviceType == 1 || deviceType == 2 || deviceType == 3 ||
                deviceType == 6 || deviceType == 7 || deviceType == 8 || deviceType == 10 ||
                deviceType == 14 || deviceType == 22 || deviceType == 23 || deviceType == 26 ||
                deviceType == 27 || deviceType == 30 || deviceType == 31)
        {
            mapCategory.put(1, new AlertCategoryData(R.string.txt_alert_category_motion, "0-16-26"));
        }
        if (deviceType == 3 || deviceType == 8)
        {
            mapCategory.put(2, new AlertCategoryData(R.string.txt_alert_category_answer, "7-10-11"));
        }
        if (deviceType == 9)
        {
            mapCategory.put(4, new AlertCategoryData(R.string.txt_alert_category_door, "12-13"));
        }
        if (deviceType == 11)
        {
            mapCategory.put(5, new AlertCategoryData(R.string.txt_alert_category_smoke, "17"));
        }
        if (deviceType == 12)
        {
            mapCategory.put(6, new AlertCategoryData(R.string.txt_alert_category_gas, "18"));
        }
        return mapCategory;
    }

    /**
     * onDismiss fires on every dismissal, including after Done; onFilterResult fires only from
     * Done, before the dismissal.
     */
    public interface OnFilterListener {
        void onDismiss();
        void onFilterResult(String alertType, String alertDesc, String deviceId, String deviceName);
    }
}
