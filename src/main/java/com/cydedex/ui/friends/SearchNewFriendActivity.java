/*
 * Searches users by the text typed in an action-bar SearchView, loads results page by page into a
 * pull-to-refresh list, and opens AddFriendFragment inside StandardActivity for a tapped contact.
 * Submitting a query clears the adapter, turns paging back on and requests from index 0. Each
 * pull-up requests again starting at the adapter's current count, so pages are appended in order.
 * The callback dismisses the loading dialog, appends the page, and turns paging off once the
 * adapter holds totalCount items. searchView is assigned only in onCreateOptionsMenu, so
 * searchFriends relies on the menu having been created first.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.List;

public class SearchNewFriendActivity extends BaseActivity2 implements AdapterView.OnItemClickListener {

    private SearchView searchView; //search control
    private SearchView.SearchAutoComplete searchEditText; //search input edit text
    private PullToRefreshListView resultList;
    private ContactAdapter adapter;
    /**
     * Replaced on each search call; the callback dismisses whichever dialog was shown last.
     */
    private Dialog loadingDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_addfriend_layout);
        adapter = new ContactAdapter(this, null);
        resultList = (PullToRefreshListView) findViewById(R.id.addfriend_contact_list);
        resultList.setAdapter(adapter);
        resultList.setDividerDrawable(null);
        // Only pull-up, i.e. loading the next page, is enabled; searches themselves start from
        // query submit.
        resultList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        resultList.setOnItemClickListener(this);
        resultList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down does no work and just ends the refresh indicator.
                resultList.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The number of rows already loaded is the next offset, e.g. 20 rows loaded means
                // the next request starts at 20.
                searchFriends(adapter.getCount());
            }
        });
        // Hides the title so the search view has the bar to itself.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions here count one leading row ahead of the adapter's items, so position 1 maps to
        // adapter item 0 and position 0 is ignored.
        if (position >= 1) {
            ContactInfoEx info = adapter.getItem(position - 1);
            if (null != info) {
                Intent intent = new Intent(this, StandardActivity.class);
                intent.putExtra("extra_fragment", AddFriendFragment.class);
                // Only the contact part of the search result is passed on.
                intent.putExtra("extra_contact_info", info.contact);
                startActivity(intent);
            }
        }
    }

    /**
     * Binds each result row to the contact's display name and avatar.
     */
    class ContactAdapter extends ResourceItemAdapter<ContactInfoEx> {
        public ContactAdapter(Context context, List<ContactInfoEx> items) {
            super(context, items, R.layout.item_contact_info);
        }

        @Override
        public void bindView(ViewHelper helper, ContactInfoEx bean, ContactInfoEx extra) {
            helper.setText(R.id.tv_friend_name, bean.contact.showName());
            SimpleDraweeView iv_custom_photo = (SimpleDraweeView) helper.findView(R.id.iv_user_photo);
            // When extra is a different object than bean, the avatar is first reset to the default
            // picture, so a contact with no usable photoid ends up showing the default.
            if (bean != extra) {
                iv_custom_photo.setActualImageResource(R.drawable.default_user_photo);
            }
            // Accounts of this platform type always request an image from photoid; other accounts
            // do so only when photoid is non-empty and otherwise keep the current image.
            if (bean.contact.getAccountType() == SocialPlatform.MESAHRE) {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(bean.contact.photoid), iv_custom_photo);
            } else {
                if (!TextUtils.isEmpty(bean.contact.photoid)) {
                    ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(bean.contact.photoid), iv_custom_photo);
                }
            }
        }
    }

    protected void searchFriends(final int startIndex) {
        loadingDialog = DialogUtils.showLoadingDialog(this);
        // The query is read from the SearchView at request time, so a pull-up uses whatever text
        // is in the box now, not necessarily the text that produced the earlier pages.
        FriendApi.searchUsers(searchView.getQuery().toString(), startIndex, new FriendApi.ContactInfoExListCallback() {

            @Override
            public void onContactInfoListResult(int result, List<ContactInfoEx> friendsArray, int totalCount) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                resultList.onRefreshComplete();
                if (ErrorCodes.isSuccessCode(result)) {
                    adapter.addAll(friendsArray);
                    adapter.notifyDataSetChanged();
                    // E.g. totalCount 45 with pages of 20, 20 and 5: after the third page the
                    // count is 45, so pull-up is switched off.
                    if (adapter.getCount() >= totalCount) {
                        resultList.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    // The "not found" toast appears only when the first page is empty; an empty
                    // later page adds nothing and shows no message.
                    if (startIndex == 0 && TextUtil.isListEmpty(friendsArray)) {
                        ResourceHelper.showShortToastRes(R.string.tip_people_friend_not_exist);
                    }
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_friend, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_add_friend);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        this.setupSearchView();
        return true;
    }

    /**
     * Styles the search view and attaches the query listener
     */
    private void setupSearchView() {
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // Looks the inner text field up by its resource name; if no such id exists, the styling
        // below is skipped.
        int textViewID = getResources().getIdentifier(
                "search_src_text", "id", getPackageName());
        searchEditText = (SearchView.SearchAutoComplete) searchView
                .findViewById(textViewID);
        if (searchEditText != null) {
            searchEditText.setHintTextColor(getResources().getColor(R.color.text_color_gray));
            searchEditText.setTextColor(getResources().getColor(R.color.text_color_black));
            searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            searchEditText.setHint(getResources().getString(R.string.txt_people_addfriend_hint_emailname));
        }
        LinearLayout linearLayout = (LinearLayout) searchView.findViewById(R.id.search_bar);
        linearLayout.setBackgroundResource(R.drawable.edit_normal);
        linearLayout.setClickable(true);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(R.id.search_plate);
        @SuppressWarnings("deprecation")
        LinearLayout.LayoutParams mSearchPlateParams = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();
        LinearLayout mSearchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        @SuppressWarnings("deprecation")
        LinearLayout.LayoutParams mSearchEditFrameParams = (LinearLayout.LayoutParams) mSearchEditFrame.getLayoutParams();
        // Zeroes the side margins of the edit frame, then hides it.
        mSearchEditFrameParams.leftMargin = 0;
        mSearchEditFrameParams.rightMargin = 0;
        mSearchEditFrame.setLayoutParams(mSearchEditFrameParams);
        mSearchEditFrame.setVisibility(View.GONE);
        searchPlate.setLayoutParams(mSearchPlateParams);
        // No submit button is shown; a search is submitted through the keyboard action, which
        // reaches onQueryTextSubmit.
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(queryListener);
        searchView.findViewById(R.id.search_badge).setVisibility(View.GONE);
        searchView.findViewById(R.id.search_button).setVisibility(View.GONE);
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty query shows a toast and returns false.
            if (TextUtils.isEmpty(query)) {
                ResourceHelper.showShortToastRes(R.string.tip_not_null);
            } else {
                // Clears old results and re-enables pull-up, which an earlier search may have
                // turned off, before requesting page 0.
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
                resultList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                searchFriends(0);
                hideKeyboard();
                searchView.setFocusable(false);
                return true;
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default handling; no request is
            // made until submit.
            return false;
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever view holds
        // focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
