/*
 * Shows a preview of a contact passed in the fragment arguments and lets the user send a friend
 * request for it. onCreate reads the ContactInfo from the "extra_contact_info" argument. initViews
 * then finds the views, and showContact fills them from that contact, so the argument must be read
 * before the views are built. showContact also asks the shared ContactCache for the contact's id
 * and shows the add button only when the cache returns null. Tapping the photo opens a full-size
 * image browser, and tapping the add button calls FriendApi.fetchContactInfo and closes the page
 * on success.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.manager.ContactCache;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.result.ErrorCodes;
import com.cydedex.api.FriendApi;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 加好友预览页面，需要传递联系人信息
 * */

public class AddFriendFragment extends SwipeBackFragment implements View.OnClickListener {

	private SimpleDraweeView avatarView;
	private ContactCache friendManager;
	private TextTextItemView nicknameItem;
	private TextTextItemView usernameItem;
	private TextTextItemView genderItem;
	private TextTextItemView descriptionItem;
	private LinearLayout photoLayout;
	private LoadingBtn addButton;
	private ContactInfo contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in onCreate so the contact is set before initViews calls showContact, which reads
		// its fields directly.
		contact = (ContactInfo) getSerializableArg("extra_contact_info");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with a null parent, so the container's layout params are not applied to the
		// root view.
		return inflater.inflate(R.layout.activity_sendfriend_layout, null);
	}

	@Override
	protected void initViews() {
		
		setTitleRes(R.string.txt_people_add_friend);

		// Views must be found before showContact fills them.
		findViews();

		showContact();
	}

	@Override
	protected void initData(Bundle args) {

	}

	private void findViews(){
		photoLayout = (LinearLayout) findView(R.id.item_user_photo);
		avatarView = (SimpleDraweeView) findView(R.id.circleimageaddfriend);
		nicknameItem = (TextTextItemView) findView(R.id.item_nickname);
		usernameItem = (TextTextItemView) findView(R.id.item_user_name);
		genderItem = (TextTextItemView) findView(R.id.item_gender);
		descriptionItem = (TextTextItemView) findView(R.id.item_friend_description);
		addButton = (LoadingBtn) findView(R.id.addfriend_sumbit);
		addButton.setOnClickListener(this);
		photoLayout.setOnClickListener(this);
	}

	private void showContact(){
		usernameItem.setValueText(contact.username);
		descriptionItem.setValueText(contact.about);
		if(contact != null){
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), avatarView);

			// The nickname falls back to the username. For example, nickname "" and username "amy"
			// shows "amy". If both are empty, the item keeps whatever the layout set.
			if(!TextUtils.isEmpty(contact.nickname)){
				nicknameItem.setValueText(contact.nickname);
			}else if(!TextUtils.isEmpty(contact.username)){
				nicknameItem.setValueText(contact.username);
			}

			if(!TextUtils.isEmpty(contact.about)){
				descriptionItem.setValueText(contact.about);
			}
			// A gender of -1, or any value other than 0, 1 or 2, leaves the gender item unchanged,
			// because the switch has no default case.
			if(contact.gender != -1){
				// 0: 不便透露, 1: 男, 2: 女
				switch (contact.gender){
					case 0:
						genderItem.setValueText(R.string.txt_more_account_gender_hardtosay);
						break;
					case 1:
						genderItem.setValueText(R.string.male);
						break;
					case 2:
						genderItem.setValueText(R.string.female);
						break;
				}
			}
		}

		if(contact != null && !TextUtils.isEmpty(contact.photoid)) {
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), avatarView);
		}

		// The callback parameter shadows the contact field. A null result means the id is not in
		// the cache, so the add button stays visible, while a cached contact hides it.
		if(getContactCache() != null){
			getContactCache().getContactById(contact.id,
 new ContactCache.ContactItemCallback() {
				@Override
				public void onContact(ContactInfo contact) {
					addButton.setVisibility((contact == null) ? View.VISIBLE : View.GONE);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.item_user_photo:
				// The photo id is passed to the browser as the "image_id" extra. An empty id makes
				// the tap do nothing.
				String path = contact.photoid;
				//大图预览
				if(!TextUtils.isEmpty(path)) {
					Intent intentBig = new Intent(activity, com.cydedex.ui.activity.ImageBrowserActivity.class);
					intentBig.putExtra("image_id", path);
					startActivity(intentBig);
				}
				break;
			case R.id.addfriend_sumbit:
				// The loading state starts only when fetchContactInfo returns true. The callback
				// stops loading first, whether the result is success or error.
				if(FriendApi.fetchContactInfo(contact.id, new FriendApi.ContactInfoExCallback() {
					@Override
					public void onContactInfoResult(int err, ContactInfoEx fc) {
						addButton.stopLoading();
						if(ErrorCodes.isSuccessCode(err)){
							if(fc != null){
								// On success the field is replaced by the returned contact. The
								// toast appears only when the returned info says the contact is
								// not yet a friend. The page closes on any success code, even if
								// the returned info is null.
								contact = fc.contact;
							}
							if(fc != null && !fc.isFriend()){
								ResourceHelper.showShortToastRes(R.string.tip_people_add_friend_has_post);
							}
							goBack();
						}else{
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(err));
						}
					}
				})){
					addButton.startLoading();
				}
				break;
			default:break;
		}
	}

    /**
     * Fetches the ContactCache singleton on first use and keeps it in friendManager for later
     * calls.
     */
    private ContactCache getContactCache(){
        if(null == friendManager){
            friendManager = ContactCache.getInstance();
        }
        return friendManager;
    }
}
