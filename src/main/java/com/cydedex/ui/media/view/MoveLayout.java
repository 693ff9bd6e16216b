package com.cydedex.ui.media.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One box of a DragView. It is moved by dragging and resized by dragging an edge or a corner,
 * always inside the parent and never below its minimum size. Its position is its left and top
 * margins in the parent. Dropping a sub view (type 0) on the delete area removes it.
 */
public class MoveLayout extends RelativeLayout {

	public interface OnDeleteListener {
		void removeMoveLayout(int identity);
	}

	/** Touches this close to an edge resize that edge. */
	private static final int EDGE_SIZE = 30;

	private static final int EDGE_LEFT = 1;
	private static final int EDGE_TOP = 2;
	private static final int EDGE_RIGHT = 4;
	private static final int EDGE_BOTTOM = 8;

	private int identity = 0;
	private int type = 0;
	private boolean fixedSize = false;
	private int minWidth = 0;
	private int minHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int deleteWidth = 0;
	private int deleteHeight = 0;
	private TextView deleteView;
	private OnDeleteListener onDeleteListener;

	/** 0 while moving the whole box, otherwise the edges being dragged. */
	private int edges = 0;
	private boolean touching = false;
	private float lastX;
	private float lastY;

	public MoveLayout(Context context) {
		super(context);
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	/**
	 * 1 for a framed selection, 0 for any other sub view.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * A fixed size box can only be moved.
	 */
	public void setFixedSize(boolean fixedSize) {
		this.fixedSize = fixedSize;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public void setViewWidthHeight(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public void setDeleteWidthHeight(int width, int height) {
		this.deleteWidth = width;
		this.deleteHeight = height;
	}

	public void setDeleteView(TextView deleteView) {
		this.deleteView = deleteView;
	}

	public void setOnDeleteMoveLayout(OnDeleteListener listener) {
		this.onDeleteListener = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				lastX = event.getRawX();
				lastY = event.getRawY();
				edges = fixedSize ? 0 : edgesAt(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_MOVE:
				if (touching) {
					int dx = (int) (event.getRawX() - lastX);
					int dy = (int) (event.getRawY() - lastY);
					if (edges == 0) {
						moveBy(dx, dy);
						showDeleteView(true);
					} else {
						resizeBy(dx, dy);
					}
					lastX = event.getRawX();
					lastY = event.getRawY();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean delete = touching && edges == 0 && event.getActionMasked() == MotionEvent.ACTION_UP
						&& isOverDeleteArea(getLeft() + event.getX(), getTop() + event.getY());
				touching = false;
				showDeleteView(false);
				if (delete && onDeleteListener != null) {
					onDeleteListener.removeMoveLayout(identity);
				}
				break;
		}
		return true;
	}

	private int edgesAt(float x, float y) {
		int result = 0;
		if (x < EDGE_SIZE) {
			result |= EDGE_LEFT;
		} else if (x > getWidth() - EDGE_SIZE) {
			result |= EDGE_RIGHT;
		}
		if (y < EDGE_SIZE) {
			result |= EDGE_TOP;
		} else if (y > getHeight() - EDGE_SIZE) {
			result |= EDGE_BOTTOM;
		}
		return result;
	}

	private void moveBy(int dx, int dy) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.leftMargin = clamp(params.leftMargin + dx, 0, parentWidth() - getWidth());
		params.topMargin = clamp(params.topMargin + dy, 0, parentHeight() - getHeight());
		setLayoutParams(params);
	}

	private void resizeBy(int dx, int dy) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		int left = params.leftMargin;
		int top = params.topMargin;
		int right = left + getWidth();
		int bottom = top + getHeight();

		if ((edges & EDGE_LEFT) != 0) {
			left = clamp(left + dx, 0, right - minWidth);
		}
		if ((edges & EDGE_RIGHT) != 0) {
			right = clamp(right + dx, left + minWidth, parentWidth());
		}
		if ((edges & EDGE_TOP) != 0) {
			top = clamp(top + dy, 0, bottom - minHeight);
		}
		if ((edges & EDGE_BOTTOM) != 0) {
			bottom = clamp(bottom + dy, top + minHeight, parentHeight());
		}

		params.leftMargin = left;
		params.topMargin = top;
		params.width = right - left;
		params.height = bottom - top;
		setLayoutParams(params);
	}

	/**
	 * The delete area is the parent's top right corner, where DragView puts the delete view.
	 */
	private boolean isOverDeleteArea(float x, float y) {
		return type == 0 && deleteView != null
				&& x > parentWidth() - deleteWidth && y < deleteHeight;
	}

	private void showDeleteView(boolean show) {
		if (deleteView != null && type == 0) {
			deleteView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The size DragView last reported, or the parent's own size before it has. */
	private int parentWidth() {
		if (viewWidth > 0 || !(getParent() instanceof View)) {
			return viewWidth;
		}
		return ((View) getParent()).getWidth();
	}

	private int parentHeight() {
		if (viewHeight > 0 || !(getParent() instanceof View)) {
			return viewHeight;
		}
		return ((View) getParent()).getHeight();
	}

	private static int clamp(int value, int min, int max) {
		if (value > max) {
			value = max;
		}
		return value < min ? min : value;
	}
}
