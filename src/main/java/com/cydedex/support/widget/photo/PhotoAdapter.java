/*
 * Binds each loaded media item to a grid cell: a thumbnail, a duration label for videos, and a
 * selection mark driven by the activity's position map.
 */
package com.cydedex.support.widget.photo;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;

import java.util.HashMap;
import java.util.List;

public class PhotoAdapter extends BaseRecyclerView {
    private View.OnClickListener onItemClick;
    private HashMap<Integer,Boolean> selectMap= new HashMap<> ();
    private int screenWidth;


    public PhotoAdapter(Context context, List list, int layoutId) {
        super(context, list, layoutId);
        // Holds one third of the screen width, matching the three-column grid, and is used as both
        // sides of the thumbnail decode size.
        screenWidth= DisplayUtils.getScreenWidth (context)/3;
    }

    @Override
    public void bindData(RecyclerViewHolder holder, Object item,int position) {
        LocalMedia localMedia= (LocalMedia) item;
        SimpleDraweeView draweeView= (SimpleDraweeView) holder.getView (R.id.ph_ad_img);
        ImageLoader.loadFile (draweeView,localMedia.getPath (),screenWidth,screenWidth);
        TextView textView= (TextView) holder.getView (R.id.ph_ad_tv);
        // Only image and video types set the label; for any other type it keeps the visibility
        // left by the recycled cell's previous item.
        if(localMedia.getPictureType ().startsWith (PhotoModel.TYPE_IMAGE)){
            textView.setVisibility (View.GONE);
        }
        if(localMedia.getPictureType ().startsWith (PhotoModel.TYPE_VIDEO)){
            textView.setVisibility (View.VISIBLE);
            textView.setText (TimeUtil.formatElapsed (localMedia.getDuration ()));
        }

        // The mark is shown when the position has any entry in the map.
        holder.getView (R.id.img_select).setSelected (selectMap.get (position)!=null);
    }

    @Override
    public void bindAction(RecyclerViewHolder holder, Object item, int position) {
        holder.setOnClickListener (R.id.ph_ad_img, item,onItemClick, position);
    }

    public void setOnItemClick(View.OnClickListener onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setHashMap(HashMap<Integer,Boolean> isSelectMap){
        // Stores the caller's map itself rather than a copy, so the activity's edits show up on
        // the next bind.
        this.selectMap=isSelectMap;
    }

}
