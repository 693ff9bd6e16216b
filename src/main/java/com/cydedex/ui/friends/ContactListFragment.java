/*
 * Shows the user's contacts as an alphabetized pull-to-refresh list with two fixed header rows: a
 * help-chat entry with an unread badge, and a friend-requests entry with a count. Contacts come
 * from ContactCache.syncContacts. Each successful result loses the entry matching the stored
 * support id, gets a first-letter sort key from its pinyin, and is sorted before the adapter shows
 * it. The SectionIndexer methods scan the adapter items by that key, so the side letter bar can
 * jump to a letter and each row can decide whether to show a letter heading and a divider. Reloads
 * come from onStart, pull-to-refresh, a delayed second load, two broadcasts and the event-bus
 * messages 203, 204 and 309.
 */
package com.cydedex.ui.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.ContactCache;
import com.cydedex.data.ContactInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.BadgeViewEx;
import com.cydedex.support.widget.CircleNum;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通讯录联系人界面
 */
@SuppressLint("ValidFragment")
public class ContactListFragment extends SwipeBackFragment implements OnClickListener, OnItemClickListener, SectionIndexer, OnRefreshListener
{

	private ContactAdapter adapter;
	/**
	 * Filled lazily by getContactCache; null until the first load asks for it.
	 */
	private ContactCache friendManager;
	private SideBar sideBar;
	private TextView dialogText;
	private PullToRefreshListView listView;
	/**
	 * Count bubble in the friend-requests header, shown only while the request count is above
	 * zero.
	 */
	private CircleNum newFriendNum;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to run and add the add-friend item.
		setHasOptionsMenu(true);
	}

	/**
	 * Set in createContentView; initViews looks up all its child views from it, so it must be
	 * inflated before initViews runs.
	 */
	private View contentView;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		contentView = inflater.inflate(R.layout.fragment_contact_list, container, false);

		return contentView;
	}

	@Override
	protected void initViews()
	{
		setTitleRes(R.string.txt_contacts);

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(BrandConfig.friendsListChangedAction);
		myIntentFilter.addAction(BrandConfig.chatNewMsgAction);
		// Paired with the unregisterReceiver call in onDestroy.
		getContext().registerReceiver(friendReceiver, myIntentFilter);

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		listView = (PullToRefreshListView) contentView.findViewById(R.id.contact_listview);
		newFriendHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_people_header, null);
		sideBar = (SideBar) contentView.findViewById(R.id.contact_list_sidebar);
		dialogText = (TextView) contentView.findViewById(R.id.contact_list_dialog);
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{

			@Override
			public void onTouchingLetterChanged(String s)
			{
				// 该字母首次出现的位置
				int position = getPositionForSection(s.charAt(0));
				// -1 means no contact has this letter, so the list keeps its current scroll
				// position.
				if (position != -1)
				{
					((ListView) listView.getRefreshableView()).setSelection(position);
				}

			}
		});

		helperHeader = LayoutInflater.from(getActivity()).inflate(R.layout.lv_header_cydedex_helper, null);
		helperIcon = helperHeader.findViewById(R.id.civ_icon_cydedex_helper);
		// Attached to the helper icon and hidden until refreshUnreadBadge finds the unread flag
		// set.
		unreadBadge = new BadgeViewEx(getActivity());
		unreadBadge.setTargetView(helperIcon);
		unreadBadge.setBadgeMargin(20, 0, 0, 0);
		unreadBadge.setVisibility(View.GONE);

		newFriendNum = (CircleNum) newFriendHeader.findViewById(R.id.newfriend_num);
		ListView lv = (ListView) listView.getRefreshableView();
		// The helper header is added first, so it sits above the friend-requests header.
		lv.addHeaderView(helperHeader);
		lv.addHeaderView(newFriendHeader);
		// Starts with no items; the sync callback in loadContacts fills it.
		adapter = new ContactAdapter(activity, null);
		listView.setAdapter(adapter);
       
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		
		// The first load passes isManual true, which keeps its callback from refreshing the badge.
		// The load posted 2000 ms later passes false, so that result can refresh the badge when a
		// live-chat support id is stored.
		loadContacts(true);
		loadNewFriends(false);
		listView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				loadContacts(false);
			};
		}, 2000);

		newFriendHeader.setOnClickListener(this);
		helperHeader.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle data)
	{
	}

	private List<ContactInfo> newFriends = new ArrayList<ContactInfo>();
	private View newFriendHeader;
	private BadgeViewEx unreadBadge;
	private View helperHeader;
	private View helperIcon;

	/**
	 * Opens StandardActivity, which receives the NewFriendFragment class in the extra_fragment
	 * extra.
	 */
	private void openNewFriends()
	{
		 Intent intent = new Intent(activity, StandardActivity.class);
		 intent.putExtra("extra_fragment",
		 NewFriendFragment.class);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 activity.startActivity(intent);
	}

	private void openCydedexHelper()
	{
		BrowserLauncher.openLiveChat(activity);
	}

	/**
	 * Returns false when no ContactCache is available; otherwise it returns what syncContacts
	 * returns. onRefresh uses a false result to stop the pull-to-refresh spinner itself. The
	 * callback does nothing when the fragment is inactive or the list is null, and in that case
	 * the spinner is not stopped there either.
	 */
	private boolean loadContacts(boolean isManual)
	{
		ContactCache friendManager = getContactCache();
		if (friendManager == null)
		{
			return false;
		}

		return friendManager.syncContacts(true, isManual, new ContactCache.ContactsSyncCallback()
		{
			@Override
			public void onContactsSynced(int errCode, List<ContactInfo> contacts)
			{
				if (isStateActive() && contacts != null)
				{
					listView.onRefreshComplete();
					if (ErrorCodes.isSuccessCode(errCode))
					{
						// The support account is removed before sorting, so it never gets a sort
						// key or a row.
						removeSupportContact(contacts);
						sortContacts(contacts);
						adapter.setItems(contacts);
						adapter.notifyDataSetChanged();

						// The badge is refreshed only for non-manual loads, and only when a
						// live-chat support id is stored.
						if (UserPrefs.getString("livechat_support_id", null) != null && !isManual) refreshUnreadBadge();
					}

				}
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
	 * Fetches pending friend requests. On success it replaces newFriends and updates the count
	 * bubble, the has_new_friend preference and event 309, which this fragment's own
	 * onEventBusMessage also receives. For example, 3 requests give the text "3", a visible bubble
	 * and the flag true, while 0 requests hide the bubble.
	 */
	private boolean loadNewFriends(boolean manually)
	{
		ContactCache friendManager = getContactCache();
		if (friendManager == null) { return false; }

		return friendManager.refreshContacts(manually, new ContactCache.ContactsLoadCallback()
		{
			@Override
			public void onContactsLoaded(int errCode, List<ContactInfo> contacts)
			{
				Logger.debug("newfriends=============" + contacts + ",size=" + (contacts == null ? 0 : contacts.size()));
				if (isStateActive())
				{
					if (ErrorCodes.isSuccessCode(errCode))
					{
						if (!newFriends.isEmpty())
						{
							newFriends.clear();
						}
						if (!TextUtil.isListEmpty(contacts))
						{
							for (ContactInfo contactInfo : contacts)
							{
								newFriends.add(contactInfo);
							}
						}

						newFriendNum.setVisibility(newFriends.size() > 0 ? View.VISIBLE : View.GONE);
						newFriendNum.setText(String.valueOf(newFriends.size()));
						UserPrefs.putBoolean("has_new_friend", newFriends.size() > 0);
						// 309: 是否有新的好友请求
						PermissionEventBus.post(new EventMessage(309, Boolean.valueOf(newFriends.size() > 0)));
					}
					// Runs even when the request failed, in which case the bubble keeps its old
					// state.
					newFriendNum.invalidate();
				}
			}

		});
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView)
	{
		// The result of the new-friends load is not checked; only the contact load decides whether
		// the spinner is stopped here.
		loadNewFriends(false);
		if (!loadContacts(false))
		{
			listView.onRefreshComplete();
		}
	}

	@Override
	public Object[] getSections()
	{
		return new Object[0];
	}

	/**
	 * 根据首字母的ASCII码获取该字母在列表中第一次出现的位置
	 */
	@Override
	public int getPositionForSection(int section)
	{
		// Scans forward, comparing the upper-cased first character of each sort key with the
		// section's character code. Example: keys A, A, B with section 'B' (66) return 2. The
		// index counts from the first contact, so the two header rows are not included.
		if (adapter.getItems() != null && adapter.getItems().size() > 0)
		{
			for (int i = 0; i < adapter.getItems().size(); i++)
			{
				char firstChar = adapter.getItems().get(i).getSortLetters().toUpperCase().charAt(0);
				if (firstChar == section)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * 根据首字母的ASCII码获取该字母在列表中最后一次出现的位置
	 */
	public int getLastPositionForSection(int section)
	{
		if (adapter.getItems() != null && adapter.getItems().size() > 0)
		{
			for (int i = adapter.getItems().size() - 1; i >= 0; i--)
			{
				char firstChar = adapter.getItems().get(i).getSortLetters().toUpperCase().charAt(0);
				if (firstChar == section)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 获取首字母的ASCII码
	 */
	@Override
	public int getSectionForPosition(int position)
	{
		// Returns 0 for an empty list. The key is not upper-cased here, but sortContacts only ever
		// stores an upper-case letter or "#".
		List<ContactInfo> names = adapter.getItems();
		if (null == names || names.size() == 0)
		{
			return 0;
		}

		return (int) names.get(position).getSortLetters().charAt(0);
	}

	@Override
	public void onClick(View v)
	{
		// Header views are matched by identity against the instances inflated in initViews.
		if (v == helperHeader)
		{
			openCydedexHelper();
		}
		else if (v == newFriendHeader)
		{
			openNewFriends();
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Both lists are reloaded each time the fragment starts, in addition to the loads started
		// in initViews.
		loadContacts(false);
		loadNewFriends(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getContext().unregisterReceiver(friendReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-reads the unread flag so the badge reflects messages read elsewhere.
		refreshUnreadBadge();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The header rows were added without data objects, so getItem yields null for them and
		// their clicks are left to onClick.
		Object item = parent.getAdapter().getItem(position);
		if (item == null)
			return;
		ContactInfo contactInfo = (ContactInfo) item;
		Intent intent = new Intent(getActivity(), FriendProfileActivity.class);
		intent.putExtra("extra_contact_info", contactInfo);
		getActivity().startActivity(intent);
	}

	/**
	 * Hides the badge first, then shows it only when has_unread_message is true. Callers are
	 * onResume, the new-message broadcast and non-manual contact syncs.
	 */
	private void refreshUnreadBadge()
	{
		unreadBadge.setVisibility(View.GONE);
		if (UserPrefs.getBoolean("has_unread_message", false))
		{
			unreadBadge.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	BroadcastReceiver friendReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both actions are checked separately, so an intent matching either one triggers only
			// its own branch.
			if (action.equals(BrandConfig.friendsListChangedAction))
			{
				loadContacts(false);
				loadNewFriends(false);
			}
			if (action.equals(BrandConfig.chatNewMsgAction))
			{
				refreshUnreadBadge();
			}
		}
	};

	/**
	 * Removes at most one contact: the first whose id equals the stored support_list_id. The break
	 * right after remove is required, because continuing the for-each loop after removing an
	 * element would make the list iterator throw ConcurrentModificationException. Nothing is
	 * removed when no support id is stored.
	 */
	public void removeSupportContact(List<ContactInfo> contacts){
		String supportId = UserPrefs.getString("support_list_id", null);
		if(supportId != null){
			for(ContactInfo contactInfo : contacts){
				if(contactInfo.id.equals(supportId)){
					contacts.remove(contactInfo);
					break;
				}
			}
		}
	}
	
	/**
	 * 为联系人设置首字母并按首字母排序
	 */
	private List<ContactInfo> sortContacts(List<ContactInfo> contacts)
	{
		for (int i = 0; i < contacts.size(); i++)
		{

			// 汉字转换成拼音
			String selling = contacts.get(i).showName();
			String pinyin = characterParser.getSelling(selling);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]"))
			{
				contacts.get(i).setSortLetters(sortString.toUpperCase());
			}

			else
			{
				contacts.get(i).setSortLetters("#");
			}
		}
		// 根据a-z进行排序源数据
		Collections.sort(contacts, pinyinComparator);
		return contacts;

	}

	/**
	 * Each row shows a name, the about text and a photo. The letter heading appears on the first
	 * row of a letter group, and the divider is hidden on the last row.
	 */
	class ContactAdapter extends ResourceItemAdapter<ContactInfo>
	{

		public ContactAdapter(Context context, List<ContactInfo> items)
		{
			super(context, items, R.layout.item_contact_info_with_sidebar);
		}

		@Override
		public void bindView(ViewHelper helper, ContactInfo item, ContactInfo lastItem)
		{

			helper.setText(R.id.tv_friend_name, item.showName());
			helper.setText(R.id.tv_friend_whatsup, item.about);

			SimpleDraweeView photo = (SimpleDraweeView) helper.findView(R.id.iv_user_photo);
			if (item != lastItem)
			{
				photo.setActualImageResource(R.drawable.default_user_photo);
			}

			// Accounts of type MESAHRE always request an image URL from photoid. Other accounts
			// request one only when photoid is non-empty, and otherwise keep the placeholder.
			if (item.getAccountType() == SocialPlatform.MESAHRE)
			{
				ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.photoid), photo);
			}
			else
			{
				if (!TextUtils.isEmpty(item.photoid))
				{
					ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.photoid), photo);
				}
			}

			// Example with keys A, A, B: the item at index 2 gives section 66 and first position
			// 2, so its heading "B" shows; its last position is also 2, so its divider is hidden.
			// The item at index 0 shows heading "A" and keeps its divider, because the last A is
			// at index 1.
			int section = getSectionForPosition(indexOf(item));
			int position = getPositionForSection(section);
			
			if (indexOf(item) == position)
			{
				helper.findView(R.id.item_alphabet).setVisibility(View.VISIBLE);
				helper.setText(R.id.item_alphabet, item.getSortLetters());
			}
			else
			{
				helper.findView(R.id.item_alphabet).setVisibility(View.GONE);
			}

			if (indexOf(item) == getLastPositionForSection(section))
			{
				helper.findView(R.id.bottom_line).setVisibility(View.GONE);
			}
			else
			{
				helper.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Item id 7 is the value matched in onOptionsItemSelected.
		menu.add(0, 7, 0, getString(R.string.txt_people_add_friend)).setIcon(R.drawable.menu_icon_addfreind)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 7:
			// Falls through to return true, marking the selection as handled.
			startActivity(new Intent(getActivity(), SearchNewFriendActivity.class));
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean needsEventBus()
	{
		return true;
	}

	@Override
	protected void onEventBusMessage(EventMessage em)
	{
		// Message 309 takes the bubble's visibility from its Boolean payload but takes the text
		// from this fragment's own newFriends list. Messages 203 and 204 reload only the contacts.
		super.onEventBusMessage(em);

		Logger.info("ContactFragment -- onEventComming() -- what = " + em.what);
		switch (em.what)
		{
		// 309: 是否有新的好友请求
		case 309:
			Boolean isNewMessage = (Boolean) em.obj;
			newFriendNum.setVisibility(isNewMessage ? View.VISIBLE : View.GONE);
			newFriendNum.setText(String.valueOf(newFriends.size()));
			break;
		// 203/204: 联系人列表需要刷新
		case 203:
		case 204:
			loadContacts(false);
			break;
		default:
			break;

		}
	}
}
