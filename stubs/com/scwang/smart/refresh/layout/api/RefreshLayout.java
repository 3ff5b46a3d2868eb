package com.scwang.smart.refresh.layout.api;

/**
 * Stand-in for the pull-to-refresh library's layout interface: finishRefresh() ends a refresh,
 * finishLoadMore() ends a load-more.
 */
public interface RefreshLayout {
    /**
     * Returns void here; the library's finishRefresh and finishLoadMore return the RefreshLayout.
     */
    void finishRefresh();

    void finishLoadMore();
}
