/*
 * Shows a selectable list of countries with their dialling codes, grouped under initial letters,
 * and returns the tapped entry to the caller. initViewsAndEvents wires up the list, adapter and
 * side letter bar. loadCountryList then reads a Chinese or English JSON resource, builds
 * CountryCodeItem objects, and gives each a sort letter and sorts them before handing them to the
 * adapter. The section lookups scan the adapter's current items in order, so they depend on that
 * sort: the adapter uses them to put a letter header on a group's first row and a bottom line on
 * its last. Touching a letter on the side bar jumps the list to that letter's first row.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.contactlist.Character2Spell;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodeActivity extends BaseActivity2 implements AdapterView.OnItemClickListener, SectionIndexer {
	private ListView listView;
	private CountryListAdapter adapter;
	private SideBar sideBar;
	private TextView sectionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_country_code);
		setTitle(R.string.txt_region);

		listView = (ListView) findViewById(R.id.list_view);
		// The adapter starts with no items; they arrive from loadCountryList at the end of this
		// method.
		adapter = new CountryListAdapter(mContext, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		sideBar = (SideBar) findViewById(R.id.contact_list_sidebar);
		sectionDialog = (TextView) findViewById(R.id.contact_list_dialog);
		// The side bar shows the letter being touched in this text view.
		sideBar.setTextView(sectionDialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = getPositionForSection(s.charAt(0));
				// -1 means no row starts with that letter, so the list stays where it is.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});

		loadCountryList();
	}

	/**
	 * Picks the resource from the current language and parses each entry of its "data" array into
	 * an item with region, code and country. A JSONException stops parsing at the failing entry
	 * but keeps the items built before it.
	 */
	private void loadCountryList() {
		JSONObject jsonObject;
		if (TextUtil.isChineseLanguage()) {
			jsonObject = JsonUtils.loadJsonResource(this, R.raw.country_list_zh);
		} else {
			jsonObject = JsonUtils.loadJsonResource(this, R.raw.country_list_en);
		}
		List<CountryCodeItem> items = new ArrayList<CountryCodeItem>();
		try {
			JSONArray dataArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < dataArray.length(); ++i) {
				JSONObject obj = dataArray.getJSONObject(i);
				String region = obj.getString("region");
				String code = obj.getString("code");
				String country = obj.getString("country");
				CountryCodeItem item = new CountryCodeItem(region, code, country);
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When no item was built, the adapter keeps its previous contents.
		if (!TextUtil.isListEmpty(items)) {
			sortAndAssignLetters(items);
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	/**
	 * Returns the index of the first item whose upper-cased sort letter equals the given
	 * character, or -1 when the list is empty or has no match; with sort letters A, A, B, asking
	 * for 'B' returns 2.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (adapter.getItems() != null && adapter.getItems().size() > 0) {
			for (int i = 0; i < adapter.getItems().size(); i++) {
				String sortLetters = adapter.getItems().get(i).getSortLetters();
				char firstChar = sortLetters.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Uses the character code of the item's sort letter as its section number, e.g. 65 for "A", or
	 * 0 when there are no items; bindView passes this value back into the position lookups.
	 */
	@Override
	public int getSectionForPosition(int position) {
		List<CountryCodeItem> items = adapter.getItems();
		return (items != null && items.size() != 0) ? (int) items.get(position).getSortLetters().charAt(0) : 0;
	}

	/**
	 * 获取该字母下最后一次出现的位置
	 */
	public int lastPositionForSection(int section) {
		// Scans from the end so the first match is the group's last row; with letters A, A, B,
		// section 'A' gives 1.
		if (adapter.getItems() != null && adapter.getItems().size() > 0) {
			for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
				String sortLetters = adapter.getItems().get(i).getSortLetters();
				char firstChar = sortLetters.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 为每一项设置排序字母，然后按国家名称排序
	 */
	private List<CountryCodeItem> sortAndAssignLetters(List<CountryCodeItem> data) {
		// Each country name is converted to pinyin by Character2Spell, and its first character,
		// upper-cased, becomes the sort letter. Anything outside A to Z, such as a digit, becomes
		// "#".
		for (int i = 0; i < data.size(); i++) {
			// 汉字转换成为拼音
			String pinyin = Character2Spell.getPinYin(data.get(i).mCountry);
			// 取首字符
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				data.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				data.get(i).setSortLetters("#");
			}
		}

		// Under Chinese the names are ordered by a collator for the China locale; otherwise plain
		// String.compareTo orders them by character code.
		if (TextUtil.isChineseLanguage()) {
			ChineseCollatorComparator comparator = new ChineseCollatorComparator();
			Collections.sort(data, comparator);
		} else {
			CountryNameComparator comparator = new CountryNameComparator();
			Collections.sort(data, comparator);
		}
		return data;
	}

	/**
	 * Binds each row's country name and chooses its header and divider lines from the row's place
	 * in its letter group.
	 */
	class CountryListAdapter extends ResourceItemAdapter<CountryCodeItem> {
		public CountryListAdapter(Context context, List<CountryCodeItem> items) {
			super(context, items, R.layout.item_country_code_info_with_sidebar);
		}

		@Override
		public void bindView(ViewHelper helper, CountryCodeItem item, CountryCodeItem lastItem) {
			helper.setText(R.id.item_country_name, item.mCountry);

			// The item's list position is mapped to its section character, and that character is
			// then used to find the group's first and last rows.
			int position = indexOf(item);
			int sectionId = getSectionForPosition(position);
			int lastPosition = position;

			// Only the first row of a group shows the letter header; with letters A, A, B the
			// header shows on rows 0 and 2.
			if (position == getPositionForSection(sectionId)) {
				helper.findView(R.id.item_alphabet).setVisibility(View.VISIBLE);
				helper.setText(R.id.item_alphabet, item.getSortLetters());
			} else {
				helper.findView(R.id.item_alphabet).setVisibility(View.GONE);
			}

			// Every row shows the top line; only a group's last row also shows the bottom line.
			if (lastPosition == lastPositionForSection(sectionId)) {
				helper.findView(R.id.top_line).setVisibility(View.VISIBLE);
				helper.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
			} else {
				helper.findView(R.id.top_line).setVisibility(View.VISIBLE);
				helper.findView(R.id.bottom_line).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns the tapped item under "result_country_code_item" with RESULT_OK and closes the
	 * screen; when there are no items nothing happens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null && !TextUtil.isListEmpty(adapter.getItems())) {
			Intent result = new Intent();
			result.putExtra("result_country_code_item", adapter.getItems().get(position));
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Orders items by country name with a Collator for Locale.CHINA, fetching the collator on each
	 * comparison.
	 */
	@SuppressWarnings("rawtypes")
	public class ChineseCollatorComparator implements Comparator {
		@Override
		public int compare(Object thiz, Object another) {
			CountryCodeItem thizInfo = (CountryCodeItem) thiz;
			CountryCodeItem anotherInfo = (CountryCodeItem) another;
			return compareByCollator(thizInfo, anotherInfo);
		}

		public int compareByCollator(CountryCodeItem thizInfo, CountryCodeItem anotherInfo) {
			Collator collator = Collator.getInstance(Locale.CHINA);
			return collator.compare(thizInfo.mCountry, anotherInfo.mCountry);
		}
	}

	/**
	 * Orders items by country name with String.compareTo; String.valueOf turns a null name into
	 * "null", so the comparison doesn't throw.
	 */
	@SuppressWarnings("rawtypes")
	public class CountryNameComparator implements Comparator {
		@Override
		public int compare(Object thiz, Object another) {
			CountryCodeItem thizInfo = (CountryCodeItem) thiz;
			CountryCodeItem anotherInfo = (CountryCodeItem) another;
			return compareByString(thizInfo, anotherInfo);
		}

		public int compareByString(CountryCodeItem thizInfo, CountryCodeItem anotherInfo) {
			return String.valueOf(thizInfo.mCountry).compareTo(String.valueOf(anotherInfo.mCountry));
		}
	}
}
