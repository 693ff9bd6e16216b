package com.cydedex.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.settings.a.DebugSettingsFragment;

import java.util.Calendar;

public class AboutFragment extends SwipeBackFragment implements View.OnClickListener
{
	private TextView versionText;
	private TextView copyrightText;
	private TextTextItemView rateItem;
	private TextTextItemView featuresItem;
	private TextTextItemView serviceItem;
	private TextTextItemView privacyItem;

	private int clickCount = 0;
	private boolean isReleaseOnLine = false;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return (inflater.inflate(R.layout.fragment_about, null));
	}

	@Override
	protected void initViews()
	{
		versionText = (TextView) findView(R.id.tv_about_version);
		copyrightText = (TextView) findView(R.id.tv_copy_right);

		rateItem = (TextTextItemView) findView(R.id.item_rate);
		featuresItem = (TextTextItemView) findView(R.id.item_features);
		serviceItem = (TextTextItemView) findView(R.id.item_service);
		privacyItem = (TextTextItemView) findView(R.id.item_privacy_policy);

		// The current year fills the format placeholder of the rights string when the views are
		// set up.
		copyrightText.setText(String.format(getResources().getString(R.string.txt_about_rights), Calendar.getInstance().get(Calendar.YEAR)));

		// The features row is hidden, so its click listener has no visible effect.
		featuresItem.setVisibility(View.GONE);

		String[] version = CydedexApp.getVersionName().split("\\.");
		if (version != null && version.length > 0)
		{
			// For example, "2.4.1" ends in "1" (length 1) and counts as a release, while
			// "2.4.10523" ends in a five-character part and does not.
			isReleaseOnLine = version[version.length - 1].length() != 5;
			Logger.debug("isReleaseOnLine = " + isReleaseOnLine);
		}

		setListeners();
	}

	private void setListeners()
	{
		rateItem.setOnClickListener(this);
		featuresItem.setOnClickListener(this);
		serviceItem.setOnClickListener(this);
		privacyItem.setOnClickListener(this);

		copyrightText.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		setTitleRes(R.string.txt_more_about);
		// 应用常量
		final String appName = getResources().getString(R.string.app_name) + " ";
		final String appVersionName = CydedexApp.getVersionName();

		versionText.setText(appName + appVersionName);
	}

	private void openMarketPage()
	{
		// to Market
		Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets the store app open in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no app handles the market scheme, the failure is only logged and the screen stays
		// open.
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Logger.debug("No activity to open market page");
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.item_rate:
			openMarketPage();
			break;

		case R.id.item_service:
			BrowserLauncher.openAboutService(activity);
			break;

		case R.id.item_privacy_policy:
			BrowserLauncher.openPrivacyPolicy(activity);
			break;

		case R.id.tv_copy_right:
			// On release builds the counter still grows but nothing else happens. Otherwise taps 7
			// through 9 show the count in a toast, and the tenth opens debug settings and resets
			// the counter, so ten more taps are needed to open it again.
			clickCount++;
			if (clickCount >= 7 && !isReleaseOnLine)
			{
				ResourceHelper.showShortToast("按压次数：" + clickCount);
				if (clickCount >= 10)
				{
					startFragmentClass(DebugSettingsFragment.class);
					clickCount = 0;
				}
			}
			break;

		default:
			break;
		}
	}

}
