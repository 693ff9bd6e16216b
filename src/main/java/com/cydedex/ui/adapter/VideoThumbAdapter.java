package com.cydedex.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.media.thumbnail.VideoEditInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnail strip of the video editor: one tile per second of video, itemWidth px wide. The
 * labels are set at once; the frames arrive one by one from the thumbnail thread, in order.
 */
public class VideoThumbAdapter extends RecyclerView.Adapter<VideoThumbAdapter.ThumbHolder> {
    private final LayoutInflater inflater;
    private final int itemWidth;
    private final List<String> names = new ArrayList<>();
    private final List<VideoEditInfo> frames = new ArrayList<>();

    public VideoThumbAdapter(Context context, int itemWidth) {
        this.inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;
    }

    public void addNames(List<String> list) {
        names.addAll(list);
        notifyDataSetChanged();
    }

    public void addMediaItem(VideoEditInfo info) {
        frames.add(info);
        notifyItemChanged(frames.size() - 1);
    }

    /**
     * Drops the frames of the seconds from start (inclusive) to end (exclusive), and as many labels
     * from the end, so the labels still count the seconds of the shorter video.
     */
    public void removeRange(int start, int end) {
        int from = Math.max(0, start);
        int to = Math.min(end, frames.size());
        if (from < to) {
            frames.subList(from, to).clear();
        }
        int count = Math.min(Math.max(0, end - from), names.size());
        if (count > 0) {
            names.subList(names.size() - count, names.size()).clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_video_thumb, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        view.setLayoutParams(params);
        return new ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        holder.tvTime.setText(names.get(position));
        VideoEditInfo info = position < frames.size() ? frames.get(position) : null;
        if (info != null && !TextUtils.isEmpty(info.path)) {
            holder.ivThumb.setImageBitmap(BitmapFactory.decodeFile(info.path));
        } else {
            holder.ivThumb.setImageDrawable(null);
        }
    }

    static class ThumbHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvTime;

        ThumbHolder(View itemView) {
            super(itemView);
            ivThumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
