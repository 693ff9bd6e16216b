/*
 * Turns a list of alarm records into rows for an Android list view and groups consecutive rows
 * under a shared date header. appendItems drops some alarm types and skips alarms already listed.
 * It marks where each date group starts and ends, and replaceItems and removeByIds rebuild or trim
 * that row list. getView reuses recycled item views through a view holder and picks a background
 * by position. bindViewHolder then fills most of the row only after DeviceManager returns the
 * device behind the alarm. In select mode a set of selected alarms drives the check icons, which
 * can be toggled per row or for all rows at once.
 */
package com.cydedex.ui.event.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class AlarmListAdapter extends BaseAdapter
{
	private Context context = null;
   private AlarmManagerHelper configManager = null;
   /**
    * Created only when select mode is on and null otherwise, so every use is guarded by
    * selectMode.
    */
   private Set<AlarmItem> selectedItems = null;
	private boolean selectMode = false;
	private LayoutInflater inflater = null;
	private DeviceManager deviceManager;
	/**
	 * Rows in display order; each row caches its date label and group flags, which appendItems and
	 * removeByIds keep in step.
	 */
	private List<AlarmRow> rows = new ArrayList<AlarmRow>();

	/* constructor */
	public AlarmListAdapter(Context context )
	{
		// Select mode is off here, so selectedItems stays null for this adapter's whole life.
		this( context, null, false );
	}

	public AlarmListAdapter( Context context, List<AlarmItem> alarmItems, boolean selectMode )
	{
		this.context = context;
		this.selectMode = selectMode;
		this.inflater = LayoutInflater.from( this.context );

		this.configManager = AlarmManagerHelper.getInstance();
		// The set must exist before appendItems runs, because replaceItems and removeByIds touch
		// it whenever selectMode is true.
		if ( this.selectMode ) {
			this.selectedItems = new HashSet<AlarmItem>();
		}
		this.appendItems( alarmItems );
	}

	/**
	 * Returns how many leading incoming alarms matched rows already listed, stopping at the first
	 * unmatched one. With rows A,B and input A,B,C,A, the count is 2, C is added, and the second A
	 * is also added because checking has stopped.
	 */
	public int appendItems( List<AlarmItem> alarmItems )
	{
		int count = 0;
		if ( !TextUtil.isListEmpty(alarmItems) )
		{
			// Once an alarm is not listed yet, the ones after it are taken as new without a check.
			boolean isNew = false;
			// Starting from the last row's label lets an alarm on the same day continue the open
			// group without a second header. With no rows the label is null, so the first new row
			// always starts a group.
			String currLabel = this.getLastDateLabel();

			for ( AlarmItem alarm : alarmItems )
			{
				// Alarms of these types are dropped before the duplicate check, so they are
				// neither counted nor shown.
				if ( alarm.type == 11
						|| alarm.type == 24
						|| alarm.type == 25
						|| alarm.type == 31
						|| alarm.type == 32
						|| alarm.type == 33) continue;

				if ( !isNew ) {
					isNew = true;
					// A linear scan over every existing row, run for each incoming alarm until one
					// is found to be new.
					for ( int i = this.rows.size() - 1; i >= 0; i-- ) {
						AlarmItem itemRow = this.rows.get( i ).alarm;
						if ( itemRow.id.equals( alarm.id ) ) {
							isNew = false;
							count++;
							break;
						}
					}
				}

				// A new alarm
				if ( isNew )
				{
					AlarmRow newRow = new AlarmRow( alarm );
					// Only the previous label is compared, so grouping assumes the input arrives
					// ordered by date. Interleaved dates would open the same date group more than
					// once.
					if ( !newRow.dateLabel.equals( currLabel ) )
					{
						// Closes the previous group by flagging its final row before the new group
						// begins.
						if ( !TextUtil.isListEmpty( this.rows ) && this.rows.size() > 0 ) {
							this.rows.get( this.rows.size() - 1 ).lastInGroup = true;
						}
						newRow.showDate = true;
						newRow.firstInGroup = true;
						currLabel = newRow.dateLabel;
					}
					this.rows.add( newRow );
				}
			}
		}
		return count;
	}

	@Override
	public Object getItem( int pos )
	{
		return this.getRow( pos );
	}

	public AlarmRow getRow( int pos )
	{
		return this.rows.get( pos );
	}

	@Override
	public int getCount()
	{
		return ( null != this.rows ) ? this.rows.size() : 0;
	}

	@Override
	public long getItemId( int pos )
	{
		// The position doubles as the id, so ids shift whenever rows are removed.
		return pos;
	}

	@Override
	public View getView( final int pos, View convertView, ViewGroup parent ) {
		AlarmViewHolder viewHolder = null;
		// Inflates only when no recycled view is offered. The holder is stored as the tag so later
		// calls and toggleSelection skip the view lookups.
		if (convertView == null) {
			viewHolder = new AlarmViewHolder();
			convertView = this.inflater.inflate(R.layout.item_layout_alarm, parent, false);
			viewHolder.root = (RelativeLayout) convertView.findViewById(R.id.rl_alarm);
			viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.alarm_type_icon); // Select type icon.
			viewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
			viewHolder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_alarm_image);
			viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.iv_video_icon);
			viewHolder.cloudIcon = (ImageView) convertView.findViewById(R.id.alarm_cloud_type);
			viewHolder.typeText = (TextView) convertView.findViewById(R.id.tv_alarm_type);
			viewHolder.descText = (TextView) convertView.findViewById(R.id.tv_alarm_desc);
			viewHolder.updateFlag = (TextView) convertView.findViewById(R.id.tv_update_flag);

			viewHolder.timelineUpper = convertView.findViewById( R.id.timeline_upper );
			viewHolder.timelineUnder = convertView.findViewById( R.id.timeline_under );
			viewHolder.underline = convertView.findViewById( R.id.alert_underline );

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlarmViewHolder) convertView.getTag();
		}
		final AlarmRow row = this.getRow(pos);
		// The first row gets the top background, the last row the bottom one and the rest the
		// middle one. A lone row takes the top background because position 0 is checked first.
		if ( pos == 0 ) {
			viewHolder.root.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
		}else if (pos == getCount()-1){
			viewHolder.root.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
		}else {
			viewHolder.root.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
		}
		bindViewHolder( viewHolder, row );
		return convertView;
	}

	/**
	 * Only the video icon and the date header are set at once. Every other view is set inside the
	 * device callback, which keeps this holder and row.
	 */
	public void bindViewHolder( final AlarmViewHolder holder, final AlarmRow row ) {

		// Shown for video alarms, or when cloud_playback is 1.
		holder.videoIcon.setVisibility(row.alarm.isVideo() || row.alarm.cloud_playback == 1 ? View.VISIBLE : View.GONE);

		// Alarm date text, only show at the first item in a group.
		if ( row.showDate ) {
			holder.dateText.setVisibility( View.VISIBLE );
			holder.dateText.setText( row.dateLabel );
		} else {
			holder.dateText.setVisibility( View.GONE );
		}

		// Fetched lazily on first bind and then reused.
		if ( null == deviceManager ) {
			deviceManager = DeviceManager.getInstance();
		}

		deviceManager.loadDevice( row.alarm.from_id, new DeviceManager.DeviceCallback() {
			@Override
			public void onDevice( final DeviceItem item ) {
				String name = "";
				if ( null != item ) {
					// Looks for a passive device whose physical_id equals the alarm's passive_id
					// and whose device_type is 29. The last such match wins, and its name replaces
					// getDeviceName in the description.
					for (AccessItem accessItem : item.passive_device) {
						if (accessItem.physical_id.contentEquals(row.alarm.passive_id) && accessItem.device_type == 29) {
							Logger.logWithTag("ccc", "存在的设备是   ---------   " + accessItem.device_name);
							name = accessItem.device_name;
						}
					}
				}
				holder.typeText.setText(row.alarm.getDescribe( item ));
				Logger.log("ppppppppp>" + holder.typeText.getText().toString() + "::" + name);
				// The description reads "time - name", with the time formatted on a 12-hour clock
				// with AM/PM.
				if (TextUtils.isEmpty(name)) {
					holder.descText.setText( String.format( "%s - %s",
						TimeUtil.formatTimeUtcMillis( "hh:mm:ss a", row.alarm.create_time ),
						row.alarm.getDeviceName( item ) ) );
				} else {
					holder.descText.setText( String.format( "%s - %s",
						TimeUtil.formatTimeUtcMillis( "hh:mm:ss a", row.alarm.create_time ),
						name));
				}
				holder.typeText.setText(row.alarm.getDescribe( item ));
				boolean cloudExpire = false;
				// An unknown device hides the cloud icon, and cloudExpire stays false.
				if ( null == item ) {
					holder.cloudIcon.setVisibility( View.GONE );
				} else {
					// When the alarm has a video URL or cloud_playback is not 1, the icon shows
					// only for cloud_playback 2. Otherwise the device's cloudPeriod of 7, 30 or 60
					// picks the icon, and only 7 and 30 set cloudExpire.
					if ( !TextUtils.isEmpty( row.alarm.video_file_url ) || row.alarm.cloud_playback != 1 ) {
						if (row.alarm.cloud_playback == 2 ) {
							cloudExpire = false;
							holder.cloudIcon.setVisibility( View.VISIBLE );
							holder.cloudIcon.setImageResource( R.drawable.cloud_expire);
						} else {
							holder.cloudIcon.setVisibility( View.GONE );
						}
					} else {
						// Example: cloud_playback 1, no video URL and a period of 30 shows the
						// 30-day icon and sets cloudExpire, which later hides the update flag.
						if ( item.cloudPeriod() == 7 ) {
							holder.cloudIcon.setVisibility( View.VISIBLE );
							holder.cloudIcon.setImageResource( R.drawable.alarm_cloud_7_day );
							cloudExpire = true;
						} else if ( item.cloudPeriod() == 30 ) {
							holder.cloudIcon.setVisibility( View.VISIBLE );
							holder.cloudIcon.setImageResource( R.drawable.alarm_cloud_30_day );
							cloudExpire = true;
						} else if ( item.cloudPeriod()==60 ){
							holder.cloudIcon.setVisibility( View.VISIBLE );
							holder.cloudIcon.setImageResource( R.drawable.alarm_cloud_60_day );
							cloudExpire = false;
						} else {
							holder.cloudIcon.setVisibility( View.GONE );
						}
					}
				}

				// The placeholder depends on whether the type is 12 or 13. It is set in both
				// branches, so a recycled view never keeps another alarm's picture while the new
				// image loads.
				if ( row.alarm.imageCount() <= 0 ) {
					if ( row.alarm.type == 12
							|| row.alarm.type == 13 ) {
						holder.thumbnail.setImageResource( R.drawable.default_access_alarm );
					} else {
						holder.thumbnail.setImageResource( R.drawable.default_bg );
					}
				} else {
					holder.thumbnail.setTag( row.alarm );
					if ( row.alarm.type == 12
							|| row.alarm.type == 13) {
						holder.thumbnail.setImageResource( R.drawable.default_access_alarm );
					} else {
						holder.thumbnail.setImageResource( R.drawable.default_bg );
					}
					// Gives the thumbnail 4 dp rounded corners. The image is requested from
					// getUrl(3) at 178 by 100.
					RoundingParams roundingParams = new RoundingParams();
					roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 4));
					GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).build();
					hierarchy.setRoundingParams(roundingParams);
					ImageLoader.setViewImage(ImageUrlHelper.getImageUrl( row.alarm.getUrl(3)) , holder.thumbnail,178,100);
					holder.thumbnail.setHierarchy(hierarchy);
				}
				// Runs last so the flag can use the cloudExpire value worked out above.
				updateFlagView( holder.updateFlag, row.alarm, cloudExpire );
				updateTypeIcon( holder.selectIcon, row.alarm );
			}
		} );
	}

	/**
	 * The flag shows only for a main alarm that is unread, not marked cloudExpire and without
	 * cloud_playback 2. Select mode hides it whatever else holds.
	 */
	private void updateFlagView( TextView view, AlarmItem alarm, boolean cloudExpire ) {
		// The accent color goes on first, so the night-mode color set below takes its place.
		if (BrandConfig.useAccentColor()) {
			view.setTextColor(context.getResources().getColor(R.color.color_accent));
		}
		if ( alarm.is_main == 1 ) {
			if (alarm.if_read == 0 && !cloudExpire && alarm.cloud_playback != 2) {
				view.setVisibility( View.VISIBLE );
				// For types 0, 16 and 26 this method leaves the flag text as it was and may only
				// change the color. Every other type gets the motion flag text.
				if (alarm.type == 0
						|| alarm.type == 16
						|| alarm.type == 26) {
					if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
							== Configuration.UI_MODE_NIGHT_YES) {
						Logger.log("---UI_MODE_NIGHT_YES---");
						view.setTextColor(context.getResources().getColor(R.color.text_color_yellow_green_1));
					}
				}else{
					if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
							== Configuration.UI_MODE_NIGHT_YES) {
						Logger.log("---UI_MODE_NIGHT_YES---");
						view.setTextColor(context.getResources().getColor(R.color.text_color_yellow_green_1));
						view.setText(R.string.txt_update_flag_motion);
					}else{
						view.setText(R.string.txt_update_flag_motion);
					}
				}
			} else {
				view.setVisibility( View.GONE );
			}
		} else {
			view.setVisibility( View.GONE );
		}

		// Set visibility at select mode.
		if ( this.selectMode ) {
			view.setVisibility( View.GONE );
		}
	}

	/**
	 * In select mode the icon's selected state mirrors whether the alarm is in selectedItems.
	 * Otherwise a drawable is picked by alarm.type, and alert_other covers any type not listed.
	 */
	private void updateTypeIcon( ImageView iconView, AlarmItem alarm ) {
		if ( selectMode ) {
			iconView.setImageResource( R.drawable.alarm_select );
			iconView.setSelected( this.selectedItems.contains( alarm ) );
		} else {
			iconView.setVisibility( View.GONE );
			switch ( alarm.type )
			{
				// Motion event.
				case 0:
				case 26:
				case 16:
					iconView.setImageResource( R.drawable.alert_motion );
					break;

				// Door open event.
				case 12:
					iconView.setImageResource( R.drawable.alert_dr_open );
					break;

				// Door close event.
				case 13:
					iconView.setImageResource( R.drawable.alert_dr_close );
					break;

				// Button.
				case 27:
					iconView.setImageResource( R.drawable.alert_remoter );
					break;

				case 19:
					iconView.setImageResource( R.drawable.alert_emergency_button );
					break;

				case 20:
					iconView.setImageResource(R.drawable.alert_mode_home);
					break;

				case 21:
					iconView.setImageResource(R.drawable.alert_mode_away);
					break;

				case 22:
					iconView.setImageResource(R.drawable.alert_mode_sleep);
					break;

				// Doorbell refuse.
				case 10:
					iconView.setImageResource( R.drawable.alert_db_refuse );
					break;

				// Doorbell answer.
				case 7:
					iconView.setImageResource( R.drawable.alert_db_answer );
					break;

				// Smog alarm.
				case 17:
					iconView.setImageResource( R.drawable.alert_smoke );
					break;

				// Gas alarm.
				case 18:
					iconView.setImageResource( R.drawable.alert_gas );
					break;

				// Baby cry.
				case 9:
					iconView.setImageResource( R.drawable.alert_baby_cring );
					break;

				case 25:
					iconView.setImageResource( R.drawable.alert_buzzer_close );
					break;

				case 24:
					iconView.setImageResource( R.drawable.alert_sound_light );
					break;

				case 28:
					setWaterLevelIcon( iconView, alarm.water_level );
					break;

				case 34:
					iconView.setImageResource( R.drawable.alert_face_recognition );
					break;

				case 38:
					iconView.setImageResource( R.drawable.icon_alarm_smartlock_unlock );
					break;
				case 39:
					iconView.setImageResource( R.drawable.icon_alarm_smartlock_lock );
					break;

				default:
					iconView.setImageResource( R.drawable.alert_other );
					break;
			}
		}
	}

	/**
	 * Maps -1 and 0 to 5 to their drawables. Any other level leaves the icon's current image as it
	 * is.
	 */
	private void setWaterLevelIcon( ImageView iconView, int waterLevel ) {
		switch ( waterLevel ) {
			case -1:
				iconView.setImageResource( R.drawable.alert_water_overflow );
				break;

			case 5:
				iconView.setImageResource( R.drawable.alert_water_level_5 );
				break;

			case 4:
				iconView.setImageResource( R.drawable.alert_water_level_4 );
				break;

			case 3:
				iconView.setImageResource( R.drawable.alert_water_level_3 );
				break;

			case 2:
				iconView.setImageResource( R.drawable.alert_water_level_2 );
				break;

			case 1:
				iconView.setImageResource( R.drawable.alert_water_level_1 );
				break;

			case 0:
				iconView.setImageResource( R.drawable.alert_water_level_0 );
				break;
		}
	}

	/**
	 * @param alarmItems The new list item
	 */
	public void replaceItems( List<AlarmItem> alarmItems ) {
		// Clearing first makes getLastDateLabel return null, so every incoming alarm is treated as
		// new. Unlike removeByIds, this does not notify the list.
		this.rows.clear();
		if ( this.selectMode ) {
			this.selectedItems.clear();
		}
		this.appendItems( alarmItems );
	}

	public void removeByIds( List<String> itemIds ) {
		if ( !TextUtil.isListEmpty( this.rows ) && !TextUtil.isListEmpty( itemIds ) ) {
			for ( String id : itemIds ) {
				// Each id is found by a linear search, and ids not found are ignored.
				int i = this.indexOfId( id );
				if ( i >= 0 ) {
					AlarmRow row = this.rows.get( i );
					if ( this.selectMode ) {
						this.selectedItems.remove( row.alarm );
					}

					// If the removed row carried the date header, the next row takes it so the
					// group keeps a visible date.
					if ( row.showDate && i + 1 < this.rows.size() ) {
						this.rows.get( i + 1 ).showDate = true;
					}

					this.rows.remove( i );
				}
			}
			// Notifies only once, after all the removals.
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Returns null, not an empty list, when there are no rows. Otherwise it builds a new list on
	 * each call.
	 */
	public List<AlarmItem> getAlarmItems() {
		List<AlarmItem> alarms = null;
		if ( !TextUtil.isListEmpty( this.rows ) ) {
			alarms = new ArrayList<AlarmItem>();
			for ( AlarmRow row : this.rows ) {
				alarms.add( row.alarm );
			}
		}
		return alarms;
	}

	public AlarmItem getAlarmItem( int pos ) {
		AlarmItem alarm = null;
		// Out-of-range positions return null instead of throwing.
		if ( !TextUtil.isListEmpty( this.rows ) && pos >= 0 && pos < this.rows.size() ) {
			alarm = this.rows.get( pos ).alarm;
		}
		return alarm;
	}

	public Set<AlarmItem> getSelectedItems() {
		// Returns the adapter's own set, so changes made by the caller change the selection.
		return this.selectMode ? this.selectedItems : null;
	}

	public void toggleSelectAll() {
		if ( this.selectMode ) {
			// If every row is selected, this clears the selection; otherwise it selects every row.
			// With no rows both sizes are 0, so the clear branch runs.
			if ( this.selectedItems.size() == this.getCount() ) {
				this.selectedItems.clear();
				this.notifyDataSetChanged();
			} else if ( !TextUtil.isListEmpty( this.rows ) ) {
				this.selectedItems.clear();
				for ( AlarmRow row : this.rows ) {
					this.selectedItems.add( row.alarm );
				}
				this.notifyDataSetChanged();
			}
		}
	}

	public void toggleSelection( View itemView, final int position )
	{
		if (this.selectMode) {

			try{
				AlarmRow row = this.getRow(position);
				// The icon's current selected state decides whether to add or remove, and the view
				// is updated directly without notifying the list. A bad position or a tag that is
				// not a holder is caught and printed.
				AlarmViewHolder holder = (AlarmViewHolder)itemView.getTag();

				if (holder.selectIcon.isSelected()) {
					/* Unselected  */
					this.selectedItems.remove(row.alarm);
					holder.selectIcon.setSelected(false);
				}else{
					/* Selected current */
					this.selectedItems.add(row.alarm);
					holder.selectIcon.setSelected(true);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first row whose alarm id matches. It returns -1 for an empty or null id, or when
	 * nothing matches.
	 */
	public int indexOfId( String id ) {
		if ( !TextUtils.isEmpty( id ) ) {
			final int count = this.rows.size();
			for ( int i  = 0; i < count; i++ ) {
				AlarmRow row = this.rows.get( i );
				if ( id.equals( row.alarm.id ) ) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Null when there are no rows, which makes the next appended row start a new group.
	 */
	private String getLastDateLabel() {
		String dateLabel = null;
		if ( !TextUtil.isListEmpty( this.rows ) ) {
			int pos = this.rows.size() - 1;
			AlarmRow row = this.rows.get( pos );
			dateLabel = row.dateLabel;
		}
		return dateLabel;
	}

	/* Alarm row item.*/
	private class AlarmRow {
		/**
		 * One displayed alarm plus its date label and flags. lastInGroup is set only when a later
		 * group opens, so the final row never has it.
		 */
		public AlarmItem alarm = null;
		public String dateLabel = null;
		public boolean showDate = false;
		public boolean firstInGroup = false;
		public boolean lastInGroup = false;
		public AlarmRow( final AlarmItem alarm ) {
			this.alarm = alarm;
			// The label uses a month abbreviation, day and year, so alarms from the same calendar
			// day share a group.
			this.dateLabel = TimeUtil.formatTimeUtcMillis( "MMM dd, yyyy", this.alarm.create_time );
		}
	}

	/**
	 * Holds the child views of one inflated row, which getView finds once. toggleSelection reaches
	 * the select icon through the clicked view's tag.
	 */
	private class AlarmViewHolder {
		public RelativeLayout root = null;
		public ImageView videoIcon = null;
		public ImageView selectIcon = null;
		public ImageView cloudIcon = null;
		public SimpleDraweeView thumbnail = null;

		public View timelineUpper = null;
		public View timelineUnder = null;
		public View underline = null;

		public TextView typeText = null;
		public TextView descText = null;
		public TextView dateText = null;
		public TextView updateFlag = null;
	}
}
