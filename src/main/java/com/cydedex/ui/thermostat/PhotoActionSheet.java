/*
 * Bottom-sheet dialog fragment offering take photo, pick picture and cancel, and reporting the
 * choice as an integer to a PhotoSelectListener. initView wires clicks on the three items and on
 * the surrounding container, and onStart anchors the window to the bottom and sets its animation.
 * The codes are 0 for take photo and 1 for select picture, plus 2, which onDestroyView sends
 * whenever the view is torn down.
 */
package com.cydedex.ui.thermostat;

import android.view.Gravity;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.BaseDialogFragment;

/**
 * 拍照
 */
public class PhotoActionSheet extends BaseDialogFragment implements View.OnClickListener {
    private View itemContainer;
    private View takePhotoItem, selectPictureItem, cancelItem;
    private PhotoSelectListener listener;

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_face_action_sheet_select;
    }

    @Override
    protected void initView() {
        super.initView();

        itemContainer = mRootView.findViewById(R.id.item_container);
        takePhotoItem = mRootView.findViewById(R.id.item_take_photo);
        selectPictureItem = mRootView.findViewById(R.id.item_select_picture);
        cancelItem = mRootView.findViewById(R.id.item_cancel);

        // Tapping the container around the items closes the sheet without onClick reporting a
        // choice.
        itemContainer.setOnClickListener(this);
        takePhotoItem.setOnClickListener(this);
        selectPictureItem.setOnClickListener(this);
        cancelItem.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.BottomDialog);//dialog的动画
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every teardown, so a listener that got 0 or 1 also receives 2 afterwards; cancel
        // and outside taps are reported only through this 2.
        if (this.listener != null) {
            this.listener.onItemSelected(2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_container:
                dismiss();
                break;
            case R.id.item_take_photo:
                // Reports before dismissing, so the listener sees 0 ahead of the 2 sent at
                // teardown.
                if (listener != null) {
                    listener.onItemSelected(0);
                }
                dismiss();
                break;
            case R.id.item_select_picture:
                if (listener != null) {
                    listener.onItemSelected(1);
                }
                dismiss();
                break;
            case R.id.item_cancel:
                dismiss();
                break;
        }
    }

    public void setListener(PhotoSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    public interface PhotoSelectListener {

        void onItemSelected(int item);

    }

}
