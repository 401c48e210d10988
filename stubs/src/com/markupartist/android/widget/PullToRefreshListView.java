// Stand-in for markupartist's android-pulltorefresh PullToRefreshListView: a ListView whose row 0
// is a plain text header; tapping it, or pulling the list down from its top, starts a refresh.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public static boolean UPDATE_IN_PROGRESS = false;

    private static final String TEXT_IDLE = "Tap or pull to refresh";
    private static final String TEXT_RELEASE = "Release to refresh";
    private static final String TEXT_LOADING = "Loading...";

    private TextView header;
    private OnRefreshListener onRefreshListener;
    private AbsListView.OnScrollListener outerScrollListener;
    private AbsListView.OnScrollListener adapterScrollListener;
    private boolean refreshing = false;
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The header is a bare TextView showing status text; the library's header also has an arrow, a
     * progress spinner and a last-updated line.
     */
    private void init(Context context) {
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(pad, pad, pad, pad);
        header.setText(TEXT_IDLE);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
        addHeaderView(header);
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (outerScrollListener != null) {
                    outerScrollListener.onScrollStateChanged(view, scrollState);
                }
                if (adapterScrollListener != null) {
                    adapterScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (outerScrollListener != null) {
                    outerScrollListener.onScroll(view, first, visible, total);
                }
                if (adapterScrollListener != null) {
                    adapterScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        outerScrollListener = l;
    }

    public void setAdapterOnScrollListener(AbsListView.OnScrollListener l) {
        adapterScrollListener = l;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Only clears the flag and resets the text; unlike the library, it does not scroll the list
     * past the header afterwards, so row 0 stays in view.
     */
    public void onRefreshComplete() {
        refreshing = false;
        header.setText(TEXT_IDLE);
    }

    private void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        header.setText(TEXT_LOADING);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A fixed 60dp pull decides between idle and release text; unlike the library, the
        // header's padding does not stretch as the list is pulled.
        float threshold = 60 * getResources().getDisplayMetrics().density;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean atTop = getFirstVisiblePosition() == 0
                        && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
                downY = atTop ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    header.setText(ev.getY() - downY > threshold ? TEXT_RELEASE : TEXT_IDLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0 && !refreshing) {
                    if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() - downY > threshold) {
                        startRefresh();
                    } else {
                        header.setText(TEXT_IDLE);
                    }
                }
                downY = -1;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
