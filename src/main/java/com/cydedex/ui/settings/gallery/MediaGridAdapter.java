/*
 * Grid adapter for media items, grouped under per-day sticky headers, with optional
 * multi-selection. setItems sorts the list, numbers each distinct day as a section that
 * getHeaderId exposes, and clears the selection. bindItem draws the thumbnail, a video duration or
 * alert label, and in multi-select mode a select marker taken from selectedItems. The selection
 * changes through toggleSelection, toggleSelectAll and the remove methods. Callers must call
 * notifyDataSetChanged after toggleSelectAll and removeItems, since those two do not.
 */
package com.cydedex.ui.settings.gallery;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.adapter.StickyHeaderAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MediaGridAdapter extends StickyHeaderAdapter<MediaItem> {

    /**
     * Fixed at construction; when false, selectedItems stays null and every selection step is
     * skipped.
     */
    protected final boolean multiSelect;
    /**
     * Static, so it is shared by all adapter instances; setItems resets it to 1 before numbering.
     */
    private static int sectionCounter = 1;
    /**
     * Maps each getYmdTime day string to its section number, and is rebuilt on every setItems.
     */
    private Map<String, Integer> mapVideos = new HashMap<String, Integer>();
    protected List<MediaItem> selectedItems = null;

    public MediaGridAdapter(Context context, boolean multiSelect) {
        super(context, null, R.layout.item_gallary_grid_header, R.layout.item_gallery_grid);
        this.multiSelect = multiSelect;
        if (this.multiSelect) {
            selectedItems = new ArrayList<>();
        }
    }

    public void toggleSelection(AdapterView<?> parent, View view, int position, long id) {
        if (multiSelect) {

            // Any exception here, such as a failed view lookup or cast, is printed and ignored.
            try {
                MediaItem ml = getItem(position);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_item_select);
                // The marker's selected state on the tapped view, not the list, decides between
                // add and remove; bindItem keeps the two in step.
                if (imageView.isSelected()) {
                    selectedItems.remove(ml);
                    imageView.setSelected(false);
                } else {
                    selectedItems.add(ml);
                    imageView.setSelected(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void toggleSelectAll() {
        if (multiSelect) {
            // With 5 items and 2 selected, all 5 become selected; with all 5 selected, the
            // selection is emptied.
            if (selectedItems.size() == getCount()) {
                selectedItems.clear();
            } else {
                // A null or empty item list leaves a partial selection as it is.
                if (!TextUtil.isListEmpty(items)) {
                    selectedItems.clear();
                    for (MediaItem cloudItems : items) {
                        selectedItems.add(cloudItems);
                    }
                }
            }
        }
    }

    public List<MediaItem> getSelectedItems() {
        // Returns the live list, not a copy, or null in single-select mode.
        return multiSelect ? selectedItems : null;
    }

    public void removeItem(MediaItem toRemove) {
        items.remove(toRemove);
        if (multiSelect) {
            selectedItems.remove(toRemove);
        }
        notifyDataSetChanged();
    }

    public void removeItems(List<MediaItem> removeItems) {
        // Nothing is removed when either list is null or empty.
        if (TextUtil.isListEmpty(removeItems) || TextUtil.isListEmpty(items)) {
            return;
        }

        for (MediaItem removeItem : removeItems) {
            items.remove(removeItem);
            if (multiSelect) {
                selectedItems.remove(removeItem);
            }
        }
    }

    @Override
    public void setItems(List<MediaItem> data) {
        // Sorts the caller's list in place before numbering, so sections follow the sorted order.
        Collections.sort(data, new TimeComparator());
        sectionCounter = 1;
        mapVideos.clear();
        // Days get numbers in order of first appearance: days A, A, B, A give sections 1, 1, 2, 1.
        for (ListIterator<MediaItem> iterator = data.listIterator(); iterator.hasNext(); ) {
            final MediaItem mediaItem = iterator.next();
            final String date = mediaItem.getYmdTime();
            if (!mapVideos.containsKey(date)) {
                mediaItem.setSection(sectionCounter);
                mapVideos.put(date, sectionCounter);
                sectionCounter++;
            } else {
                final int sectionNr = mapVideos.get(date);
                mediaItem.setSection(sectionNr);
            }
        }
        super.setItems(data);
        if (multiSelect) {
            // Clears picks made against the previous list.
            selectedItems.clear();
        }
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the section number, so all items from one day share the same id.
        return items.get(position).getSection();
    }

    @Override
    public void bindItem(final ViewHelper holder, MediaItem item, boolean fillViewHolder) {
        holder.setVisibility(R.id.iv_item_select, multiSelect ? View.VISIBLE : View.GONE);
        final MediaItem boundItem = item;
        final View timeView = holder.findView(R.id.tv_video_time);
        // The tag records which item this recycled view currently shows, so the duration callback
        // can check it later.
        timeView.setTag(R.id.tv_video_time, boundItem);

        if (item.isVideo()) {
            holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
            holder.setVisibility(R.id.tv_video_time, View.VISIBLE);
            if (fillViewHolder) {
                // Cleared first, so a reused view does not keep another item's duration until the
                // callback writes a new one.
                holder.setText(R.id.tv_video_time, "");

                Logger.trace();
                LocalPlayer.getVideoInfo(item.mVideo, new LocalPlayer.VideoInfoCallback() {
                    @Override
                    public void onVideoInfo(boolean success, TimeOfDay begin, TimeOfDay end) {
                        // Writes only if the view still shows the same item; otherwise the result
                        // belongs to an item scrolled away.
                        if (success && timeView.getTag(R.id.tv_video_time) == boundItem) {
                            int secs = end.getSeconds() - begin.getSeconds();
                            String time;
                            // A zero or negative span shows 00:01; 125 seconds gives 02:05.
                            if (secs <= 0) {
                                time = String.format("%02d:%02d", 0, 1);
                            } else if (secs < 3600) {
                                time = String.format("%02d:%02d", secs / 60, secs % 60);
                            } else {
                                // Here mins holds the seconds left within the hour: 3725 seconds
                                // leaves 125, giving 01:02:05.
                                int mins = secs % 3600;
                                time = String.format("%02d:%02d:%02d", secs / 3600, mins / 60, mins % 60);
                            }

                            holder.setText(R.id.tv_video_time, time);
                        }
                    }
                });
            }
        } else if (item.isAlert()) {
            holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
            holder.setVisibility(R.id.tv_video_time, View.VISIBLE);
            holder.setText(R.id.tv_video_time, "test_alert");
        } else {
            holder.setVisibility(R.id.iv_video_icon, View.GONE);
            holder.setVisibility(R.id.tv_video_time, View.GONE);
        }

        SimpleDraweeView imageView = (SimpleDraweeView) holder.findView(R.id.iv_item_image);
        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.mPicture), imageView);

        if (multiSelect) {
            final ImageView imageViewSe = (ImageView) holder.findView(R.id.iv_item_select);
            // Views are reused, so the marker is always reset from the selection list rather than
            // left as it was.
            imageViewSe.setSelected(selectedItems.contains(item));
        }
    }

    @Override
    public void bindHeader(ViewHelper holder, MediaItem item) {
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        final Calendar finds = Calendar.getInstance();
        finds.setTimeInMillis(item.mTime);
        int year = now.get(Calendar.YEAR);
        int find_year = finds.get(Calendar.YEAR);
        int day = now.get(Calendar.DAY_OF_YEAR);
        int find_day = finds.get(Calendar.DAY_OF_YEAR);
        // Same year and same day of year as now means today.
        if (year == find_year && day == find_day) {
            holder.setTextResource(R.id.tv_header, R.string.today);
        } else if (year == find_year && day == ++find_day) {
            holder.setTextResource(R.id.tv_header, R.string.yesterday);
        } else {
            holder.setText(R.id.tv_header, item.getYmdTime());
        }
    }

    // Newest first, by the string form of the timestamp
    public class TimeComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareByTime((MediaItem) object1, (MediaItem) object2);
        }

        public int compareByTime(MediaItem l1, MediaItem l2) {
            // The arguments are reversed, so the larger string sorts first: "1700" comes before
            // "1600".
            return String.valueOf(l2.mTime).compareTo(String.valueOf(l1.mTime));
        }
    }
}
