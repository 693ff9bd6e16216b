package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that creates a page only when it becomes the current page, not ahead of time as a
 * neighbour. Pages next to the current one stay empty until they are selected, so an adapter's
 * getItem runs for the shown page alone. getAdapter() returns the adapter that was set.
 * setTouchable(false) turns swiping off.
 */
public class LazyViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public static class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
            implements OnPageChangeListener {
    }

    private boolean touchable = true;
    private PagerAdapter adapter;

    public LazyViewPager(Context context) {
        super(context);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : new LazyAdapter(adapter));
    }

    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchable && super.onTouchEvent(ev);
    }

    /**
     * The page object the pager keeps for a position; page is null until the position has been
     * current.
     */
    private static class PageHolder {
        Object page;
    }

    /**
     * Hands the pager empty holders and fills a holder from the real adapter when its position
     * becomes the primary (current) item.
     */
    private class LazyAdapter extends PagerAdapter {

        private final PagerAdapter delegate;

        LazyAdapter(PagerAdapter delegate) {
            this.delegate = delegate;
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            delegate.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder holder = new PageHolder();
            if (position == getCurrentItem()) {
                holder.page = delegate.instantiateItem(container, position);
            }
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PageHolder holder = (PageHolder) object;
            if (holder.page != null) {
                delegate.destroyItem(container, position, holder.page);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            PageHolder holder = (PageHolder) object;
            if (holder != null && holder.page == null) {
                holder.page = delegate.instantiateItem(container, position);
            }
            delegate.setPrimaryItem(container, position, holder == null ? null : holder.page);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            delegate.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            PageHolder holder = (PageHolder) object;
            return holder.page != null && delegate.isViewFromObject(view, holder.page);
        }

        @Override
        public int getItemPosition(Object object) {
            PageHolder holder = (PageHolder) object;
            // Empty holders are simply made again where needed.
            return holder.page == null ? POSITION_NONE : delegate.getItemPosition(holder.page);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return delegate.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int position) {
            return delegate.getPageWidth(position);
        }

        @Override
        public Parcelable saveState() {
            return delegate.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            delegate.restoreState(state, loader);
        }
    }
}
