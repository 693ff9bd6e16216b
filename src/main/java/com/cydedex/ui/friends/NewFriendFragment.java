/*
 * Lists pending friend requests. The user can tap a row to open its profile, tap the add button to
 * accept, or long-press and confirm to delete. Requests come from ContactCache.refreshContacts
 * into the requests list that the adapter wraps. After each load or change, updateRequestState
 * toggles the empty state, stores has_new_friend and posts event 309. Accepting or deleting goes
 * through FriendApi.respondToRequest; on success that posts 201 or 202 with the contact, and this
 * fragment's event handler then removes the matching request by id.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.ContactCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class NewFriendFragment extends SwipeBackFragment{

	private ContactCache friendManager;
	private ListView listView;
	private NewFriendAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled in place and
	 * followed by notifyDataSetChanged rather than replaced.
	 */
	private List<ContactInfo> requests;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		
		return inflater.inflate(R.layout.fragment_friend_add_request, null);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.title_people_friend_requests);
		initList();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}


	
	private void initList(){
		
		listView = (ListView) findView(R.id.friend_request_list);
		
		initLoadingViews(listView);
		
		
		requests=new ArrayList<ContactInfo>();
		adapter = new NewFriendAdapter(getContext(), requests);
		listView.setAdapter(adapter);
		listView.setFooterDividersEnabled(false);
		// Runs while requests is still empty, so the empty state shows and has_new_friend is false
		// until the load returns.
		updateRequestState();
		loadRequests(false);
	}

	
	
	/**
	 * On failure the old requests are kept, but the adapter is still notified and the request
	 * state is recomputed.
	 */
	private boolean loadRequests(boolean isManual){
		showLoading();
		ContactCache friendManager = getContactCache();
		if (friendManager == null) { return false; }
		return friendManager.refreshContacts(isManual, new ContactCache.ContactsLoadCallback() {
			@Override
			public void onContactsLoaded(int errCode, List<ContactInfo> contacts) {
				showContent();
				if(ErrorCodes.isSuccessCode(errCode)){

					if(!requests.isEmpty()){
						requests.clear();
					}
					if(!TextUtil.isListEmpty(contacts)){
						requests.addAll(contacts);
					}
				}
				adapter.notifyDataSetChanged();
				updateRequestState();

			}

		});
	}
	
	
	private ContactCache getContactCache()
	{
		if (friendManager == null)
		{
			friendManager = ContactCache.getInstance();
		}

		return friendManager;
	}
	
	/**
	 * 适配器
	 */
	public class NewFriendAdapter extends ArrayAdapter<ContactInfo>{
		
		private LayoutInflater inflater;

		public NewFriendAdapter(Context context, List<ContactInfo> objects) {
			super(context, R.layout.item_new_people, objects);
			inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View result;
			// A new row is inflated on every call, without using convertView, so every listener is
			// bound again each time.
			result = inflater.inflate(R.layout.item_new_people, parent, false);
			bindView(result, position);
			return result;
		}
		
		public void bindView(View rootView, int position){
			final ContactInfo contact = getItem(position);
			if(contact!=null){
				TextView nameText = (TextView) rootView.findViewById(R.id.tv_friend_name);
				nameText.setText(contact.showName());
				SimpleDraweeView contactScreenPhoto = (SimpleDraweeView) rootView.findViewById(R.id.civ_friend_screen);
				ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), contactScreenPhoto);				
				rootView.findViewById(R.id.add_friend).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the add button accepts the request.
						handleRequest(contact,true);						
					}
				});
				rootView.findViewById(R.id.item_new_friend_container).setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						confirmDelete(contact);
						return true;
					}
				});
				rootView.findViewById(R.id.item_new_friend_container).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openProfile(contact);
					}
				});
			}
		}
	}
	
	
	/**
	 * Only the positive button deletes; any other button does nothing.
	 */
	private void confirmDelete(final ContactInfo contact){
		DialogUtils.showResConfirmCancelable(getContext(), R.string.confirm_delee, R.string.cancel, R.string.delete, true, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					handleRequest(contact,false);
					break;

				default:
					break;
				}
				
			}
		});
	}
	
	/**
	 * The loading dialog is dismissed for any result. The list is not changed here; the 201 or 202
	 * event posted on success removes the entry.
	 */
	private void handleRequest(final ContactInfo contact,final boolean accept){
		final Dialog loadingDialog = DialogUtils.showLoadingDialog(getContext());
		FriendApi.respondToRequest(contact.id, accept, new FriendApi.ResultCallback(){

			@Override
			public void onResult(int resultCode) {
				
				loadingDialog.dismiss();
				if(ErrorCodes.isSuccessCode(resultCode)){
					ResourceHelper.showShortToastRes(R.string.tip_operation_success);
					// 201: 已接受请求, 202: 已删除请求
					PermissionEventBus.post(new EventMessage(accept ? 201 :
						202, contact));
				}else{
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
				}
				
			}
			
		});
	}
	
	
	private void openProfile(ContactInfo contact){
		if(contact==null)
			return;
		Intent intent = new Intent(getContext(),FriendProfileActivity.class);
		intent.putExtra("extra_contact_info", contact);		
		intent.putExtra("extra_show_add_action", true);
		startActivity(intent);
		
	}
	
	
	/**
	 * With 2 requests this hides the empty state, stores true and posts 309 true. With none it
	 * shows the empty state and posts false.
	 */
	private void updateRequestState()
	{
		
		if(requests!=null&& requests.size()>0)
		{
			showEmptyState(false);
			UserPrefs.putBoolean("has_new_friend", true);
			PermissionEventBus.post(new EventMessage(309,Boolean.valueOf(true)));
		}else
		{
			showEmptyState(true);
			UserPrefs.putBoolean("has_new_friend", false);
			PermissionEventBus.post(new EventMessage(309,Boolean.valueOf(false)));
		}
	}
	
	@Override
	protected boolean needsEventBus() {
		return true;
	}
	
	@Override
	protected void onEventBusMessage(EventMessage em) {
		super.onEventBusMessage(em);
		// Removes the first request whose id matches the event's contact. The state is recomputed
		// even when no request matched.
		if(em.what == 201 || em.what == 202)
		{
			ContactInfo contact = (ContactInfo) em.obj;
			if(requests!=null){
				for(int i=0; i<requests.size(); i++){
					if(requests.get(i).id.equals(contact.id)){
						requests.remove(i);
						break;
					}
				}
				updateRequestState();
				adapter.notifyDataSetChanged();
			}
		}
	}
}
