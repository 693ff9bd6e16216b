/*
 * A full-screen, focusable popup with take-photo, choose-photo and cancel rows, inflated from a
 * layout. Clicks on the first two rows go to the listener passed to the constructor, which tells
 * them apart by view id. Every click then dismisses the popup, so the caller's listener runs
 * before the dismissal.
 */
package com.cydedex.facedetect.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cydedex.R;

public class FacePopupWindow extends PopupWindow implements View.OnClickListener {

    private LinearLayout takePhotoButton;
    private LinearLayout choosePhotoButton;
    private LinearLayout cancelButton;
    private View contentView;
    private View.OnClickListener clickListener;

    /**
     * The listener is required: both photo rows call it without a null check.
     */
    public FacePopupWindow(Context context, View.OnClickListener listener) {
        super(context);
        this.clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.face_dectect_profile_popwindow, null);
        takePhotoButton = contentView.findViewById(R.id.ll_take_photo);
        choosePhotoButton = contentView.findViewById(R.id.ll_choose_photo);
        cancelButton = contentView.findViewById(R.id.ll_cancel);
        takePhotoButton.setOnClickListener(this);
        choosePhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        // Cancel has no case, so it only reaches the dismiss below and the forwarded listener
        // never sees it.
        switch (v.getId()){
            case R.id.ll_take_photo:
                clickListener.onClick(v);
                break;
            case R.id.ll_choose_photo:
                clickListener.onClick(v);
                break;

        }
        dismiss();
    }
}
