/*
 * Shows a download progress dialog whose progress bar and title switch to a failed state with an
 * error icon and an OK button. Callers register a click listener and then show the dialog;
 * onCreate picks the layout, sizes the window and looks up the views, and only after that can
 * setProgress and switchView be used. Both buttons share the one listener, so it must tell them
 * apart by view id.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;

/**
 * Dialog that shows download progress and switches to a failed state. Its content comes from the
 * layout id or view given to the constructor, or from dlg_download_progress when neither is given.
 */
public class HProgressDlg extends Dialog {

    private TextView    mTvTitle;
    private TextView    mVCancel;
	private TextView    mVOk;
	private ProgressBar mProgressBar;
	private ImageView   mIvFailed;
	private View        mVLine;
    
	/**
	 * Stays -1 when a view is passed in, which lets onCreate fall through to mLayoutView.
	 */
	private int     mLayoutResID = -1;
    private View    mLayoutView = null;
    
    private View.OnClickListener listener;

    public HProgressDlg (Context context) {
    	super(context);
    	mLayoutResID = R.layout.dlg_download_progress;
    }
    
    public HProgressDlg (Context context, int layoutResID) {
    	super(context);
    	mLayoutResID = layoutResID;
    }

    public HProgressDlg (Context context, View layoutView) {
    	super(context);
    	mLayoutView = layoutView;
    }
    
    protected void initView() {
    	mTvTitle = (TextView)findViewById(R.id.title);
    	mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
    	mIvFailed = (ImageView)findViewById(R.id.iv_failed);
    	mVLine = findViewById(R.id.line_v);
        mVCancel = (TextView)findViewById(R.id.btn_cancel);
        mVOk = (TextView)findViewById(R.id.btn_ok);

        mVCancel.setOnClickListener(listener);
        mVOk.setOnClickListener(listener);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, since window features must be requested before content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A positive layout id wins over a view; if neither is set, no content is set and
		// initView's lookups return null.
		if (mLayoutResID > 0) {
			setContentView(mLayoutResID);
		}
		else if (mLayoutView != null) {
			setContentView(mLayoutView);
		}
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.horizontalMargin = 600;
        getWindow().setAttributes(lp);
        
        // Runs after setContentView because findViewById needs the content in place; it reads
        // listener once here.
        initView();
	}
	
	/**
	 * Has effect only if called before the dialog is created, as initView copies the listener onto
	 * the buttons then.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		listener = l;
	}
	
	/**
	 * Needs onCreate to have run, otherwise mProgressBar is still null.
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}
	
	public void switchView(boolean bFailed) {
		if (bFailed) {
			mTvTitle.setText(R.string.txt_download_failed);
		}
		else {
			mTvTitle.setText(R.string.txt_download_downloading);
		}
		mProgressBar.setVisibility(bFailed ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps the icon's space in the downloading state.
		mIvFailed.setVisibility(bFailed ? View.VISIBLE : View.INVISIBLE);
		mVLine.setVisibility(bFailed ? View.VISIBLE : View.GONE);
		// Cancel text is accent-coloured while downloading and grey once failed.
		int color = CydedexApp.getAppContext().getResources().getColor(R.color.text_color_accent);
		if (bFailed) {
			color = CydedexApp.getAppContext().getResources().getColor(R.color.text_color_gray);
		}
		mVCancel.setTextColor(color);
		mVOk.setVisibility(bFailed ? View.VISIBLE : View.GONE);
	}
}
