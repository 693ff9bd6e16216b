/*
 * Wraps one inflated row with chained setters that look up a child by id, change it and return the
 * holder. The adapter's Context resolves color resources, and setOnClickListener stores an item
 * and position on a view as tags so one shared listener can read them back.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.support.util.ImageUrlHelper;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

	private Context mContext;
	private int DATA=0;
	private int POSITION=1;

	public RecyclerViewHolder(Context context, View itemView) {
		super(itemView);
		mContext = context;
	}

	/**
	 * The cast is unchecked: a view of another type throws ClassCastException where the caller
	 * assigns it, and an id not in the row gives null, making the setters throw
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		return (T) itemView.findViewById(viewId);
	}

	public RecyclerViewHolder setImageRes(int viewId,int drawable) {
		ImageView view = getView(viewId);  
        view.setImageResource(drawable);  
        return this;  
	}

	/**
	 * The url goes through ImageUrlHelper.buildImageUrl before ImageLoader; the view must be a
	 * SimpleDraweeView.
	 */
	public RecyclerViewHolder setImageUrl(int viewId, String url, int defaultImage,int  errorImage) {
		SimpleDraweeView view = getView(viewId);
		ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(url), view, defaultImage,errorImage);
		return this;
	}

	public RecyclerViewHolder setImageUrl(int viewId, String url) {
		SimpleDraweeView view = getView(viewId);
		ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(url), view);
		return this;
	}

	public RecyclerViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);  
        view.setText(text);  
        return this;  
	}

	/**
	 * color is a color resource id, resolved through the Context, not a color value.
	 */
	public RecyclerViewHolder setTextColor(int viewId, int color) {
		TextView view = getView(viewId);  
        view.setTextColor(mContext.getResources().getColor(color));  
        return this;
	}

	/**
	 * The float overload of setTextSize takes scaled pixels.
	 */
	public RecyclerViewHolder setTextSize(int viewId, float size) {
		TextView view = getView(viewId);
		view.setTextSize(size);
		return this;
	}

	public RecyclerViewHolder setChecked(int viewId, boolean isChecked) {
		RadioButton view = getView(viewId);  
        view.setChecked(isChecked);  
        return this;
	}

	public RecyclerViewHolder setTextColorRes(int viewId, int textColorRes) {
		TextView view = getView(viewId);  
        view.setTextColor(mContext.getResources().getColor(textColorRes));  
        return this; 
	}

	/**
	 * false gives GONE, so the view takes no space; setVisiblePlaceHolder uses INVISIBLE and keeps
	 * it.
	 */
	public RecyclerViewHolder setVisible(int viewId, boolean visable) {  
        View view = getView(viewId);  
        view.setVisibility(visable ? View.VISIBLE : View.GONE);  
        return this;  
    }
	public RecyclerViewHolder setVisiblePlaceHolder(int viewId, boolean visable) {
		View view = getView(viewId);
		view.setVisibility(visable ? View.VISIBLE : View.INVISIBLE);
		return this;
	}

	/**
	 * Tags are keyed by resource ids, as setTag(int, Object) requires; position is the value
	 * passed in and stays until the row is bound again.
	 */
	public RecyclerViewHolder setOnClickListener(int viewId,Object object,View.OnClickListener listener, int position) {
        View view = getView(viewId);  
        view.setTag(R.string.recyclerview_data, object);
		view.setTag(R.string.recyclerview_position,position);
        view.setOnClickListener(listener);  
        return this;
    }
	
}
