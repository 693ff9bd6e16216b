/*
 * Lets the user pick several alarms from a list received as an intent extra and delete them. Row
 * taps toggle single items. The toolbar's right text toggles select-all. Each change refreshes the
 * count on the delete view. Tapping the delete view asks for confirmation and then passes the
 * selected set to AlarmManagerHelper. On success, the returned ids are removed from the adapter,
 * and the screen closes once no alarms are left.
 */
package com.cydedex.ui.event;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.event.alarm.AlarmListAdapter;

import java.util.List;
import java.util.Set;

/**
 * 报警列表编辑界面
 */
public class AlarmEditActivity extends CustomToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private PullToRefreshListView listView;
	private DeleteNumView         deleteView;

	private AlarmListAdapter adapter;
	private AlarmManagerHelper alarmManager = null;
	private List<AlarmItem>    alarmItems   = null;

	private Dialog progressDialog = null;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		alarmManager = AlarmManagerHelper.getInstance();
		// The extra under "alarm_list" is cast unchecked to List<AlarmItem>; the adapter is built
		// on this same list.
		alarmItems = (List<AlarmItem>) getSerializeFromExtra("alarm_list");
		// The layout must be set before initViews, whose findViewById calls need it.
		setContentView(R.layout.activity_alarmedit_list);

		setTitle(R.string.title_events_edit_select_alarm);
		setRightText(R.string.txt_alert_btn_select);
		initViews();
		showCustomToolbar();
	}

	// init the Views of Activity
	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list_fragment);
		deleteView = (DeleteNumView) findViewById(R.id.events_del_viewgroup);

		adapter = new AlarmListAdapter(this, alarmItems, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		deleteView.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/********************
	 * Event | CallBack
	 ********************/

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		// Selects every item (or clears a full selection), then updates the delete count.
		adapter.toggleSelectAll();
		deleteView.setDeleNum(adapter.getSelectedItems().size());
		// A redraw is needed here because select-all changes every row. A single row toggle in
		// onItemClick gets its row view passed in directly.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.events_del_viewgroup:
				DialogUtils.showResConfirm(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button deletes; cancelling leaves the selection
						// unchanged.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							deleteSelectedAlarms();
						}
					}
				});
				break;

			default:
				break;
		}
	}

	/**
	 * 删除选中报警
	 */
	protected void deleteSelectedAlarms() {
		// The loading dialog is created on the first delete and shown again on later ones.
		if (progressDialog == null) {
			progressDialog = DialogUtils.showLoadingDialog(this);
		} else {
			progressDialog.show();
		}
		Set<AlarmItem> alarms = adapter.getSelectedItems();
		alarmManager.deleteAlarms(alarms, new AlarmManagerHelper.AlarmIdsListener() {
			@Override
			public void onIdsResult(int errCode, List<String> alarmIds) {
				// The dialog is dismissed before the result is checked, so a failed delete also
				// clears it.
				if (progressDialog != null)
					progressDialog.dismiss();
				if (ErrorCodes.isSuccessCode(errCode)) {// 删除成功后更新原界面list
					// Removes by the ids the callback returns, not by the selected set, so only
					// confirmed deletions leave the list. The count is then recomputed from what
					// is still selected.
					adapter.removeByIds(alarmIds);
					deleteView.setDeleNum(adapter.getSelectedItems().size());
					if (adapter.isEmpty()) {
						AlarmEditActivity.this.finish();
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.debug("-alarm---pos :" + position);
		// List positions are one ahead of adapter indexes, so position 3 maps to index 2. Position
		// 0, and any position past the last item, is ignored.
		if ((position - 1 < 0) || (position - 1 >= adapter.getCount())) {
			return;
		}
		adapter.toggleSelection(view, position - 1);
		deleteView.setDeleNum(adapter.getSelectedItems().size());
	}

	/********************
	 * Interface monitor | callback
	 ********************/

	@Override
	protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
		// Uses a fade transition for opening and closing this screen.
		return ActivityTransition.TransitionMode.FADE;
	}

}
