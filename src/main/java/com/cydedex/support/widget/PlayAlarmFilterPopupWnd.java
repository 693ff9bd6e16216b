/*
 * Two-page alarm filter popup. The first page is a grid of alert categories, each mapped to a type
 * string; choosing the face category ("34") switches to a second grid of registered people headed
 * by fixed "all" and "unknown" entries. The current choices live in mAlarmType and mFaceId, and
 * the adapters recompute their highlights from them on every bind. The OK button reports both
 * through onFilterResult and dismisses. The constructor starts an asynchronous fetch of registered
 * faces. The window is created in show() and its reference is cleared on dismiss.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.data.FaceSearchResult.FaceSearchData.RegisteredFace;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayAlarmFilterPopupWnd implements OnClickListener{
    /**
     * onFilterResult is called only from the OK button, with the current strings; onDismiss is
     * called on every dismissal.
     */
    public interface OnFilterListener {
        public void onDismiss();
        public void onFilterResult(String alarmType, String faceId);
    }

    /**
     * Pairs a category label's string resource with the type string reported for it.
     */
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;

        public AlertCategoryData(int nameRsd, String alertType) {
            mFilterNameRsd = nameRsd;
            mFilterAlertType = alertType;
        }
    }

    /**
     * An empty string selects all; mAlarmType changes through category taps, the clear button and
     * the title back link, and mFaceId through face taps.
     */
    private String mAlarmType = "";
    private String mFaceId = "";
    /**
     * Array order is grid order; a type string holds one or more codes joined with "-". The face
     * entry's "34" is also the value onClick and bindView use to switch pages.
     */
    AlertCategoryData[] ALERT_CATEGORY_DATA = new AlertCategoryData[]{
            new AlertCategoryData(R.string.txt_alert_category_all, ""),
            new AlertCategoryData(R.string.txt_alert_category_baby_cry, "9"),
            new AlertCategoryData(R.string.txt_alert_category_motion, "0-16-26"),
            new AlertCategoryData(R.string.txt_alert_category_door, "12-13"),
            new AlertCategoryData(R.string.txt_alert_category_answer, "7-10-11"),
            new AlertCategoryData(R.string.txt_alert_category_smoke, "17"),
            new AlertCategoryData(R.string.txt_alert_category_gas, "18"),
            new AlertCategoryData(R.string.txt_alert_category_face, "34")
    };

    private Context mContext;
    private PopupWindow mPopupWnd;
    private View mParentView;
    private View mCurrentView;
    private View mBackground;
    private View mBtnClose;
    private TextView mTvtAlarmFilterTitle;
    private TextView mTvtAlarmFilterSubTitle;

    // 存放分组信息
    private GridView mGvFilterCategory;
    private FilterCategoryAdapter mFilterCategoryAdapter;

    private GridView mGvFilterDevices;
    private FacesAdapter mFacesAdapter;

    private View mBtnClear;
    private View mBtnOk;

    private OnFilterListener mOnFilterListener;

    /**
     * initView must run before loadFaces, because the fetch callback writes into mFacesAdapter.
     */
    public PlayAlarmFilterPopupWnd(Context context, View view) {
        mContext = context;
        mParentView = view;
        initView();
        loadFaces();
    }

    private void initView() {
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_play_alarm_filter, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);
        mTvtAlarmFilterTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_title);
        mBtnClose = mCurrentView.findViewById(R.id.tv_close);
        mBtnClose.setOnClickListener(this);
        mTvtAlarmFilterSubTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_sub_title);
        mGvFilterCategory = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_category);
        if (mFilterCategoryAdapter == null) {
            mFilterCategoryAdapter = new FilterCategoryAdapter(mContext);
        }
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);

        mGvFilterDevices = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_devices);
        if (mFacesAdapter == null) {
            // Built with a null list, so setList already gives it the "all" and "unknown" rows
            // before any faces arrive.
            mFacesAdapter = new FacesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFacesAdapter);

        mBtnClear = mCurrentView.findViewById(R.id.btn_clear);
        mBtnOk = mCurrentView.findViewById(R.id.btn_ok);

        // The title is disabled on the category page and is enabled only on the face page, where
        // it serves as the back link, so its click case runs only there.
        mTvtAlarmFilterTitle.setEnabled(false);
        mTvtAlarmFilterTitle.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);

        mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
        // The popup always opens on the category page.
        mGvFilterDevices.setVisibility(View.GONE);
        mGvFilterCategory.setVisibility(View.VISIBLE);
    }

    private void loadFaces() {
        final Dialog dialog = DialogUtils.showLoadingDialog(mContext);
        FaceApi.queryFaceData(2, new FaceApi.FaceListCallback() {
            @Override
            public void onResult(int rspCode, FaceSearchResult data) {
                // The dialog is dismissed before the result code is checked, so it closes on
                // failure too.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // On failure the adapter keeps only its two fixed rows.
                if (ErrorCodes.isSuccessCode(rspCode)) {
                    List<RegisteredFace> regFacesList = data.getData().getRegfacemember();
                    if (regFacesList == null) {
                        regFacesList = new ArrayList<RegisteredFace>();
                    }
                    // Stays null when the reply has no faces; setList then starts a fresh list
                    // holding just the fixed rows. For example, three faces become five rows.
                    List<FaceItem> list = null;
                    if (!TextUtil.isListEmpty(regFacesList)) {
                        list = new ArrayList<FaceItem>();
                        for (RegisteredFace registeredFace : regFacesList) {
                            list.add(new FaceItem(registeredFace.getPeople_id(), registeredFace.getFace_name()));
                        }
                    }
                    if (mFacesAdapter != null) {
                        mFacesAdapter.setList(list);
                        mFacesAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public void setOnFilterListener(OnFilterListener listener) {
        mOnFilterListener = listener;
    }

    public void show() {
        if (mPopupWnd == null && mParentView != null) {
            int[] ints = new int[2];
            mParentView.getLocationOnScreen(ints);
            // Height runs from the anchor's top edge to the screen bottom, less the status bar,
            // e.g. 1920 − 600 − 72 = 1248 px.
            int popHeight = DisplayUtils.getScreenHeight(mContext) - ints[1] - ResourceHelper.getStatusBarHeight();
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, popHeight);
            mPopupWnd.setFocusable(true);
            // A non-null background together with focusability lets the PopupWindow close on an
            // outside touch or the back key.
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mOnFilterListener != null) {
                        mOnFilterListener.onDismiss();
                    }
                    // Clearing the reference is what lets the next show() create a new window.
                    mPopupWnd = null;
                }
            });
            try {
                mPopupWnd.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return (mPopupWnd != null && mPopupWnd.isShowing());
    }

    public void dismiss() {
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Reports whatever is currently selected, even if nothing was changed.
                if (mOnFilterListener != null) {
                    mOnFilterListener.onFilterResult(mAlarmType, mFaceId);
                }
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.event_filter_background:
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            // Going back discards the face choice and resets the type from "34" to "" (all) before
            // returning to the category page.
            case R.id.tv_alarm_filter_title:
                mFaceId = "";
                mAlarmType = "";
                mFacesAdapter.notifyDataSetChanged();
                switchFilterView();
                break;
            case R.id.tv_close:
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.btn_clear:
                // The effect depends on the visible page: the category page resets the type to
                // all, while the face page keeps type "34" and resets only the face to all.
                if (mGvFilterCategory.getVisibility() == View.VISIBLE) {
                    mAlarmType = "";
                    mFilterCategoryAdapter.notifyDataSetChanged();
                } else {
                    mAlarmType = "34";
                    mFaceId = "";
                    mFacesAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Grid of the fixed ALERT_CATEGORY_DATA entries, one row per entry.
     */
    class FilterCategoryAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public FilterCategoryAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return ALERT_CATEGORY_DATA.length;
        }

        @Override
        public Object getItem(int position) {
            return ALERT_CATEGORY_DATA[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View convertView) {
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            TextView tvFilterName = (TextView) convertView.findViewById(R.id.tv_filter_name);
            // The highlight is recomputed from mAlarmType on each bind, so notifyDataSetChanged
            // after a change refreshes every row.
            tvFilterName.setSelected(mAlarmType == item.mFilterAlertType);
            tvFilterName.setText(item.mFilterNameRsd);
            tvFilterName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The face category sets "34", clears any face, and flips to the face page;
                    // other categories only set the type and stay on this page.
                    if ("34".equalsIgnoreCase(item.mFilterAlertType)) {
                        mAlarmType = "34";
                        mFaceId = "";
                        switchFilterView();
                    } else {
                        mAlarmType = item.mFilterAlertType;
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Toggles the pages by testing the category grid's visibility. The face page shows a "< " back
     * title, the subtitle, and an enabled title; the category page restores the plain, disabled
     * title.
     */
    private void switchFilterView() {
        if (mGvFilterCategory.getVisibility() == View.VISIBLE) {
            mGvFilterCategory.setVisibility(View.GONE);
            mTvtAlarmFilterTitle.setText("< " + mContext.getString(R.string.txt_home_events_alerts_filter_face_alarm_type_back) );
            mTvtAlarmFilterSubTitle.setVisibility(View.VISIBLE);
            mGvFilterDevices.setVisibility(View.VISIBLE);
            mTvtAlarmFilterTitle.setEnabled(true);
        } else {
            mGvFilterDevices.setVisibility(View.GONE);
            mTvtAlarmFilterTitle.setText(mContext.getString(R.string.txt_home_events_alerts_filter_alarm_type));
            mTvtAlarmFilterSubTitle.setVisibility(View.GONE);
            mGvFilterCategory.setVisibility(View.VISIBLE);
            mTvtAlarmFilterTitle.setEnabled(false);
        }
    }

    /**
     * face_id is "" for the all row, "1" for the unknown row, and otherwise a person's people id.
     */
    class FaceItem {
        String face_id;
        String face_name;
        public FaceItem(String id, String  name) {
            face_id = id;
            face_name = name;
        }
    }

    class FacesAdapter extends BaseAdapter {
        private Context mContext;
        private List<FaceItem> mList;
        private LayoutInflater mInflater;

        public FacesAdapter(Context context, List<FaceItem> items) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(items);
        }

        /**
         * Inserts the all row at 0 and the unknown row at 1 into the list it is given, e.g. [A, B]
         * becomes [All, Unknown, A, B].
         */
        public void setList(List<FaceItem> items) {
            if (items == null) {
                mList = new ArrayList<FaceItem>();
            } else {
                mList = items;
            }
            FaceItem item = new FaceItem("", ResourceHelper.getString(R.string.txt_alert_faces_all));
            mList.add(0, item);
            FaceItem unknownItem = new FaceItem("1", ResourceHelper.getString(R.string.txt_alert_faces_unknown));
            mList.add(1, unknownItem);
        }

        public List<FaceItem> getList() {
            return mList;
        }

        @Override
        public int getCount() {
            return !TextUtil.isListEmpty(mList) ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return !TextUtil.isListEmpty(mList) ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the adapter provides no stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FaceItem item = (FaceItem) getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(convertView, item);
            return convertView;
        }

        private void bindView(View convertView, final FaceItem item) {
            TextView tvPeopleName = (TextView) convertView.findViewById(R.id.tv_filter_name);
            // The highlight is recomputed from mFaceId on each bind, so the notifyDataSetChanged
            // in the click handler refreshes every row.
            tvPeopleName.setSelected(mFaceId == item.face_id);
            tvPeopleName.setText(item.face_name);
            tvPeopleName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the face changes here; mAlarmType stays "34", as set when this page was
                    // entered.
                    mFaceId = item.face_id;
                    notifyDataSetChanged();
                }
            });
        }
    }
}
