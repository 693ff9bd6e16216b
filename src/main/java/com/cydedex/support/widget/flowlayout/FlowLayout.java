/*
 * Arranges children in rows. onMeasure assigns each visible child to a row and records each row's
 * children and height, and onLayout places the children from those lists, so a measure must come
 * before each layout. All sizes include the child's margins, which the layout-param overrides
 * guarantee exist. Rows stack downward, and the children in a row are aligned to its top.
 */
package com.cydedex.support.widget.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right, starting a new line when the next child does not fit.
 * Children take MarginLayoutParams. After relayoutToCompress() each child goes into the first
 * line that still has room for it, so short children fill gaps left on earlier lines.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Nothing here clears it, so once set, first-fit placement stays on for all later measures.
     */
    private boolean compress = false;

    /** Children of each line, in placement order, from the last measure. */
    private final List<List<View>> lines = new ArrayList<>();
    /**
     * Height of the tallest child in each line, margins included, indexed like lines.
     */
    private final List<Integer> lineHeights = new ArrayList<>();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Switches to first-fit placement (see the class comment) and lays the children out again.
     */
    public void relayoutToCompress() {
        compress = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Without a width limit, every visible child lands on the first line.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        // Rebuilt on every measure; onLayout reads these lists.
        lines.clear();
        lineHeights.clear();
        List<Integer> lineWidths = new ArrayList<>();
        int widest = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // No width or height is counted as used, so each child may take the whole content
            // area.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            int line = -1;
            if (compress) {
                for (int l = 0; l < lines.size(); l++) {
                    if (lineWidths.get(l) + childWidth <= maxLineWidth) {
                        line = l;
                        break;
                    }
                }
            } else if (!lines.isEmpty() && lineWidths.get(lines.size() - 1) + childWidth <= maxLineWidth) {
                line = lines.size() - 1;
            }
            // A child wider than the limit gets a line of its own, which no later child can join.
            if (line == -1) {
                lines.add(new ArrayList<View>());
                lineWidths.add(0);
                lineHeights.add(0);
                line = lines.size() - 1;
            }
            lines.get(line).add(child);
            lineWidths.set(line, lineWidths.get(line) + childWidth);
            lineHeights.set(line, Math.max(lineHeights.get(line), childHeight));
            widest = Math.max(widest, lineWidths.get(line));
        }

        int totalHeight = getPaddingTop() + getPaddingBottom();
        for (int height : lineHeights) {
            totalHeight += height;
        }
        // EXACTLY keeps the given width; otherwise the width is the widest line plus padding,
        // capped by an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children that were GONE are in no line and are not laid out.
        int top = getPaddingTop();
        for (int i = 0; i < lines.size(); i++) {
            int left = getPaddingLeft();
            for (View child : lines.get(i)) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = left + lp.leftMargin;
                int childTop = top + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                // Advances by the width plus both margins, matching the sums made in onMeasure.
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            top += lineHeights.get(i);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Rejecting plain LayoutParams makes the framework convert them with
     * generateLayoutParams(LayoutParams), so the MarginLayoutParams casts hold.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
