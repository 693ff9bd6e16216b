/*
 * Displays one media item's picture in a zoomable Fresco view as a pager page. The item comes from
 * the "device_item" argument set by newInstance. onCreate passes it to setMediaItem, and initViews
 * finds the image view. loadPicture draws only when both item and view are present, so the first
 * real load happens in whichever of those two calls comes last.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ImageUrlHelper;

@SuppressLint("ValidFragment")
public class PictureFragment extends SwipeBackFragment {
	public static PictureFragment newInstance(MediaItem bean) {
		PictureFragment frg = new PictureFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", bean);
		frg.setArguments(args);
		return frg;
	}
	
	protected MediaItem 	mediaItem;
	protected ZoomableDraweeView 	imageView = null;
	protected ViewGroup 	rootView7 = null;
	
	public void setMediaItem(MediaItem media) {
		// Reloads only when the reference changes; passing the current item again does nothing.
		if(media != mediaItem) {
			mediaItem = media;
			loadPicture();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view may not exist yet; loadPicture then does nothing, and initViews loads the
		// picture later.
		setMediaItem((MediaItem)getSerializableArg("device_item"));
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		// Kept so initViews can look up the image view; createContentView must run before
		// initViews.
		rootView7 = (ViewGroup)inflater.inflate(R.layout.fragment_browse_picture, container, false);
		return rootView7;
	}
	
	@Override
	protected void initViews() {
		imageView = (ZoomableDraweeView)rootView7.findViewById(R.id.imageview_picture);
		loadPicture();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}
	
	private void loadPicture() {
		if(imageView != null) {
			// Clears the previous image first, so a null item leaves the view blank.
			imageView.setImageBitmap(null);
			if(mediaItem != null) {
				// Lets a parent such as the pager take over touches while zoomed, and hands double
				// taps to DoubleTapGestureListener.
				imageView.setAllowTouchInterceptionWhileZoomed(true);
				imageView.setIsLongpressEnabled(false);
				imageView.setTapListener(new DoubleTapGestureListener(imageView));
				
				AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
								              .setUri(ImageUrlHelper.getImageUrl(mediaItem.mPicture))
								              .build();
				imageView.setController(ctrl);
			}
		}
	}
}
