/*
 * Lets the user drag this layout's second child up and down over its first child, using a
 * ViewDragHelper that the touch overrides feed. The helper callback captures only that child,
 * clamps its top between 0 and mDragRange, and on release settles it open or closed; computeScroll
 * keeps a smooth settle moving frame by frame. Children are picked up in onFinishInflate and the
 * range is set in onSizeChanged, so both must have run before a drag or an open/close call works.
 */
package com.cydedex.support.widget.irrigation;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydedex.support.util.Logger;

/**
 * 描述: 可上下拖动第二个子布局的布局
 */
public class DragLayout extends LinearLayout {
	/**
	 * 控制拖动
	 */
	private ViewDragHelper mHelper;
	private int mHeight;
	private int mWidth;
	/**
	 * 拖动范围
	 */
	private int mDragRange;

	public DragLayout(Context context) {
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private ViewDragHelper.Callback mCb = new ViewDragHelper.Callback() {
		/**
		 * 判断当前view是否需要拖动
		 */
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the second child can be captured, so touches on the first child start no drag.
			return child == mBotuContent;
		}
		/**
		 * 当view拖动时, 返回top位置, 我们需要对top的位置做限制
		 */
		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			return child == mBotuContent ? fixTop(top) : top;
		}
		/**
		 * 当view释放的时候调用. 让view自动移动到指定的位置
		 */
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			Logger.i("view", "================================   打开速度  " + yvel);
			// An upward fling closes and a downward fling opens; with no vertical speed the child
			// goes to the nearer end, e.g. with range 280, top 100 (under 140) closes and top 200
			// opens.
			if (releasedChild == mBotuContent) {
				if (yvel < 0) {
					close();
					Logger.i("view", "===============================1关闭");
				} else if (yvel == 0
						&& mBotuContent.getTop() < mDragRange*0.5f) {
					close();
					Logger.i("view", "===============================2关闭");
				} else {
					open();
					Logger.i("view", "===============================打开");
				}
			}
		}

	};
	/**
	 * 上下边界控制
	 */
	private int fixTop(int top) {
		// Clamps to [0, mDragRange]; with range 280, -10 becomes 0 and 300 becomes 280.
		if (top < 0) {
			top = 0;
		} else if (top > mDragRange) {
			top = mDragRange;
		}
		return top;
	}

	private ViewGroup mTopContent;
	private ViewGroup mBotuContent;

	/**
	 * 打开布局
	 */
	protected void open() {
		open(true);
	}

	/**
	 * 打开布局
	 * @param isSmooth 是否平滑移动
	 */
	public void open(boolean isSmooth) {
		int finalTop = mDragRange;
		if (isSmooth) {
			// smoothSlideViewTo only starts the settle; invalidate leads to computeScroll, which
			// advances it.
			mHelper.smoothSlideViewTo(mBotuContent, 0, finalTop);
			invalidate();
		} else {
			// Places the child at once, sized like the first child, so no animation and no
			// computeScroll steps happen.
			mBotuContent.layout(0, finalTop, mWidth, mHeight + finalTop);
		}
	}

	/**
	 * 关闭布局
	 */
	protected void close() {
		close(true);
	}

	/**
	 * 关闭布局
	 * @param isSmooth 是否平滑移动
	 */
	public void close(boolean isSmooth) {
		int finalTop = 0;
		if (isSmooth) {
			mHelper.smoothSlideViewTo(mBotuContent, 0, finalTop);
			invalidate();
		} else {
			mBotuContent.layout(0, 0, mWidth, mHeight + finalTop);
		}
	}

	private void init() {
		mHelper = ViewDragHelper.create(this, mCb);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mHelper.processTouchEvent(event);
		// Returning true claims the whole gesture so later move and up events keep reaching the
		// helper.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Needs at least two children, each a ViewGroup; otherwise the cast fails or later calls
		// see null.
		mTopContent = (ViewGroup) getChildAt(0);
		mBotuContent = (ViewGroup) getChildAt(1);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Sizes come from the first child's measured size, not from w and h; the range is 70% of
		// its height, e.g. 400 gives 280.
		mWidth = mTopContent.getMeasuredWidth();
		mHeight = mTopContent.getMeasuredHeight();
		mDragRange = (int) (mHeight * 0.7f);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// continueSettling returns true while the child is still moving, so another frame is
		// posted until it arrives.
		if (mHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
