/*
 * Extends FrameLayout and draws no header or footer. The library's layout is a ViewGroup that
 * shows them and triggers once a pull passes the header's height; this one triggers on release
 * past the touch slop.
 */
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Stand-in for the pull-to-refresh library's layout. A pull down while its content is at the top
 * calls the refresh listener; a pull up while the content is at its end calls the load-more
 * listener. Each stays busy until finishRefresh() or finishLoadMore() ends it.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private OnRefreshListener refreshListener;
    private OnRefreshLoadMoreListener loadMoreListener;
    private float downY;
    private final int touchSlop;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Enables pull-down refresh. */
    public void setEnableRefresh(boolean enabled) {
        refreshEnabled = enabled;
    }

    /** Enables pull-up load-more. */
    public void setEnableLoadMore(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** Sets the refresh listener. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** Sets the listener of both refresh and load-more. */
    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        loadMoreListener = listener;
        refreshListener = listener;
    }

    /** Ends the refresh. */
    @Override
    public void finishRefresh() {
        refreshing = false;
    }

    /** Ends the load-more. */
    @Override
    public void finishLoadMore() {
        loadingMore = false;
    }

    /**
     * Sees every touch, whichever child takes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        handle(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    private void handle(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            View content = getChildCount() > 0 ? getChildAt(0) : null;
            if (dy > touchSlop && refreshEnabled && !refreshing && !loadingMore
                    && (content == null || !content.canScrollVertically(-1)) && refreshListener != null) {
                refreshing = true;
                refreshListener.onRefresh(this);
            } else if (-dy > touchSlop && loadMoreEnabled && !loadingMore && !refreshing
                    && (content == null || !content.canScrollVertically(1)) && loadMoreListener != null) {
                loadingMore = true;
                loadMoreListener.onLoadMore(this);
            }
        }
    }
}
