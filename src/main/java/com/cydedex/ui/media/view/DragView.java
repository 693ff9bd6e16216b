/*
 * Holds draggable MoveLayout children. Each one wraps a caller's view in the drag_sub_view layout,
 * is placed by left/top margins and is sized to at least a minimum. Each child gets a unique
 * identity from a counter, a delete view and a close button that removes it by that identity.
 * Every draw pushes this container's size and the delete size into each child. The text and image
 * helpers inflate a layout, fill one child view, keep a reference to it and then delegate to
 * addMoveLayout.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Description: 相机上多个view的拖动窗口
 */

public class DragView extends RelativeLayout implements MoveLayout.OnDeleteListener {
	/**
	 * Every MoveLayout added, in insertion order; onDraw and removeMoveLayout iterate it.
	 */
	private List<MoveLayout> moveLayouts;
	private Context context;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Post-incremented per add, so the first child gets identity 0 and the values never repeat.
	 */
	private int nextIdentity = 0; // 每个view都有个唯一标识
	/**
	 * Default minimum size used by addMoveLayout; addMoveLayoutWithSize takes its own values.
	 */
	private int minHeight = 120; // 每个MoveLayout的最小高度
	private int minWidth = 180; // 每个MoveLayout的最小宽度
	private TextView deleteView;
	private boolean deleteViewAdded = false;
	/**
	 * Size of the delete view; it is also passed to every MoveLayout on each draw.
	 */
	private int deleteWidth = 180;
	private int deleteHeight = 90;
	private TextView textView;
	private ImageView imageView;

	public DragView(Context context) {
		super(context);
		init(context, this);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, this);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, this);
	}

	/**
	 * 对变量进行初始化
	 * 
	 * @param context
	 */
	private void init(Context context, DragView dragView) {
		this.context = context;
		moveLayouts = new ArrayList<MoveLayout>();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Width and height are read at draw time, so children receive the laid-out size rather
		// than the zero defaults.
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		if (moveLayouts != null) {
			int count = moveLayouts.size();
			for (int i = 0; i < count; i++) {
				moveLayouts.get(i).setViewWidthHeight(viewWidth, viewHeight);
				moveLayouts.get(i).setDeleteWidthHeight(deleteWidth, deleteHeight);
			}
		}
	}

	/**
	 * 设置拖动view的最小高度
	 * 
	 * @param minHeight
	 *            最小高度
	 */
	private void setMinHeight(int minHeight) {
		// Changes only the default for later addMoveLayout calls, not for children already added.
		this.minHeight = minHeight;
	}

	/**
	 * 设置拖动view的最小宽度
	 * 
	 * @param minWidth
	 *            最小宽度
	 */
	private void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public List<MoveLayout> getmMoveLayoutList() {
		return moveLayouts;
	}

	/**
	 * 添加可拖动view， 默认view的高=120，宽=180
	 * 
	 * @param subView
	 *            子view
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param fixed
	 *            存储的是否为比例值
	 * @param selectFrame
	 *            是框住还是其他的view，框住时会添加选择的框框
	 */
	public void addMoveLayout(View subView, int left, int top, int right, int bottom, boolean fixed, boolean selectFrame) {
		// The defaults are passed in signature order (width, then height), which differs from the
		// order of the javadoc params.
		addMoveLayoutWithSize(subView, left, top, right, bottom, fixed, selectFrame, minWidth, minHeight);
	}

	/**
	 * 添加可拖动view 可以自己设置View的高和宽
	 * 
	 * @param view
	 *            子view
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param fixed
	 *            存储的是否为比例值
	 * @param selectFrame
	 *            是框住还是其他的view，框住时会添加选择的框框
	 * @param minHeight
	 * @param minWidth
	 */
	public void addMoveLayoutWithSize(View view, int left, int top, int right, int bottom, boolean fixed, boolean selectFrame, int minWidth, int minHeight) {
		final MoveLayout moveLayout = new MoveLayout(context);
		moveLayout.setClickable(true);
		moveLayout.setMinHeight(minHeight);
		moveLayout.setMinWidth(minWidth);
		moveLayout.setType(selectFrame ? 1 : 0);
		// Only left/top/right/bottom set the size, clamped up to the minimum. For example, left 10
		// and right 100 gives width 90, which becomes 180.
		int width = right - left;
		int height = bottom - top;
		width = width >= minWidth ? width : minWidth;
		height = height >= minHeight ? height : minHeight;
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		// Only left and top become margins; right and bottom matter only through the size computed
		// above.
		params.setMargins(left, top, 0, 0);
		moveLayout.setLayoutParams(params);
		// Inflating with a null root means the root's layout params in drag_sub_view are not
		// applied; the wrapper gets them from addView.
		View v = LayoutInflater.from(context).inflate(R.layout.drag_sub_view, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.add_your_view_here);
		ll.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		if (selectFrame) {
			LinearLayout changeBgLL = (LinearLayout) v.findViewById(R.id.change_bg);
			changeBgLL.setBackgroundResource(R.drawable.corners_bg2);
		}

		// 关闭按钮
		View closeView = view.findViewById(R.id.iv_close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The final moveLayout is captured, so the tap removes this child by the identity
				// it is given below.
				removeMoveLayout(moveLayout.getIdentity());
			}
		});
		moveLayout.addView(v);
		moveLayout.setFixedSize(fixed);
		moveLayout.setOnDeleteMoveLayout(this);
		moveLayout.setIdentity(nextIdentity++);
		// While deleteViewAdded is false, a new translucent red "delete" label is created, pinned
		// top-right and hidden. Because it is added before the MoveLayout, it draws beneath it.
		if (!deleteViewAdded) {
			deleteView = new TextView(context);
			deleteView.setText("delete");
			deleteView.setBackgroundColor(Color.argb(99, 187, 0, 0));
			RelativeLayout.LayoutParams deleteViewParams = new RelativeLayout.LayoutParams(deleteWidth, deleteHeight);
			deleteViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			deleteView.setLayoutParams(deleteViewParams);
			deleteView.setGravity(Gravity.CENTER);
			deleteView.setVisibility(View.INVISIBLE);
			this.addView(deleteView);
		}
		// Each MoveLayout gets the delete view that is current when it is added.
		moveLayout.setDeleteView(deleteView);
		this.addView(moveLayout);
		moveLayouts.add(moveLayout);
	}

	/**
	 * 添加文本
	 * 
	 * @param resource
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param fixed
	 * @param selectFrame
	 * @param name
	 *            展示的文本内容
	 */
	public void addTextLayout(int resource, int left, int top, int right, int bottom, boolean fixed, boolean selectFrame, String name) {
		View v = LayoutInflater.from(context).inflate(resource, null);
		// The field is replaced on every call, so getmTextView returns the text view of the most
		// recent addTextLayout.
		textView = (TextView) v.findViewById(R.id.tv_text);
		textView.setVisibility(View.VISIBLE);
		textView.setText(name);
		addMoveLayout(v, left, top, right, bottom, fixed, selectFrame);
	}

	public TextView getmTextView() {
		return textView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * 添加图片
	 * 
	 * @param resource
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param fixed
	 * @param selectFrame
	 * @param picture_resource
	 */
	public void addImageLayout(int resource, int left, int top, int right, int bottom, boolean fixed, boolean selectFrame, int picture_resource) {
		View v = LayoutInflater.from(context).inflate(resource, null);
		// Like textView, this keeps only the image view from the latest addImageLayout call.
		imageView = (ImageView) v.findViewById(R.id.iv_pic);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(picture_resource);
		addMoveLayout(v, left, top, right, bottom, fixed, selectFrame);
	}

	public void removeMoveLayout(int identity) {
		final int count = moveLayouts.size();
		// Removes every child view whose identity matches; since identities are unique, at most
		// one child matches.
		for (int i = 0; i < count; i++) {
			if (moveLayouts.get(i).getIdentity() == identity) {
				removeView(moveLayouts.get(i));
			}
		}
	}
}
