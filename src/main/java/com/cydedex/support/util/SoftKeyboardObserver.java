/*
 * Watches the visible window height of an activity on every global layout pass and reports the
 * keyboard shown when it drops by more than 200 pixels and hidden when it grows by more than 200,
 * passing the size of the change.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardObserver
{
	private KeyboardListener listener;
	private View decorView;
	private int lastHeight;

	public SoftKeyboardObserver(Activity activity)
	{
		decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int currentHeight = rect.height();
				System.out.println(""+currentHeight);
				// A lastHeight of 0 marks the first pass; after that only changes over 200 move
				// the baseline, so smaller shifts are compared with the last reported height.
				if (lastHeight == 0)
				{  // 第一次测量，记录 lastHeight
					lastHeight = currentHeight;
				}
				else
				{
					if ( lastHeight != currentHeight )
					{
						if ((lastHeight - currentHeight) > 200)
						{
							// 如果本次测量高度比上次测量高度小，说明软键盘弹出了
							if (null != listener)
							{
								listener.onKeyboardShown(lastHeight - currentHeight);
							}

							lastHeight = currentHeight;

						}
						else if ((currentHeight - lastHeight) > 200)
						{
							// 如果本次测量高度比上次测量高度大，说明软键盘被关闭了
							if (null != listener)
							{
								listener.onKeyboardHidden(currentHeight - lastHeight);
							}
							lastHeight = currentHeight;
						}
					}
				}
			}
		});
	}

	private void setListener(KeyboardListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * The layout listener is never removed here, so it runs as long as the decor view lives.
	 */
	public static void observeKeyboard(Activity activity, KeyboardListener listener)
	{
		new SoftKeyboardObserver(activity).setListener(listener);
	}
	
	public interface KeyboardListener
	{
		public void onKeyboardShown(int height);
		public void onKeyboardHidden(int height);
	}
}
