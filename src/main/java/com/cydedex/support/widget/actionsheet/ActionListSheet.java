/*
 * Shows a dialog anchored to the bottom of the screen, with one button for each "other" title plus
 * a separate cancel button, and reports clicks and dismissal to an ActionSheetListener. A caller
 * configures a Builder. Its show() packs the titles and the cancel flag into the fragment's
 * arguments Bundle, instantiates the sheet, hands the listener to it directly and shows it under a
 * tag. When the view is built, createItems reads those arguments back and adds a TextView to the
 * item container for each button. onClick turns a view id back into a title index and records
 * whether cancel was pressed, and onDismiss then passes that flag to the listener.
 */
package com.cydedex.support.widget.actionsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseDialogFragment;
import com.cydedex.support.util.ResourceHelper;

public class ActionListSheet extends BaseDialogFragment implements View.OnClickListener {
    /** Cancel button title arg. */
    private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";

    /** Other button title arg. */
    private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";

    /** Cancelable on touch outside arg. */
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

    /** Action sheet listener. */
    private ActionSheetListener mListener;

    /**
     * Id of the cancel view. Other buttons take ids from CANCEL_BUTTON_ID + 1 upward, so a clicked
     * view's id is also how the index of its title is recovered.
     */
    private final int CANCEL_BUTTON_ID = 100;

    private LinearLayout itemContainer;

    /** Stays true unless another button closed the sheet; onDismiss reports it to the listener. */
    private boolean isCancel = true;

    public ActionListSheet() {
        super();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.action_sheet_voice_msg;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pins the dialog window to the bottom edge and applies the BottomDialog window animation
        // style.
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.BottomDialog);
    }

    @Override
    protected void initView() {
        super.initView();
        // itemContainer must be assigned before createItems runs, because createItems adds every
        // button to it.
        itemContainer = (LinearLayout) mRootView.findViewById(R.id.item_container);
        createItems();
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only non-cancel buttons report an index: the id minus 101 gives the title's position, so
        // id 103 yields index 2, the third title.
        if (v.getId() != CANCEL_BUTTON_ID && mListener != null) {
            // Other button item clicked
            mListener.onOtherButtonClick(v.getId() - CANCEL_BUTTON_ID - 1);
        }
        // Set before dismiss() so that onDismiss reports false for another button and true for
        // cancel.
        isCancel = v.getId() == CANCEL_BUTTON_ID;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(isCancel);
        }
    }

    private void createItems() {

        // When no titles were set the array is null, and only the cancel button is built.
        String[] otherButtonTitles = getOtherButtonTitles();
        if (otherButtonTitles != null) {
            for (int i = 0; i < otherButtonTitles.length; i++) {
                TextView textView = new TextView(getActivity());
                textView.setGravity(Gravity.CENTER);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textView.setHeight(getResources().getDimensionPixelSize(R.dimen.action_bar_height));
                textView.setLayoutParams(lp);
                // Ids run 101, 102, and so on in title order, which matches the index arithmetic
                // in onClick.
                textView.setId(CANCEL_BUTTON_ID + 1 + i);
                textView.setOnClickListener(this);
                // The background depends on the button's position so that the group reads as one
                // block; see getOtherButtonBg.
                textView.setBackgroundDrawable(getOtherButtonBg(otherButtonTitles.length, i));
                textView.setText(otherButtonTitles[i]);
                itemContainer.addView(textView);
            }
        }
        // Cancel button
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textView.setHeight(getResources().getDimensionPixelSize(R.dimen.action_bar_height));
        textView.setLayoutParams(lp);
        // Cancel text is drawn with fake bold to set it apart from the other buttons.
        textView.getPaint().setFakeBoldText(true);
        textView.setId(CANCEL_BUTTON_ID);
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_single));
        String cancelTitle = getCancelButtonTitle();
        // When the Builder never set a title, this is null and the text falls back to the
        // R.string.cancel resource.
        if (cancelTitle != null) {
            textView.setText(cancelTitle);
        } else {
            textView.setText(R.string.cancel);
        }
        textView.setOnClickListener(this);
        // The same x12 dimension, truncated to whole pixels, serves as the gap above the cancel
        // button and as the container's padding on all four sides.
        int padding = (int) getResources().getDimension(R.dimen.x12);
        LinearLayout.LayoutParams tablelp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tablelp.topMargin = padding;
        itemContainer.addView(textView, tablelp);

        itemContainer.setPadding(padding, padding, padding, padding);
    }

    /**
     * Get the drawable resource for other button.
     * 
     * @param size
     *            Other button size.
     * @param index
     *            Other button index.
     * @return The drawable resource.
     */
    private Drawable getOtherButtonBg(int size, int index) {
        // Chooses by count and position. A single button gets the single background. With two or
        // more, index 0 gets top, the last index gets bottom and the rest get middle, so for size
        // 4 the indexes 0 to 3 get top, middle, middle, bottom. Out-of-range cases, such as size 2
        // with an index beyond 1 or a size below 1, get middle.
        Drawable res = null;
        switch (size) {
        case 1:
            // Only one other button.
            res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_single);
            break;
        case 2:
            // Two other buttons.
            if (index == 0) {
                res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_top);
            } else if (index == 1) {
                res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_bottom);
            } else {
                res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_middle);
            }
            break;
        default:
            if (size > 2) {
                // More than two other buttons.
                if (index == 0) {
                    res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_top);
                } else if (index == size - 1) {
                    res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_bottom);
                } else {
                    res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_middle);
                }
            } else {
                res = getResources().getDrawable(R.drawable.slt_as_ios7_other_bt_middle);
            }
            break;
        }
        return res;
    }

    /**
     * Set the {@link ActionSheetListener}.
     * 
     * @param listener
     *            The {@link ActionSheetListener}
     */
    private void setListener(ActionSheetListener listener) {
        this.mListener = listener;
    }

    /**
     * Get the cancel button title.
     * 
     * @return The cancel button title.
     */
    private String getCancelButtonTitle() {
        // Reads the Bundle built by Builder.prepareArguments; a key that was never set comes back
        // as null.
        return getArguments().getString(ARG_CANCEL_BUTTON_TITLE);
    }

    /**
     * Get other button titles.
     * 
     * @return Other button titles.
     */
    private String[] getOtherButtonTitles() {
        return getArguments().getStringArray(ARG_OTHER_BUTTON_TITLES);
    }

    private boolean getCancelableOnTouchOutside() {
        return getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE);
    }

    /**
     * Create a builder for ActionSheet.
     * 
     * @param context
     *            Your context.
     * @param fm
     *            Your fragment manager.
     * @return A builder object.
     */
    public static Builder createBuilder(Context context, FragmentManager fm) {
        return new Builder(context, fm);
    }

    /**
     * ActionSheet's Builder.
     */
    public static class Builder {

        private Context mContext;

        private FragmentManager mFragmentManager;

        private String mCancelButtonTitle;

        /**
         * Fragment tag used by show() when setTag is not called.
         */
        private String mTag = "actionSheet";

        private String[] mOtherButtonTitles;

        private ActionSheetListener mListener;

        /**
         * False unless set; it is passed to DialogFragment.setCancelable in show().
         */
        private boolean mCancelableOnTouchOutside;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            this.mCancelButtonTitle = title;
            return this;
        }

        /**
         * Resolves the resource id to a string at once through ResourceHelper, so the stored title
         * is the text and not the id.
         */
        public Builder setCancelButtonTitle(int resId) {
            return setCancelButtonTitle(ResourceHelper.getString(resId));
        }

        public Builder setOtherButtonTitles(String... titles) {
            this.mOtherButtonTitles = titles;
            return this;
        }

        public Builder setTag(String tag) {
            this.mTag = tag;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.mListener = listener;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.mCancelableOnTouchOutside = cancelable;
            return this;
        }

        /**
         * Only the titles and the cancel flag go into the Bundle; the listener is set on the
         * instance in show() instead.
         */
        public Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
            bundle.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
            bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            return bundle;
        }

        public ActionListSheet show() {
            // Fragment.instantiate creates the sheet through its no-argument constructor and
            // attaches the Bundle as its arguments.
            ActionListSheet actionSheet = (ActionListSheet) Fragment.instantiate(mContext, ActionListSheet.class.getName(),
                    prepareArguments());
            actionSheet.setListener(mListener);
            // The flag is applied through DialogFragment.setCancelable.
            actionSheet.setCancelable(mCancelableOnTouchOutside);
            // Adds the sheet to the given FragmentManager under mTag and returns it so the caller
            // can keep a reference.
            actionSheet.show(mFragmentManager, mTag);
            return actionSheet;
        }
    }

    /**
     * ActionSheet item click listener.
     * 
     */
    public interface ActionSheetListener {

        /**
         * isCancel is false only when another button closed the sheet.
         */
        void onDismiss(boolean isCancel);

        /**
         * index is zero-based into the titles given to setOtherButtonTitles.
         */
        void onOtherButtonClick(int index);
    }
}
