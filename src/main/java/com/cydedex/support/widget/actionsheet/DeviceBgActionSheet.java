/*
 * Shows a bottom sheet over the current activity that lets the user choose a background source for
 * a device: device, default, gallery or camera. A Builder collects the options and calls show,
 * which adds the fragment in a back-stack transaction. onCreateView builds a dim layer and the
 * panel and adds them to the window's action_bar_root view instead of returning them.
 * onDestroyView animates both out, removes them after a delay and notifies the listener. Item taps
 * go to the listener as ACTION_INDEX constants, while cancel and, if enabled, outside taps call
 * dismiss, which pops the back stack.
 */
package com.cydedex.support.widget.actionsheet;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;

public class DeviceBgActionSheet extends Fragment implements View.OnClickListener
{
	/**
	 * Indices passed to onItemClick, one per selectable row. They are the only way the listener
	 * tells the rows apart.
	 */
	public static final int ACTION_INDEX_DEVICE = 0;
	public static final int ACTION_INDEX_DEFAULT = 1;
	public static final int ACTION_INDEX_GALLERY = 2;
	public static final int ACTION_INDEX_CAMERA = 3;
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	
	/**
	 * Durations in milliseconds. ALPHA_DURATION is also the delay before the views are removed in
	 * onDestroyView, and because it is the longer of the two (300 against 200), both out
	 * animations finish first.
	 */
	private static final int ALPHA_DURATION = 300;
	private static final int TRANSLATE_DURATION = 200;
	
	/**
	 * Fixed id given to the generated dim view so that onClick can recognise it in the same switch
	 * as the layout's resource ids.
	 */
	private static final int BG_VIEW_ID = 10;
	
	/**
	 * True while the sheet is not shown, so the first show goes through. show and dismiss flip it,
	 * so repeated calls add or remove the fragment only once.
	 */
	private boolean mDismissed = true;
	/**
	 * Passed to onDismiss. Nothing in this class assigns it again, so the listener always receives
	 * true.
	 */
	private boolean isCancel = true;
	
	/**
	 * Host that mRootView is added to. It is kept so that the delayed removal in onDestroyView can
	 * detach mRootView from it.
	 */
	private ViewGroup mActionBarRoot;
	private View mRootView;
	private View mBg;
	private View mPanel;
	private ModeBgActionSheetListener mListener;
    
	private View itemContainer;
    private View itemDevice;
    private View itemDefault;
    private View itemGallery;
    private View itemCamera;
    private View itemCancel;
    private DeviceItem mDeviceItem;
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Closes the soft keyboard for the focused view. If nothing has focus, the keyboard is
        // left as it is.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive())
        {
            View curFocused = getActivity().getCurrentFocus();
            if (null != curFocused)
            {
                imm.hideSoftInputFromWindow(curFocused.getWindowToken(), 0);
            }
        }
        // The sheet is added into the decor view's action_bar_root rather than returned as the
        // fragment's view, so it draws over that whole area and has to be removed by hand in
        // onDestroyView.
        mRootView = createView();
        mActionBarRoot = (ViewGroup)getActivity().getWindow().getDecorView()
                .findViewById(R.id.action_bar_root);
        mActionBarRoot.addView(mRootView);
        mBg.startAnimation(createAlphaInAnimation());
        mPanel.startAnimation(createTranslationInAnimation());
        // The base Fragment returns null here, so the fragment has no view of its own in any
        // container.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onDestroyView()
    {
        // setFillAfter on both out animations holds the panel below and the dim layer invisible
        // until the removal at ALPHA_DURATION detaches mRootView.
        mPanel.startAnimation(createTranslationOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());
        mRootView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mActionBarRoot.removeView(mRootView);
            }
        }, ALPHA_DURATION);
        
        // Runs whenever the view is destroyed, including a back-stack pop from the back key, not
        // only through dismiss.
        if (mListener != null)
        {
        	mListener.onDismiss(this, isCancel);
        }
        super.onDestroyView();
    }

	public void setActionSheetListener(ModeBgActionSheetListener listener)
	{
		mListener = listener;
	}
	
	public void setDeviceItem(DeviceItem item)
	{
		mDeviceItem = item;
	}
	
    /**
     * Adds the fragment without a container and records a back-stack entry under tag, so the back
     * key pops it. The call is ignored while the sheet is already shown.
     */
    public void show(FragmentManager manager, String tag)
    {
        if (mDismissed)
        {
            mDismissed = false;
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    /**
     * Pops the entry added by show, then also removes the fragment in a separate transaction. The
     * mDismissed guard stops a second call, such as a double tap on cancel, from popping another
     * entry.
     */
    public void dismiss()
    {
        if (!mDismissed)
        {
            mDismissed = true;
            getFragmentManager().popBackStack();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    private View createView()
    {
        // The dim layer is added before the panel, so the panel draws over it and gets taps in its
        // own area first.
        FrameLayout container = new FrameLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        mBg = new View(getActivity());
        mBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mBg.setBackgroundColor(getResources().getColor(R.color.alpha_70_black));
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);
        
        // Inflated without a parent, so the layout root's layout_ attributes are dropped and
        // FrameLayout's default parameters, which fill the frame, apply instead.
        mPanel = LayoutInflater.from(getActivity()).inflate(R.layout.action_sheet_mode_bg, null);
        container.addView(mBg);
        container.addView(mPanel);
        
        initSelector();
        
        return container;
    }

    private void initSelector()
    {
    	// itemContainer gets a listener but has no case in onClick. Being clickable, it consumes
    	// taps on it, so they do not fall through to the dim layer behind.
    	itemContainer = mPanel.findViewById(R.id.item_container);
    	itemDevice = mPanel.findViewById(R.id.item_image_device);
    	itemDefault = mPanel.findViewById(R.id.item_image_default);
    	itemGallery = mPanel.findViewById(R.id.item_image_gallery);
    	itemCamera = mPanel.findViewById(R.id.item_image_camera);
    	itemCancel = mPanel.findViewById(R.id.item_cancel);

    	itemContainer.setOnClickListener(this);
    	itemDevice.setOnClickListener(this);
    	itemDefault.setOnClickListener(this);
    	itemGallery.setOnClickListener(this);
    	itemCamera.setOnClickListener(this);
    	itemCancel.setOnClickListener(this);

        // The device option is hidden only for a non-group item that fails isExtendValid(1, false).
        // With no item set, it stays visible. setDeviceItem must run before the view is created,
        // because this check runs only once.
        if (mDeviceItem != null && !mDeviceItem.isGroup() && !mDeviceItem.isExtendValid(1, false))

        {
        	itemDevice.setVisibility(View.GONE);
        }
    }
    
    public static Builder createBuilder(Context context, FragmentManager fragmentManager)
    {
        return new Builder(context, fragmentManager);
    }

    /**
     * Reads the flag stored by Builder.prepareArguments. It is false unless
     * setCancelableOnTouchOutside(true) was called, and it needs the arguments bundle that
     * Builder.show always supplies.
     */
    private boolean getCancelableOnTouchOutside()
    {
        return getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE);
    }

    @Override
    public void onClick(View v)
    {
        // Example: with the flag false, a tap on the dim layer matches BG_VIEW_ID, the check fails
        // and the sheet stays. Item taps only notify mListener and leave the sheet open.
        switch (v.getId())
        {
            case BG_VIEW_ID:
                if (getCancelableOnTouchOutside())
                {
                    dismiss();
                }
                break;
            case R.id.item_cancel:
            	dismiss();
                break;
            case R.id.item_image_device:
            	mListener.onItemClick(this, ACTION_INDEX_DEVICE);
                break;
            case R.id.item_image_default:
            	mListener.onItemClick(this, ACTION_INDEX_DEFAULT);
            	break;
            case R.id.item_image_gallery:
            	mListener.onItemClick(this, ACTION_INDEX_GALLERY);
            	break;
            case R.id.item_image_camera:
            	mListener.onItemClick(this, ACTION_INDEX_CAMERA);
            	break;
        }
    }

    /**
     * Only the touch-outside flag travels in the fragment's arguments. The listener and device
     * item are set as plain fields on the new instance.
     */
    public static class Builder
    {
        private Context mContext;
        private FragmentManager mFragmentManager;

        private boolean mCancelableOnTouchOutside;
        private ModeBgActionSheetListener mListener;
        /**
         * Used as both the fragment tag and the back-stack entry name unless setTag replaces it.
         */
        private String mTag = "actionSheet";
        private DeviceItem mDeviceItem;

        public Builder(Context context, FragmentManager fragmentManager)
        {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Bundle prepareArguments()
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            return bundle;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable)
        {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ModeBgActionSheetListener listener)
        {
            mListener = listener;
            return this;
        }
        
        public Builder setTag(String tag)
        {
            mTag = tag;
            return this;
        }
        

        public Builder setDeviceItem(DeviceItem item)
        {
            mDeviceItem = item;
            return this;
        }

        /**
         * Typical use is createBuilder(ctx, fm).setListener(l).setDeviceItem(item).show(). The
         * item is set before show, and the commit runs later, so it is in place when initSelector
         * checks it.
         */
        public DeviceBgActionSheet show()
        {
        	DeviceBgActionSheet fragment = (DeviceBgActionSheet)Fragment.instantiate(mContext,
                    DeviceBgActionSheet.class.getName(), prepareArguments());
            fragment.setActionSheetListener(mListener);
            fragment.setDeviceItem(mDeviceItem);
            fragment.show(mFragmentManager, mTag);
            return fragment;
        }
    }

    public interface ModeBgActionSheetListener
    {
        public void onItemClick(DeviceBgActionSheet actionSheet, int index);

        public void onDismiss(DeviceBgActionSheet actionSheet, boolean isCancel);
    }

    private Animation createAlphaInAnimation()
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(ALPHA_DURATION);
        return alphaAnimation;
    }

    private Animation createAlphaOutAnimation()
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(ALPHA_DURATION);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    
    /**
     * Y moves from 1 to 0 of the panel's own height, so the panel starts one full height below its
     * resting place and slides up. For example, a 400 px panel moves from +400 to 0.
     */
    private Animation createTranslationInAnimation()
    {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        return translateAnimation;
    }

    private Animation createTranslationOutAnimation()
    {
        // Reverse of the in animation: Y goes from 0 to 1 of the panel's height, sliding it down
        // out of view, where setFillAfter holds it.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }
}
