/*
 * Shows a pull-to-refresh grid of devices for one category passed in the launching intent, and
 * loads them in pages of 20 through the ClassifyManager singleton. initViewsAndEvents inflates the
 * layout and binds the views, then initData reads the category, wires the adapter and refresh
 * listener, shows the progress bar and requests the first page. Each request's
 * ClassifyLoadCallback hides the progress bar, gives the loaded devices to the adapter, ends the
 * refresh animation and shows either the grid or the empty text depending on the adapter count.
 * Tapping a device opens the player with request code 1, and the data it returns is forwarded to
 * the adapter.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.ClassifyManager;
import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshGridView;

import java.util.TreeMap;

public class ClassifyGridActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {

	private ClassifyAdapter adapter;

	private PullToRefreshGridView gridView;
	
	private ClassifyItemBean classifyItem;

	private ClassifyManager classifyLoader;
	
	private TextView emptyView;
	
	private ProgressBar progressBar;

	private class ClassifyLoadCallback implements ClassifyManager.OnLoadListener {

		@Override
		public void onDataLoaded(int start, boolean success, TreeMap<Integer, ClassifyItemBean> map) {
			// Restores the grid first; the count check below then decides whether the grid or the
			// empty text stays visible.
			setLoading(false);
			if (success) {
				// Only the entry under key 0 of the returned map is read; on failure the adapter
				// keeps whatever devices it already had.
				adapter.updateDevices(map.get(0).mDevices);
			}
			gridView.onRefreshComplete();
			// Also runs on failure, so a failed first load with an empty adapter shows the empty
			// text.
			if(adapter.getCount() > 0){
				gridView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}else{
				gridView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initViews() {
		gridView = (PullToRefreshGridView) findViewById(R.id.discovery_classes_gridview);
		progressBar = (ProgressBar) findViewById(R.id.discovery_classes_progress_bar);
		
		emptyView = (TextView)(findViewById(R.id.tvimg_no_content));
	}
	
	private void setLoading(boolean load){
		// Guard for calls made before initViews has bound the views.
		if (null == gridView || null == progressBar) {
			return;
		}
		// Switches only when the state differs, so repeating a flag changes nothing; for example,
		// setLoading(false) while the grid is visible leaves the progress bar untouched.
		if (load && gridView.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}else if(!load && gridView.getVisibility() != View.VISIBLE){
			progressBar.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requests a page of 20 items starting at offset first.
	 */
	private boolean loadDevices(int first) {
		return classifyLoader.loadClassifyDevices(first, 20, classifyItem.type, false, new ClassifyLoadCallback());
	}

	private void initData() {
		// The title is set only when both the category and its name are present.
		classifyItem = (ClassifyItemBean)getIntent().getSerializableExtra("public_device_classes");
		if (null != classifyItem && null != classifyItem.typeName) {
			setTitle(classifyItem.typeName);
		}
		classifyLoader = ClassifyManager.getInstance();
		
		// Must run after initViews, because the adapter and listeners attach to the bound grid.
		adapter = new ClassifyAdapter(this, gridView, null);
		gridView.setAdapter(adapter);
		gridView.setOnRefreshListener(this);
		// BOTH enables pull-down, which reloads from offset 0, and pull-up, which fetches the next
		// page.
		gridView.setMode(PullToRefreshBase.Mode.BOTH);
		setLoading(true);
		loadDevices(0);
	}

	@Override
	protected void initViewsAndEvents(Bundle arg0) {
		setContentView(R.layout.activity_discovery_classes);
		initViews();
		initData();
	}

	public void openDevice(PublicDeviceItem device) {
		Intent intent = new Intent(this, DiscoveryPlayActivity.class);
		intent.putExtra("extra_device_item_discovery", device);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only results from the player started in openDevice, and only when it returned
		// data.
		if (requestCode == 1 && data != null) {
			adapter.onDeviceResult(data);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		loadDevices(0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// The offset equals the number of items already shown, so with 20 shown the request covers
		// items 20 to 39.
		loadDevices(adapter.getCount());
	}
}
