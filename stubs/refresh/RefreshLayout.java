package refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import aa.h_2;
import x9.f_2;

/**
 * Stand-in for the pull-to-refresh library's layout, with its shipped short member names. A pull
 * down while its content is at the top calls the refresh listener; a pull up while the content is
 * at its end calls the load-more listener. Each stays busy until a() or c() ends it.
 */
public class RefreshLayout extends FrameLayout implements f_2 {

    public interface OnRefreshListener {
        void onRefresh(f_2 refreshLayout);
    }

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private OnRefreshListener refreshListener;
    private h_2 loadMoreListener;
    private float downY;
    private final int touchSlop;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Enables pull-down refresh. */
    public void B(boolean enabled) {
        refreshEnabled = enabled;
    }

    /** Enables pull-up load-more. */
    public void z(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** Sets the refresh listener. */
    public void E(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** Sets the listener of both refresh (a) and load-more (b). */
    public void F(h_2 listener) {
        loadMoreListener = listener;
        refreshListener = listener::a;
    }

    /** Ends the refresh. */
    @Override
    public void a() {
        refreshing = false;
    }

    /** Ends the load-more. */
    @Override
    public void c() {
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
                loadMoreListener.b(this);
            }
        }
    }
}
