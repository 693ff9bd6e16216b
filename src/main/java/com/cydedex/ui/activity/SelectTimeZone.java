/*
 * Lists time zones and marks one as selected, either to hand the choice back to the caller or to
 * apply it to a device at once. initViewsAndEvents reads "is_callback", the device id and the
 * current "time_zone". initList loads the zones through TimeZoneDao, and when they arrive the
 * current zone is marked and scrolled to. When not in callback mode, a tap also loads the device
 * and sends it the new zone, then shows a success or failure toast. In both modes, leaving by Back
 * or the home button returns the marked zone. selectedPosition is shared by the click handler, the
 * result builder and the adapter, which draws the mark on that row.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.List;

public class SelectTimeZone extends BaseActivity2 implements AdapterView.OnItemClickListener
{
    /**
     * Defaults to true, so without the extra a tap only moves the mark.
     */
    private boolean isCallback = true;
    private ListView listView;
    private TimeZoneAdapter adapter;
    /**
     * -1 means nothing is marked, and setResultTimeZone then sets no result.
     */
    private int selectedPosition = -1;
    private List<TimeZoneItem> timeZoneItems = null;
    private String timeZone;
    private String deviceId;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_select_timezone);
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("is_callback"))
        {
            isCallback = intent.getBooleanExtra("is_callback", true);
            // The device id is read only when "is_callback" is present.
            deviceId = getIntentExtraId();
        }
        timeZone = intent.getStringExtra("time_zone");
        setTitle((isCallback) ? R.string.title_home_select_timezone : R.string.txt_device_set_timezone);
        initList();
    }


    private void initList()
    {
        listView = (ListView) findViewById(R.id.lv_selecttime);
        // timeZoneItems is still null here; the adapter gets the list when the load calls back.
        adapter = new TimeZoneAdapter(this,timeZoneItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        TimeZoneDao.loadTimeZones(new TimeZoneDao.TimeZoneListCallback()
        {
            @Override
            public void onListResult(int what, List<TimeZoneItem> items)
            {
                // A failed load or a null list leaves the adapter empty.
                if (ErrorCodes.isSuccessCode(what) && items != null)
                {
                    timeZoneItems = items;
                    if (!TextUtils.isEmpty(timeZone) && !TextUtil.isListEmpty(timeZoneItems))
                    {
                        for (int i = 0; i < timeZoneItems.size(); i++)
                        {
                            // Zone strings must match exactly; the first match is marked and
                            // scrolled to, so a current zone at index 5 sets selectedPosition to
                            // 5.
                            if (timeZone.equals(timeZoneItems.get(i).getTimezone()))
                            {
                                selectPosition(null, i);
                                listView.setSelection(i);
                                break;
                            }
                        }
                    }
                    if (adapter != null)
                    {
                        adapter.setItems(timeZoneItems);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        selectPosition(view, position);
        // In callback mode nothing more happens here; the result is set when the screen is left.
        if (!isCallback)
        {
            DeviceManager.getInstance().loadDevice(deviceId, new DeviceManager.DeviceCallback()
            {
                @Override
                public void onDevice(DeviceItem item)
                {
                    if (item != null)
                    {
                        // position is final so this nested callback can read the tapped zone after
                        // the device loads; for a null device nothing is sent.
                        DeviceManager.getInstance().setTimeZone(item, timeZoneItems.get(position).getTimezone(), new HttpCallbacks.ResultCallback()
                        {
                            @Override
                            public void onResult(int what)
                            {
                                if (ErrorCodes.isSuccessCode(what))
                                {
                                    ResourceHelper.showShortToastRes(R.string.tip_success);
                                }
                                else
                                {
                                    ResourceHelper.showShortToastRes(R.string.tip_failed);
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    private void selectPosition(View view, int position)
    {
        // Redraws the list only when the mark moves, so tapping the marked row again does nothing.
        if (selectedPosition != position)
        {
            selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = false;
        if (item.getItemId() == android.R.id.home)
        {
            setResultTimeZone();
            finish();
            retValue = true;
        }
        else
        {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }


    @Override
    public void onBackPressed()
    {
        setResultTimeZone();
        super.onBackPressed();
    }


    /**
     * Builds the result from the marked zone under "time_zone", "time_zone_des" and
     * "time_zone_item": its zone string, its description in the current language and the whole
     * item. With no list or no mark, no result is set, and the caller gets the default
     * RESULT_CANCELED.
     */
    private void setResultTimeZone()
    {
        if (!TextUtil.isListEmpty(timeZoneItems))
        {
            if (selectedPosition >= 0)
            {
                TimeZoneItem item = timeZoneItems.get(selectedPosition);
                String timezoneDes = TextUtil.isChineseLanguage() ? item.getDesc_zh() : item.getDesc_en();
                Intent intent = new Intent();
                intent.putExtra("time_zone", item.getTimezone());
                intent.putExtra("time_zone_des", timezoneDes);
                intent.putExtra("time_zone_item", item);
                setResult(RESULT_OK, intent);
            }
        }
    }

    class TimeZoneAdapter extends ResourceItemAdapter<TimeZoneItem>
    {
        public TimeZoneAdapter(Context context, List<TimeZoneItem> timeZoneItems)
        {
            super(context, timeZoneItems, R.layout.item_select_timezone);
        }


        @Override
        public void bindView(ViewHelper helper, TimeZoneItem item, TimeZoneItem lastItem)
        {
            if (TextUtil.isChineseLanguage())
            {
                // Text is "(offset)description", so offset "+08:00" and description "Beijing" show
                // as "(+08:00)Beijing".
                helper.setText(R.id.tv_item_time, "(" + item.getOffset() + ")" + item.getDesc_zh());
            }
            else
            {
                helper.setText(R.id.tv_item_time, "(" + item.getOffset() + ")" + item.getDesc_en());
            }

            if (helper.getPosition() == selectedPosition)
            {
                helper.setVisibility(R.id.iv_item_select, View.VISIBLE);
            }
            else
            {
                // INVISIBLE keeps the icon's space, so row text doesn't shift when the mark moves.
                helper.setVisibility(R.id.iv_item_select, View.INVISIBLE);
            }
        }
    }
}
