/*
 * Shows a popup listing the registered people linked to an alarm, as a grid of square
 * portrait-and-name tiles. The constructor inflates the layout and starts an asynchronous people
 * query built from the given face list, and the query callback fills the adapter. show() creates
 * the PopupWindow anchored at the screen bottom, sized down from the anchor view. Closing by
 * background, close button or tile tap all goes through the window's dismiss listener, which
 * notifies OnSelectListener and clears mPopupWnd so a later show() builds a fresh window.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.data.FaceSearchResult.FaceSearchData.RegisteredFace;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayAlarmFacesPopupWnd implements OnClickListener{
    /**
     * onDismiss fires on every dismissal; onSelectResult fires only for a tile tap while the
     * loaded list is non-empty, and always before the dismissal it causes.
     */
    public interface OnSelectListener {
        public void onDismiss();
        public void onSelectResult(FaceSearchResult.FaceSearchData.RegisteredFace faceResult);
    }

    private Context mContext;
    private PopupWindow mPopupWnd;
    private View mParentView;
    private View mCurrentView;
    private View mBackground;
    private View mBtnClose;
    private TextView mTvtAlarmFacesTitle;

    private OnSelectListener mOnSelectListener;
    private int itemSize;

    private GridView mGvFilterDevices;
    private FacesAdapter mFacesAdapter;

    /**
     * Null until the query callback runs; tile clicks check it before reporting a selection.
     */
    List<RegisteredFace> mRegisteredList = null;

    /**
     * initView must run before loadFaces, because loadFaces writes the title view and feeds
     * mFacesAdapter; the window itself is not created until show().
     */
    public PlayAlarmFacesPopupWnd(Context context, View view, ArrayList<AlarmItem.FaceInfo> facesList) {
        mContext = context;
        mParentView = view;
        initView();
        loadFaces(facesList);
    }

    private void initView() {
        // Inflated without a parent because the view becomes the PopupWindow content in show().
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_play_alarm_faces, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);
        mTvtAlarmFacesTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_faces_title);
        mBtnClose = mCurrentView.findViewById(R.id.tv_close);
        mBtnClose.setOnClickListener(this);

        mGvFilterDevices = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_devices);
        if (mFacesAdapter == null) {
            // Starts with no list, so getCount returns 0 and the grid is empty until the query
            // answers.
            mFacesAdapter = new FacesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFacesAdapter);

        // Tile edge is a quarter of the screen width by integer division, e.g. 1080 px gives 270
        // px; bindView applies it to every tile.
        itemSize = DisplayUtils.getScreenWidth(mContext) / 4;
    }

    private void loadFaces(ArrayList<AlarmItem.FaceInfo> facesList) {

        // The count comes from the input face list, not from the people the query returns, and is
        // 0 for a null or empty list.
        String faceTitle = String.format(mContext.getString(R.string.txt_face_related_person),
                TextUtil.isListEmpty(facesList) ? 0 : facesList.size());
        mTvtAlarmFacesTitle.setText(faceTitle);

        // people ids joined with "-"
        String ids = "";
        if (!TextUtil.isListEmpty(facesList)) {
            for (AlarmItem.FaceInfo faceInfo: facesList) {
                ids += faceInfo.people_id;
                ids += "-";
            }
            // Drops the trailing separator, e.g. ids 12 and 34 build "12-34-" and end as "12-34".
            ids = ids.substring(0, ids.length() - 1);
        }
        // Empty only when the input list is null or empty; then no request is sent and no loading
        // dialog appears.
        if (!TextUtils.isEmpty(ids)) {
            final Dialog loadingDlg = DialogUtils.showLoadingDialog(mContext);
            FaceApi.queryPeople(ids, null, 1, new FaceApi.FaceQueryCallback() {
                @Override
                public void onResult(int rspCode, FaceSearchResult data) {
                    // The loading dialog is closed first, so it goes away whatever the reply
                    // holds.
                    if (loadingDlg != null && loadingDlg.isShowing()) {
                        loadingDlg.dismiss();
                    }
                    mRegisteredList = data.getData().getRegfacemember();
                    if (mFacesAdapter != null) {
                        // The adapter's setList ignores null or empty lists, so an empty reply
                        // leaves the grid unchanged.
                        mFacesAdapter.setList(mRegisteredList);
                        mFacesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

    public void setOnFilterListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public void show() {
        // Builds a window only when none exists, so calling show() while the popup is open does
        // nothing.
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
                    if (mOnSelectListener != null) {
                        mOnSelectListener.onDismiss();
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
        // The background and the close button both just dismiss; the dismiss listener then does
        // the notifying.
        switch (v.getId()) {
            case R.id.event_filter_background:
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.tv_close:
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Non-static inner class, so it reads the outer itemSize, mRegisteredList, mOnSelectListener
     * and mPopupWnd directly.
     */
    class FacesAdapter extends BaseAdapter {

        private Context mContext;
        private List<RegisteredFace> mList;
        private LayoutInflater mInflater;

        public FacesAdapter(Context context, List<RegisteredFace> items) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(items);
        }

        /**
         * Null or empty input is ignored, so the previous list is kept.
         */
        public void setList(List<RegisteredFace> items) {
            if (!TextUtil.isListEmpty(items)) {
                mList = items;
            }
        }

        public List<RegisteredFace> getList() {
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RegisteredFace item = (RegisteredFace) getItem(position);
            // Reuses a recycled row when the GridView supplies one and only rebinds its contents.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_face_dectecd_know, parent, false);
            }
            bindView(convertView, item);
            return convertView;
        }

        private void bindView(View convertView, final RegisteredFace item) {
            SimpleDraweeView ivPortrait = (SimpleDraweeView)convertView.findViewById(R.id.mIv_portrait);
            TextView tvFaceId = (TextView) convertView.findViewById(R.id.mTv_name);
            LinearLayout root = (LinearLayout) convertView.findViewById(R.id.root);
            // The tile root is forced square at itemSize on every bind, so recycled rows keep the
            // size as well.
            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            root.setLayoutParams(layoutParams);

            tvFaceId.setText(item.getFace_name());
            ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(item.getPhoto_url()), ivPortrait, 100, 100);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtil.isListEmpty(mRegisteredList)) {
                        if (mOnSelectListener != null) {
                            mOnSelectListener.onSelectResult(item);
                        }
                        // Dismissing here triggers the dismiss listener, so onDismiss follows
                        // onSelectResult.
                        if (mPopupWnd != null && mPopupWnd.isShowing()) {
                            mPopupWnd.dismiss();
                        }
                    }
                }
            });
        }
    }
}
