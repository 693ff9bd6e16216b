/*
 * Lists the repeaters in statusInfo.repeaterList and, on a tap, narrows that list to the tapped
 * device and routes to the next step. A device of type 30 gets its existing passive-device count
 * stored in statusInfo.oldDeviceChannel and goes to RepeaterCountFragment; any other device goes
 * to IpcCountFragment. The inner adapter reads rows straight from statusInfo.repeaterList and
 * reuses row views through a ViewHolder.
 */
package com.cydedex.ui.devadd.repeater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.addmode.IpcCountFragment;

import java.util.ArrayList;
import java.util.List;

public class RepeaterListFragment extends AddDevBaseFragment implements AdapterView.OnItemClickListener
{
	public static RepeaterListFragment newInstance(StatusInfo info)
	{
        RepeaterListFragment f = new RepeaterListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", info);
		f.setArguments(bundle);
		return f;
	}

	private ListView	repeaterListView;

	/**
	 * Create the content view of this page.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
        return inflater.inflate(R.layout.fragment_repeater_list, null);
	}

	@Override
	protected void initViews()
	{
		setTitleRes(R.string.title_more_adddev);
		repeaterListView = (ListView) findView(R.id.lv_repeater_list);
		repeaterListView.setAdapter(new RepeaterAdapter());
		repeaterListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData(Bundle saveInstanceState)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Read before the list is replaced, since position indexes the full list.
		DeviceItem device = statusInfo.repeaterList.get(position);
		List<DeviceItem> deviceList = new ArrayList<DeviceItem>();
		deviceList.add(device);
		// Later pages read repeaterList.get(0), so the one-element list makes the tapped device
		// the one they use.
		statusInfo.repeaterList = deviceList;
        if(device.type() == 30) {
            // Counting existing passive devices here lets later pages measure only devices added
            // by this flow.
            statusInfo.oldDeviceChannel = (device.passive_device != null ? device.passive_device.size() : 0);
            showOrHideFragment(RepeaterCountFragment.newInstance(statusInfo), true);
        } else {
            //2.如果是其他的跳到iPC 数量选择界面
            showOrHideFragment(IpcCountFragment.newInstance(statusInfo), true);
        }
	}

	class RepeaterAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// A null list shows as empty rather than failing.
			return statusInfo.repeaterList != null ? statusInfo.repeaterList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return statusInfo.repeaterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if(convertView == null) {
				convertView = View.inflate(activity, R.layout.item_repeater_list_select, null);
				holder = new ViewHolder();
				holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.idText = (TextView) convertView.findViewById(R.id.tv_device_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DeviceItem device = (DeviceItem) getItem(position);
			// The model gives the icon URL, which is then passed through ImageUrlHelper before
			// loading into the view.
			ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(HostConfig.buildIconUrl(device.device_model)), holder.icon);
			holder.nameText.setText(device.getDeviceName());
            holder.idText.setText(device.physical_id);

			return convertView;
		}

		class ViewHolder
		{
			SimpleDraweeView   icon;
            TextView        nameText;
            TextView        idText;
		}
	}
}
