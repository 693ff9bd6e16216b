/*
 * Adapts a watering-history response to an expandable list. Groups are the response's sessions,
 * and the children of a group are that session's water records. Each child looks up its zone in
 * the same response's hole list. setData only swaps the response, so the caller refreshes the list
 * afterwards. Ids are plain positions and not stable, and children cannot be selected.
 */
package com.cydedex.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.WaterRecordResponse;
import com.cydedex.data.WaterRecordResponse.WaterHole;
import com.cydedex.data.WaterRecordResponse.WaterSession;
import com.cydedex.data.WaterRecordResponse.WaterSession.WaterEvent;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimeUtil;

import java.util.List;

/**
 * Watering history: one group per watering session (schedule name and start time), one child per
 * zone watered in it (zone picture, name and watering time). Zone names and pictures come from the
 * response's hole_list, matched by hole_id. Times are in seconds.
 */
public class IrrigationScheduleAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    /**
     * May be null, in which case getGroupCount reports no groups.
     */
    private WaterRecordResponse response;

    public IrrigationScheduleAdapter(Activity activity, WaterRecordResponse response) {
        this.activity = activity;
        this.response = response;
    }

    /**
     * Does not notify the list; call notifyDataSetChanged after it.
     */
    public void setData(WaterRecordResponse response) {
        this.response = response;
    }

    private List<WaterSession> sessions() {
        return response == null ? null : response.getData();
    }

    @Override
    public int getGroupCount() {
        List<WaterSession> list = sessions();
        return list == null ? 0 : list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A session with a null record list counts as having no children, which also hides its
        // arrow in getGroupView.
        List<WaterEvent> events = getGroup(groupPosition).getWater_record();
        return events == null ? 0 : events.size();
    }

    @Override
    public WaterSession getGroup(int groupPosition) {
        // Indexes the list directly. The list only asks for positions below getGroupCount.
        return sessions().get(groupPosition);
    }

    @Override
    public WaterEvent getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getWater_record().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The cancel button is hidden only when the row is inflated. Every recycled row was
        // created on this path, so it is already hidden.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_irrigation_group, parent, false);
            // History entries cannot be deleted one by one.
            convertView.findViewById(R.id.mBt_calcel).setVisibility(View.GONE);
        }
        WaterSession session = getGroup(groupPosition);
        TextView headerView = (TextView) convertView.findViewById(R.id.header);
        TextView subView = (TextView) convertView.findViewById(R.id.sub);

        headerView.setText(session.getSchedule_name());
        Long start = session.getStart_time();
        // Start times are seconds and the formatter takes milliseconds. The multiply is done in
        // long, so 1600000000 becomes 1600000000000. A missing start shows as empty text.
        subView.setText(start == null ? "" : TimeUtil.formatTimeLocal("dd/MM hh:mm a", start * 1000L));
        // The arrow only shows for a session that has records, open or closed to match the group.
        // It is cleared otherwise, because a recycled row may still carry one.
        if (getChildrenCount(groupPosition) != 0) {
            subView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    isExpanded ? R.drawable.ic_irr_schedule_open : R.drawable.ic_irr_schedule_off, 0);
        } else {
            subView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        convertView.findViewById(R.id.root).setBackgroundResource(
                isExpanded ? R.drawable.bg_shape_irriagtion_schedule_group_open
                        : R.drawable.bg_shape_irriagtion_schedule_group_close);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_irrigation_child, parent, false);
        }
        WaterEvent event = getChild(groupPosition, childPosition);
        TextView nameView = (TextView) convertView.findViewById(R.id.child);
        TextView timeView = (TextView) convertView.findViewById(R.id.mTime);
        SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.mIv);

        // The zone's own name is used when set. Otherwise a default name is built from the hole
        // id.
        WaterHole hole = findHole(event.getHole_id());
        if (hole != null && !TextUtils.isEmpty(hole.getName())) {
            nameView.setText(hole.getName());
        } else {
            nameView.setText(ResourceHelper.getStringFormat(R.string.txt_zone_default_name, event.getHole_id()));
        }
        // Without a zone picture the gray irrigation icon is shown instead, overwriting any image
        // left from a recycled row.
        if (hole != null && !TextUtils.isEmpty(hole.getImage_url())) {
            ImageLoader.setViewImage(hole.getImage_url(), imageView);
        } else {
            imageView.setActualImageResource(R.drawable.icon_irrigation_gray);
        }
        // water_time is seconds. Null is shown as 0, and the long is narrowed to int before
        // formatting.
        Long seconds = event.getWater_time();
        timeView.setText(TimeUtil.formatMinutesHm(seconds == null ? 0 : seconds.intValue()));

        // The last child of a group gets a different background from the children above it.
        convertView.findViewById(R.id.root).setBackgroundResource(isLastChild
                ? R.drawable.bg_shape_irriagtion_schedule_child_open
                : R.drawable.bg_shape_irriagtion_schedule_child_close);
        return convertView;
    }

    /**
     * Linear scan of hole_list, returning the first entry with this id. Returns null when there is
     * no response, no list or no match, and callers fall back to defaults.
     */
    private WaterHole findHole(int holeId) {
        List<WaterHole> holes = response == null ? null : response.getHole_list();
        if (holes != null) {
            for (WaterHole hole : holes) {
                if (hole.getHole_id() == holeId) {
                    return hole;
                }
            }
        }
        return null;
    }
}
