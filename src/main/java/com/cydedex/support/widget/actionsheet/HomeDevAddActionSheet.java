/*
 * Shows a sheet over the current activity with two choices, add a device or add a mode, plus
 * cancel. A Builder collects options and calls show, which adds the fragment in a back-stack
 * transaction. onCreateView builds a dim layer and the panel and adds them to the window's
 * action_bar_root view, then animates the item container in from above. onDestroyView animates
 * out, removes the views after a delay and notifies the listener. Item taps go to the listener as
 * index constants, while cancel and, if enabled, outside taps call dismiss, which pops the back
 * stack.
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

public class HomeDevAddActionSheet extends Fragment implements View.OnClickListener
{
	/**
	 * Indices passed to onItemClick for the two rows.
	 */
	public static final int ACTION_INDEX_DEV_ADD = 0;
	public static final int ACTION_INDEX_MODE_ADD = 1;
	
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	
	/**
	 * Milliseconds. ALPHA_DURATION is also the delay before removal in onDestroyView, and because
	 * it is longer than the 200 ms slide, both out animations end first.
	 */
	private static final int ALPHA_DURATION = 300;
	private static final int TRANSLATE_DURATION = 200;
	
	/**
	 * Fixed id for the generated dim view, matched in onClick.
	 */
	private static final int BG_VIEW_ID = 10;
	
	/**
	 * True while not shown, so the first show succeeds. show and dismiss flip it so each acts only
	 * once.
	 */
	private boolean mDismissed = true;
	/**
	 * Never reassigned in this class, so onDismiss always receives true.
	 */
	private boolean isCancel = true;
	
	private ViewGroup mActionBarRoot;
	private View mRootView;
	private View mBg;
	private View mPanel;
	private ActionSheetListener mListener;
    
	private View itemContainer;
    private View itemDevAdd;
    private View itemModeAdd;
    private View itemCancel;
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Closes the soft keyboard for the focused view. With no focused view, nothing changes.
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
        
        // The sheet lives inside the decor view's action_bar_root, not in a fragment container, so
        // onDestroyView must detach it by hand.
        mRootView = createView();
        mActionBarRoot = (ViewGroup)getActivity().getWindow().getDecorView()
                .findViewById(R.id.action_bar_root);
        mActionBarRoot.addView(mRootView);
        
        mBg.startAnimation(createAlphaInAnimation());
        // Only the item container slides; the rest of the inflated panel appears without movement.
        itemContainer.startAnimation(createTranslationInAnimation());
        
        // The base Fragment returns null, so the fragment owns no view of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onDestroyView()
    {
        // setFillAfter keeps the container above its place and the dim layer transparent until the
        // delayed removal detaches mRootView.
        itemContainer.startAnimation(createTranslationOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());
        mRootView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mActionBarRoot.removeView(mRootView);
            }
        }, ALPHA_DURATION);
        
        // Fires on any view destruction, including a back-key pop of the back-stack entry, not
        // only through dismiss.
        if (mListener != null)
        {
        	mListener.onDismiss(this, isCancel);
        }
        super.onDestroyView();
    }

	public void setActionSheetListener(ActionSheetListener listener)
	{
		mListener = listener;
	}
	
    /**
     * Adds the fragment without a container and records a back-stack entry under tag, so the back
     * key pops it. The call is ignored while already shown.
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
     * Pops the entry from show and removes the fragment in a second transaction. The guard keeps
     * repeated taps from popping further entries.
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
        FrameLayout container = new FrameLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // Keeps the frame from taking system-window insets as padding, so the dim layer is not
        // inset from the edges of its host.
        container.setFitsSystemWindows(false);

        mBg = new View(getActivity());
        mBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mBg.setBackgroundColor(getResources().getColor(R.color.alpha_70_black));
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);
        
        // Inflated without a parent, so the frame's default fill-parent parameters apply instead
        // of the layout root's own.
        mPanel = LayoutInflater.from(getActivity()).inflate(R.layout.action_sheet_dev_add, null);
        container.addView(mBg);
        container.addView(mPanel);
        
        initSelector();
        
        return container;
    }

    private void initSelector()
    {
    	// itemContainer has no case in onClick. Its listener only makes it consume taps, so they
    	// do not reach the dim layer and dismiss the sheet.
    	itemContainer = mPanel.findViewById(R.id.item_container);
    	itemDevAdd = mPanel.findViewById(R.id.item_dev_add);
    	itemModeAdd = mPanel.findViewById(R.id.item_mode_add);
    	itemCancel = mPanel.findViewById(R.id.item_cancel);

    	itemContainer.setOnClickListener(this);
    	itemDevAdd.setOnClickListener(this);
    	itemModeAdd.setOnClickListener(this);
    	itemCancel.setOnClickListener(this);
    }
    
    public static Builder createBuilder(Context context, FragmentManager fragmentManager)
    {
        return new Builder(context, fragmentManager);
    }

    /**
     * Flag from Builder.prepareArguments, false unless setCancelableOnTouchOutside(true) was
     * called.
     */
    private boolean getCancelableOnTouchOutside()
    {
        return getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE);
    }

    @Override
    public void onClick(View v)
    {
        // Example: if the flag is true, a tap on the dim layer matches BG_VIEW_ID and dismisses
        // the sheet. Row taps only notify mListener and leave the sheet open.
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
            case R.id.item_dev_add:
            	mListener.onItemClick(this, ACTION_INDEX_DEV_ADD);
                break;
            case R.id.item_mode_add:
            	mListener.onItemClick(this, ACTION_INDEX_MODE_ADD);
            	break;
        }
    }

    /**
     * Only the touch-outside flag goes into the fragment's arguments. The listener is set as a
     * plain field on the new instance.
     */
    public static class Builder
    {
        private Context mContext;
        private FragmentManager mFragmentManager;

        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;
        /**
         * Fragment tag and back-stack name unless setTag changes it.
         */
        private String mTag = "actionSheet";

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

        public Builder setListener(ActionSheetListener listener)
        {
            mListener = listener;
            return this;
        }
        
        public Builder setTag(String tag)
        {
            mTag = tag;
            return this;
        }
        
        /**
         * Creates the fragment with its arguments, sets the listener, then shows it. The commit
         * runs later, so onCreateView has not yet run when this returns.
         */
        public HomeDevAddActionSheet show()
        {
        	HomeDevAddActionSheet fragment = (HomeDevAddActionSheet)Fragment.instantiate(mContext,
                    HomeDevAddActionSheet.class.getName(), prepareArguments());
            fragment.setActionSheetListener(mListener);
            fragment.show(mFragmentManager, mTag);
            return fragment;
        }
    }

    public interface ActionSheetListener
    {
        public void onItemClick(HomeDevAddActionSheet actionSheet, int index);

        public void onDismiss(HomeDevAddActionSheet actionSheet, boolean isCancel);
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

    
    private Animation createTranslationInAnimation()
    {
        // Y moves from -1 to 0 of the container's own height, so it slides down from one full
        // height above. For example, a 300 px container moves from -300 to 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        return translateAnimation;
    }

    private Animation createTranslationOutAnimation()
    {
        // Y moves from 0 to -1 of its height, sliding the container up out of view, where
        // setFillAfter holds it until removal.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }
}
