/*
 * Base class for dialog fragments that stretches the dialog window across the screen, inflates a
 * subclass layout and runs a fixed setup sequence. onAttach keeps the host activity, and
 * onCreateView inflates setLayoutId and looks up an optional toolbar. onViewCreated then calls
 * initData, initView, initImmersionBar and setListener in that order, and onDestroy releases the
 * ImmersionBar. Helper methods read typed values from the arguments bundle, returning null or the
 * given default when they are missing.
 */
package com.cydedex.library.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cydedex.library.R;
import com.cydedex.immersionbar.ImmersionBar;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseDialogFragment extends DialogFragment {

    protected Activity mActivity;
    protected View mRootView;
    protected Window mWindow;
    protected Toolbar mToolBar;
    protected ImmersionBar mImmersionBar;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an Activity; any other Context makes this cast throw.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no dialog, the window setup below is skipped entirely.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            int width;
            int height;
            mWindow = dialog.getWindow();
            mWindow.setBackgroundDrawableResource(R.drawable.transparent);
            // From 4.4 the real display size is used, including areas under system bars; older
            // versions use resource metrics, which can be smaller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            } else {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            WindowManager.LayoutParams params = mWindow.getAttributes();
            //设为全屏
            if (manualSetWidth()) {
                params.width = width;
            } else {
                params.height = height;
            }
            mWindow.setAttributes(params);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        mRootView = inflater.inflate(setLayoutId(), container, false);
        // The toolbar is optional, and a layout without common_toolbar leaves mToolBar null.
        mToolBar = mRootView.findViewById(R.id.common_toolbar);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Data is prepared before views are set up, and listeners are attached last, after the
        // immersion bar.
        initData();
        initView();
        if (isImmersionBarEnabled()) {
            initImmersionBar();
        }
        setListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    protected void initImmersionBar() {
        // When a toolbar exists, it is registered as the title bar before init.
        mImmersionBar = ImmersionBar.with(this, getDialog());
        if (mToolBar != null) {
            mImmersionBar.titleBar(mToolBar).init();
        } else {
            mImmersionBar.init();
        }
    }

    protected void initData() {

    }

    protected void initView() {

    }

    protected void setListener() {

    }

    protected boolean manualSetWidth() {
        return true;
    }

    @LayoutRes
    protected abstract int setLayoutId();

    @SuppressWarnings("unchecked")
    protected <T extends View> T findActivityViewById(int viewId) {
        // Searches the host activity's view tree, not the dialog's, and mActivity is set only
        // after onAttach.
        return mActivity.findViewById(viewId);
    }

    protected String stringFromArguments(String key) {
        Bundle args = getArguments();
        // Each getter returns null or the given default when there is no arguments bundle or the
        // key is absent.
        return args != null ? args.getString(key, null) : null;
    }

    protected boolean booleanFromArguments(String key, boolean defaultV) {
        Bundle args = getArguments();
        return args != null ? args.getBoolean(key, defaultV) : defaultV;
    }

    protected int intFromArguments(String key, int defaultV) {
        Bundle args = getArguments();
        return args != null ? args.getInt(key, defaultV) : defaultV;
    }

    protected long longFromArguments(String key, long defaultV) {
        Bundle args = getArguments();
        return args != null ? args.getLong(key, defaultV) : defaultV;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T serializeFromArguments(String key) {
        Bundle args = getArguments();
        // The cast is unchecked, so a stored value of another type is not caught here and fails
        // where the caller uses it.
        return args != null && args.containsKey(key) ? (T) args.getSerializable(key) : null;
    }


    @SuppressWarnings("unchecked")
    protected <T extends Parcelable> T parcelableFromArguments(String key) {
        Bundle args = getArguments();
        return args != null && args.containsKey(key) ? args.<T>getParcelable(key) : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> ArrayList<T> parcelableArrayListFromArguments(String key) {
        Bundle args = getArguments();
        // Returns null when there are no arguments or the key is missing; the element type is not
        // checked.
        return args != null && args.containsKey(key) ? args.<T>getParcelableArrayList(key) : null;
    }
}
