/*
 * PullToRefreshLayout calls onRefresh when a released pull starts a refresh.
 */
package com.cydedex.support.refresh;

public interface OnRefreshListener
{
    /**
     * 刷新操作
     */
    public void onRefresh();
}
