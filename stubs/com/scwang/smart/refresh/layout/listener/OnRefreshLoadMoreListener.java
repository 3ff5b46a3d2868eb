package com.scwang.smart.refresh.layout.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Stand-in for the pull-to-refresh library's listener of both refresh and load more.
 */
public interface OnRefreshLoadMoreListener extends OnRefreshListener {
    /**
     * The library's interface gets onLoadMore by also extending OnLoadMoreListener.
     */
    void onLoadMore(RefreshLayout refreshLayout);
}
