/*
 * Popup window that lists scene modes below an anchor view. The constructor inflates the layout
 * and binds ModeAdapter to the caller's ModeInfo list. show() builds a PopupWindow that fills the
 * screen from the anchor's bottom edge, and its dismiss listener clears mPopupWnd so the next
 * show() builds a new one. Tapping a mode row either calls AccountManager2.setSceneMode and marks
 * that row selected, or, for mode_type 1001, opens SceneModeActivity through the fragment; both
 * paths close the popup. The Done button reports to OnFilterListener, and onDismiss is reported
 * whenever the window closes.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.data.ModeInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.scene.SceneModeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景模式popup
 */
public class ModePopupWnd implements View.OnClickListener {

    private Context         mContext;
    private View            mCurrentView,mBackground,mParentView;
    private PopupWindow     mPopupWnd;
    private OnFilterListener mOnFilterListener;
    private TextView 		mTvtAlarmFilterTitle,tvCancel, tvDone;
    private ListView 		mListView;
    private String          mDeviceId = "", mPassiveId = "";

    private List<ModeInfo> modeInfoList = new ArrayList<>();
    private ModeAdapter mModeAdapter;
    private String deviceId = "";
    private String deviceName;
    private String cType = "";
    private String cDesc = "";
    /**
     * Host passed to SceneModeActivity.start, with request code 10001, when the 1001 row is
     * tapped.
     */
    private Fragment fragment;


    /**
     * 构造方法
     * @param context
     * @param parentView
     * @param list
     * @param fragment
     */
    public ModePopupWnd(Context context, View parentView, List list, Fragment fragment) {
        mContext = context;
        mParentView = parentView;
        // The list is stored by reference, not copied, so selection changes made by the adapter
        // are written into the caller's ModeInfo objects.
        modeInfoList = list;
        this.fragment = fragment;
        initView();
    }

    private void initView() {
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_mode, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        // The full-size background takes taps outside the list and closes the popup through
        // onClick.
        mBackground.setOnClickListener(this);

        mDeviceId = deviceId;

        mTvtAlarmFilterTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_title);

        mListView = (ListView) mCurrentView.findViewById(R.id.mode_list);

        mModeAdapter = new ModeAdapter(mContext, modeInfoList);

        mListView.setAdapter(mModeAdapter);

        tvCancel = (TextView) mCurrentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);

        tvDone = (TextView) mCurrentView.findViewById(R.id.tv_done);
        tvDone.setOnClickListener(this);

    }

    public void show() {
        // Does nothing while a window already exists or when there is no anchor, so repeated calls
        // cannot stack popups.
        if (null == mPopupWnd && null != mParentView) {
            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);
            location[1] += mParentView.getHeight();

            // The height runs from the anchor's bottom edge to the bottom of the screen. Example:
            // an anchor with its top at 200 and a height of 100, on a 1920 px screen, gives
            // location[1] = 300 and a popup 1620 px tall.
            int height = DisplayUtils.getScreenHeight(mContext) - location[1];

            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
            mPopupWnd.setFocusable(true);
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (null != mOnFilterListener) mOnFilterListener.onDismiss();
                    // Clearing the reference here is what lets show() create a new window later.
                    // dismiss() and the row clicks all end up in this listener.
                    mPopupWnd = null;
                }
            });

            // Any exception from showing is printed rather than thrown.
            try { mPopupWnd.showAsDropDown(mParentView); } catch (Exception e) { e.printStackTrace();}
        }
    }

    public boolean isShowing() {
        return null != mPopupWnd && mPopupWnd.isShowing();
    }

    /**
     * 关闭popup
     */
    public void dismiss() {
        if (null != mPopupWnd && mPopupWnd.isShowing()) mPopupWnd.dismiss();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Reports the current cType, cDesc, deviceId and deviceName values before closing.
            case R.id.tv_done:
                if (null != mOnFilterListener) {
                    mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
                }
                if (null != mPopupWnd && mPopupWnd.isShowing()) mPopupWnd.dismiss();
                break;

            case R.id.event_filter_background:
                if (null != mPopupWnd && mPopupWnd.isShowing()) mPopupWnd.dismiss();
                break;

            default:
                break;
        }
    }

    class ModeAdapter extends BaseAdapter {
        private List<ModeInfo> mList = new ArrayList<>();
        private LayoutInflater  mInflater;
        private Context         mContext;

        public ModeAdapter(Context context, List<ModeInfo> lst) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(lst);
        }

        public void setList(List<ModeInfo> list) {
            // A null or empty list leaves the current rows in place. Otherwise the adapter keeps
            // the given list object itself.
            if (!TextUtil.isListEmpty(list)) {
                mList.clear();
                mList = list;
            }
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
            // Rows have no stable ids; every position reports 0.
            return 0;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup container) {

            final ModeInfo modeInfo = (ModeInfo) getItem(pos);

            // Reuses the row view that ListView hands back and inflates only when there is none.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_new_mode, container, false);
            }

            bindView(view, modeInfo, pos);

            return view;
        }

        private void bindView(View view, final ModeInfo item, final int pos) {
            ImageView mode_icon = (ImageView) view.findViewById(R.id.iv_mode_icon);

            // Any mode_type other than 0, 1 and 1001 gets the custom icon.
            if(item.mode_type == 0){
                mode_icon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
            }else if(item.mode_type == 1){
                mode_icon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
            }else if(item.mode_type == 1001){
                mode_icon.setImageResource(R.drawable.icon_system_settings);
            }else {
                mode_icon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
            }

            ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
            iv_select.setVisibility(item.isSelect ? View.VISIBLE : View.INVISIBLE);
            iv_select.setSelected(item.isSelect);

            TextView name_tv = (TextView) view.findViewById(R.id.tv_mode_name);
            name_tv.setText(item.mode_name);

            LinearLayout ll_line = (LinearLayout) view.findViewById(R.id.ll_line);
            // The separator is hidden only on the last row of a list with at least three rows.
            // Example: with four items, position 3 hides its line; with two items, position 1
            // keeps it.
            if(pos>1&&pos==mList.size()-1) {
                Logger.debug("pos="+pos);
                ll_line.setVisibility(View.GONE);
            }else{
                ll_line.setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.ll_mode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("mode pop:"+pos);

                    // Type 1001 does not change the mode; it opens SceneModeActivity instead.
                    // Other types are sent to AccountManager2 and become the single selected row,
                    // with every other row cleared.
                    if(item.mode_type != 1001) {
                        AccountManager2.setSceneMode(item.mode_type,-1,null);
                        for (int i = 0; i < mList.size(); i++) {
                            if(i==pos){
                                mList.get(i).isSelect = true;
                            }else {
                                mList.get(i).isSelect = false;
                            }
                        }
                        notifyDataSetChanged();
                    }else {
                        SceneModeActivity.start(fragment,mContext, 10001);
                    }
                    // Calls the outer popup's dismiss(), closing it whichever branch ran.
                    dismiss();
                }
            });
        }

        public List<ModeInfo> getList() {
            return mList;
        }
    }


    // Filter监听回调接口
    public interface OnFilterListener {
        /**
         * Called only from the Done button, while onDismiss is called on every close.
         */
        public void onFilterResult(String cType, String desc, String DeviceID, String deviceName);
        public void onDismiss();
    }

}
