/*
 * Shows one image full screen with pinch and double-tap zoom. The image id travels in the fragment
 * arguments under "imageId" and is read in onCreate. ImageUrlHelper turns it into an address when
 * the Fresco controller is built in onStart. A click on the image finishes the host activity.
 */
package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ImageUrlHelper;

/**
 * 多点触控的图片浏览
 */
public class ImageViewerFragment extends SwipeBackFragment {

    private ZoomableDraweeView zoomView;
    private ProgressBar loadingBar;
    private String imageId;

    public static ImageViewerFragment newInstance(String identity) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imageId", identity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the id stays null and is passed as is to ImageUrlHelper.
        imageId = getArguments() != null ? getArguments().getString("imageId") : null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_image_content, container, false);
        zoomView = (ZoomableDraweeView) view.findViewById(R.id.iv_content);
        loadingBar = (ProgressBar) view.findViewById(R.id.pbar_loading);
        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // The loading bar is hidden at once, and nothing here shows it while the image loads.
        loadingBar.setVisibility(View.GONE);
        // Lets parent views intercept touch events even while the image is zoomed in.
        zoomView.setAllowTouchInterceptionWhileZoomed(true);
        zoomView.setIsLongpressEnabled(false);
        zoomView.setTapListener(new DoubleTapGestureListener(zoomView));

        // A new controller is built on every onStart, so each return to this screen issues the
        // image request again.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageUrlHelper.getImageUrl(imageId)).build();
        zoomView.setController(controller);
    }

}
