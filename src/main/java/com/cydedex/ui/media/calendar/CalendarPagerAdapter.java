/*
 * Supplies month cards to a ViewPager-based date picker: each page is a CalendarCard built from
 * the context, the starting date, the listener and the shared list of dates that have recordings.
 * Pages the pager removes go into a recycle list, and instantiateItem reuses them before it builds
 * any new card. Each card's page index is stored as its view tag, so callers can find the card for
 * a given page. setDates only affects cards created or reused after the call, because cards
 * receive the list in instantiateItem.
 */
package com.cydedex.ui.media.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.common.SimpleDate;

import java.util.LinkedList;
import java.util.List;

/**
 * 日历控件
 */
public class CalendarPagerAdapter<V extends View> extends PagerAdapter {

    private Context context;
    //当前日期
    private SimpleDate currentDate;
    //有录像日期集合
    private List<SimpleDate> dates;
    /**
     * Cards detached by destroyItem that are waiting for reuse. The list grows by one on each
     * destroy and shrinks by one on each reuse.
     */
    private LinkedList<View> recycledViews;
    /**
     * Card that the pager last reported as primary. It is written here and not read in this class.
     */
    private CalendarCard currentCard;
    private CalendarCard.CalendarListener listener;

    public CalendarPagerAdapter(Context context, SimpleDate calendarDate, CalendarCard.CalendarListener listener) {
        super();
        this.context = context;
        this.currentDate = calendarDate;
        this.listener = listener;
        recycledViews = new LinkedList<View>();
    }

    public void setDates(List<SimpleDate> dates) {
        this.dates = dates;
    }
    /**
     * instantiateItem 是把一个view加入到ViewGroup中，然后作为key对象返回去 可以是任意对象,
     * 不一定非要是view,只是这里我们用到的key就是view所以这里是view
     *
     * @param container view的容器，其实就是ViewPager自己
     * @param position  要实例化view的位置
     * @return 返回对应位置的view对象
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        CalendarCard card;
        // Reuse takes the oldest recycled card first, because destroyItem appends to the tail and
        // this line removes from the head.
        if (recycledViews.size() == 0) {
            card = new CalendarCard(context, currentDate, listener);
        } else {
            card = (CalendarCard) recycledViews.removeFirst();
        }

        // The tag holds the page index. The activity compares it with the position in
        // onPageSelected to pick the card it moves to another month.
        card.setTag(position);
        // Reused cards get the current list again, so a list replaced by setDates reaches recycled
        // pages as well.
        card.setDates(dates);
        container.addView(card);
        return card;
    }

    /**
     * 设置选中的view
     *
     * @param container 容器，就是ViewPager自己
     * @param position  选中view的位置
     * @param object    选中的view对应的key对象
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        currentCard = (CalendarCard) object;
    }


    /**
     * 设置要显示的view的数目
     * @return view的数目
     */
    @Override
    public int getCount() {
        // The page count is effectively unbounded so the user can keep swiping through months. The
        // activity starts at page 12, which leaves 12 pages to the left.
        return Integer.MAX_VALUE;
    }

    /**
     * 是否将显示的view和instantiateItem返回的key对象是否是对应的
     * @param arg0    要显示的view
     * @param arg1    通过instantiateItem返回的key对象
     * @return 返回一个boolean,arg0和arg1是否是对应的
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * 删除一个view
     *
     * @param container 容器，其实就是ViewPager自己
     * @param position  要删除的view的索引位置
     * @param object    要删除view的key对象
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The detached view is kept for reuse instead of being dropped.
        recycledViews.add(view);
    }
}
