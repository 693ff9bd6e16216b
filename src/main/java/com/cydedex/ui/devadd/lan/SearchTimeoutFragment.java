/*
 * Offers a try-again button after a search has timed out. If Wi-Fi is connected, it restarts the
 * search step with the same status info; otherwise it shows the same connect-to-wireless alert as
 * the tip screen.
 */
package com.cydedex.ui.devadd.lan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;

/**
 * Shown when the device search times out.
 */
public class SearchTimeoutFragment extends AddDevBaseFragment implements OnClickListener {

    private View tryAgainButton;

    /**
     * Stores the status info in the arguments under the same "status_info" key that the other
     * steps use.
     */
    public static SearchTimeoutFragment newInstance(StatusInfo statusInfo) {
        SearchTimeoutFragment fragment = new SearchTimeoutFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup group) {
        return inflater.inflate(R.layout.devadd_lan_search_timeout, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        
        tryAgainButton = findView(R.id.tv_try_again);
        tryAgainButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_try_again:
            // Wi-Fi is checked on each tap, so the user can connect while this screen is shown and
            // then retry.
            if (TextUtil.isWifiConnected(activity)) {
                retrySearch();
            } else {
                DialogUtils.showResAlert(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
            break;
        }
    }

    private void retrySearch() {
        // Shows a new SearchDevicesFragment instance rather than going back to an earlier one, and
        // passes statusInfo on unchanged.
        showOrHideFragment(SearchDevicesFragment.newInstance(statusInfo), true);
    }
}
