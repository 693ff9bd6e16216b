/*
 * Shows one text tab per adapter page in a sideways-scrolling row and keeps the row in step with a
 * ViewPager. setViewPager registers the inner PageListener and rebuilds the tabs through
 * notifyDataSetChanged. From then on, the pager's scroll callbacks update currentPosition and
 * currentPositionOffset, which onDraw uses to place the indicator, while onPageSelected moves
 * selectedPosition, which updateTabStyles uses to colour the titles. Taps work the other way
 * round: a tab only calls setCurrentItem, and the strip changes when the resulting pager callbacks
 * arrive. Each callback is then passed on to the delegate listener, if one is set.
 */
package com.cydedex.support.widget.pageslidetabview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Row of tabs, one per page of a ViewPager, titled by the adapter's page titles. A tap on a tab
 * shows its page; an accent line under the tabs follows the pager as it scrolls, and the current
 * tab's title takes the accent colour. With setShouldExpand(true) the tabs share the full width;
 * otherwise each is as wide as its title and the row scrolls sideways when needed.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Title colour of every tab except the selected one, which gets accentColor instead.
     */
    private static final int TEXT_COLOR = 0xff666666;

    /**
     * Sole child of the scroll view, holding the tab TextViews in page order, so child index i is
     * the tab of page i.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes in px derived from density in the constructor; on a density 2.0 screen the indicator
     * is 6 px and the underline 1 px, and the indicator is drawn over the bottom of the underline.
     */
    private final int indicatorHeight;
    private final int underlineHeight;
    private final int tabPadding;
    private final int accentColor;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private final PageListener pageListener = new PageListener();

    private boolean shouldExpand = false;
    /**
     * currentPosition and currentPositionOffset are the pager's scroll position (page index plus a
     * 0..1 fraction toward the next page) and drive the indicator; selectedPosition is the
     * selected page and drives title colours, so during a swipe they differ.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;
    private int selectedPosition = 0;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport lets the container stretch to the view's width, which the weighted tabs of
        // setShouldExpand need; setWillNotDraw(false) is needed because a ViewGroup skips its own
        // onDraw by default.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        // Half a dp but at least 1 px: density 1.5 gives (int) 0.75 = 0, raised to 1.
        underlineHeight = Math.max(1, (int) (density / 2));
        tabPadding = (int) (16 * density);
        accentColor = getResources().getColor(R.color.color_accent);
        indicatorPaint.setColor(accentColor);
        underlinePaint.setColor(getResources().getColor(R.color.divider_line));
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so its scrolling no longer moves this strip.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        // pager must not be null, as it is dereferenced here.
        pager.addOnPageChangeListener(pageListener);
        // Starts from the pager's current page, so the first colours and the first scroll match
        // it.
        currentPosition = pager.getCurrentItem();
        selectedPosition = currentPosition;
        notifyDataSetChanged();
    }

    /**
     * Told about the pager's page changes after the strip has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setLayoutParams(createTabLayoutParams());
        }
        requestLayout();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // Cleared before the null checks, so with no pager or adapter the strip ends up empty.
        tabsContainer.removeAllViews();
        if (pager == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null title gives an empty tab instead of skipping it, so tab indices keep matching
            // page indices.
            addTab(i, title == null ? "" : title);
        }
        // Clamps positions after the adapter shrank: current 5 with 3 pages becomes 2, and with 0
        // pages it becomes 0; a selection out of range then follows it.
        if (currentPosition >= count) {
            currentPosition = Math.max(0, count - 1);
        }
        if (selectedPosition >= count) {
            selectedPosition = currentPosition;
        }
        updateTabStyles();
        // Deferred until after layout, because the new tabs have no position or width yet and
        // scrolling now would use zeros.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
    }

    /**
     * Marks the tab as the selected one, as if its page had been selected.
     */
    protected void selectTab(int position) {
        // Positions without a tab are ignored.
        if (position < 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        // Unlike a tap, this updates only the strip and leaves the pager on its page.
        currentPosition = position;
        currentPositionOffset = 0f;
        selectedPosition = position;
        updateTabStyles();
        scrollToChild(position, 0);
        invalidate();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setMaxLines(1);
        tab.setEllipsize(TextUtils.TruncateAt.END);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the pager; the strip is restyled and scrolled by the pager's
                // callbacks.
                pager.setCurrentItem(position);
            }
        });
        // Inserted at its own index; since notifyDataSetChanged adds positions 0..count-1 in
        // order, this is the same as appending.
        tabsContainer.addView(tab, position, createTabLayoutParams());
    }

    private LinearLayout.LayoutParams createTabLayoutParams() {
        // Expanded tabs get zero width and weight 1 so they split the width equally; otherwise
        // each wraps its title.
        return shouldExpand
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == selectedPosition ? accentColor : TEXT_COLOR);
        }
    }

    /**
     * Scrolls so that the tab, moved by offset px, stays in view.
     */
    private void scrollToChild(int position, int offset) {
        if (tabsContainer.getChildCount() == 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // Centres the tab, shifted by offset, in the view: a view 1080 wide with a tab at left
        // 900, width 200 and offset 0 gives 900 - 440 = 460; negatives are raised to 0.
        int newScrollX = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, newScrollX), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabsContainer.getChildCount() == 0) {
            return;
        }
        int height = getHeight();
        // Drawn in content coordinates, so the underline spans every tab and scrolls with them.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, underlinePaint);

        // The line sits under the current tab and slides towards the next one with the offset.
        View currentTab = tabsContainer.getChildAt(Math.min(currentPosition, tabsContainer.getChildCount() - 1));
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Linear blend toward the next tab: offset 0.25 with the current tab at 0..200 and the
        // next at 200..500 gives a line from 50 to 275; the last tab has no next tab, so there the
        // offset is ignored.
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips pages that have no tab, such as after the adapter grew without
            // notifyDataSetChanged, but still forwards the callback.
            if (position < tabsContainer.getChildCount()) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                // The row scrolls by the same fraction of the current tab's width, so offset 0.5
                // on a 300 px tab centres a point 150 px to its right.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once the swipe settles, the final page's tab is centred with no offset.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Title colours change only on selection, not while a swipe is under way.
            selectedPosition = position;
            updateTabStyles();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }
}
