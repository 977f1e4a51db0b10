/*
 * Stand-in for com.jcodecraeer.xrecyclerview.XRecyclerView (the XRecyclerView library, not served by any registry):
 * a RecyclerView with pull-to-refresh and load-more. Only the members the app calls: setLoadingListener,
 * refreshComplete, loadMoreComplete. A drag downwards while the list is at its top calls onRefresh; a drag upwards
 * at its end, or scrolling down to the end, calls onLoadMore, once until loadMoreComplete. No header or footer views.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener loadingListener;
    private boolean loadingMore;
    private float downY;
    private final int touchSlop;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** Ends a refresh. There is no refresh header to hide, and every pull at the top calls onRefresh again. */
    public void refreshComplete() {
    }

    public void loadMoreComplete() {
        loadingMore = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP && loadingListener != null) {
            float dy = e.getY() - downY;
            if (dy > touchSlop && !canScrollVertically(-1)) {
                loadingListener.onRefresh();
            } else if (dy < -touchSlop && !canScrollVertically(1)) {
                loadMore();
            }
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0 && !canScrollVertically(1)) {
            loadMore();
        }
    }

    private void loadMore() {
        if (loadingListener != null && !loadingMore) {
            loadingMore = true;
            loadingListener.onLoadMore();
        }
    }
}
