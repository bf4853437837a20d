/*
 * Extends ListView with a header that grows as the user pulls down, a footer for loading more, and
 * a status line for an empty list, and reports both actions through IXListViewListener. Touch
 * moves build pullHeight, which setHeaderHeight applies to the header text. A release past
 * refreshHeight starts a refresh, which lasts until stopRefresh. Load-more starts when scrolling
 * stops at the last position or when the footer is tapped, and lasts until stopLoadMore. The list
 * is its own scroll listener and passes events on to the listener set by callers.
 */
package extra.view.xlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh (a header the user pulls down), load-more (a footer reached by
 * scrolling to the end, or tapped) and a status line shown when the list has no rows.
 * <p>
 * The header and footer are built here and added before any adapter, so the adapter the list
 * holds is a HeaderViewListAdapter. Pulling works only while the list has rows, unless
 * forcedEnablePullToRefresh(true) lets an empty list be pulled too.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Callbacks for the start of a refresh or a load-more. The caller ends each one with
     * stopRefresh or stopLoadMore, and until then a pull cannot start a second refresh and
     * load-more cannot start again.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * A scroll listener also told whenever the pulled header changes height.
     */
    public interface OnXScrollListener extends AbsListView.OnScrollListener {
        /**
         * Called by setHeaderHeight with this list each time the header height is set, whether by
         * pulling, refreshing or stopping.
         */
        void onXScrolling(View view);
    }

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_RELEASE = "松开刷新";
    private static final String TEXT_REFRESHING = "正在刷新...";
    private static final String TEXT_MORE = "查看更多";
    private static final String TEXT_LOADING_MORE = "正在加载...";
    private static final String TEXT_EMPTY = "暂无数据";
    private static final String TEXT_EMPTY_BLACK_LIST = "黑名单暂无成员";

    /**
     * Bound to the main looper, so loading() calls onRefresh on the UI thread after the current
     * call returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only hides the status line when rows arrive. It never shows the line again; only
     * updateStatus does that.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // rows arrived: the empty status goes away by itself
            if (hasRows()) {
                statusView.setVisibility(GONE);
            }
        }
    };
    private IXListViewListener listener;
    private OnScrollListener scrollListener;
    /**
     * The adapter as the caller passed it, kept so its observer can be unregistered later;
     * getAdapter returns the header wrapper instead.
     */
    private ListAdapter observedAdapter;

    private TextView headerView;
    private TextView footerView;
    private TextView statusView;
    /**
     * 50 dp. It is both the header height during a refresh and the pull distance that a release
     * must pass to start one.
     */
    private int refreshHeight;

    private boolean pullRefreshEnable = true;
    private boolean forcedPullRefresh;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Raw screen Y of the previous touch event, or -1 while no gesture is being followed.
     */
    private float lastY = -1;
    /**
     * Header height built up by the current pull, in px. It is 0 whenever no pull is in progress.
     */
    private int pullHeight;
    /**
     * Kept so that updateStatus() with no arguments can show the last text again.
     */
    private String statusText = TEXT_EMPTY;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        refreshHeight = dp(50);

        // The header's text sits in a container, because ListView measures a header of height
        // 0 as wrap_content; inside a LinearLayout the height is kept exactly.
        LinearLayout headerContainer = new LinearLayout(context);
        headerView = line(context);
        // The header starts at height 0, so nothing shows until a pull or loading() gives it
        // height.
        headerContainer.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Added without data and not selectable, so taps on the header are not list item clicks.
        addHeaderView(headerContainer, null, false);

        LinearLayout footerContainer = new LinearLayout(context);
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        statusView = line(context);
        statusView.setVisibility(GONE);
        // The status line is 100 dp tall and sits above the load-more footer in the same
        // container.
        footerContainer.addView(statusView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(100)));
        footerView = line(context);
        footerView.setText(TEXT_MORE);
        footerView.setVisibility(GONE);
        footerView.setOnClickListener(v -> startLoadMore());
        footerContainer.addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, refreshHeight));
        addFooterView(footerContainer, null, false);

        // Calls the superclass directly because the override below only stores the caller's
        // listener.
        super.setOnScrollListener(this);
    }

    private TextView line(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(Color.parseColor("#999999"));
        return view;
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 1.75 is 87.5, plus 0.5 gives 88.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, so the status line follows the
        // rows now shown. A null adapter gets no observer.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    /**
     * Lets the user pull to refresh even while the list has no rows.
     */
    public void forcedEnablePullToRefresh(boolean enable) {
        forcedPullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // Turning load-more off also ends a load in progress. Turning it on keeps the loading text
        // if a load is already running.
        if (!enable) {
            loadingMore = false;
        }
        footerView.setText(loadingMore ? TEXT_LOADING_MORE : TEXT_MORE);
        footerView.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * Shows the refreshing header and calls onRefresh. The call is posted, so a listener set right
     * after this still receives it.
     */
    public void loading() {
        refreshing = true;
        headerView.setText(TEXT_REFRESHING);
        setHeaderHeight(refreshHeight);
        // Scrolls to the top so the refreshing header can be seen.
        setSelection(0);
        handler.post(() -> {
            if (listener != null) {
                listener.onRefresh();
            }
        });
    }

    public void stopRefresh() {
        refreshing = false;
        // The header collapses, but its text stays as it was; the next pull or loading() sets the
        // text again.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerView.setText(TEXT_MORE);
    }

    /**
     * Shows the last status text when the list has no rows, hides it otherwise.
     */
    public void updateStatus() {
        statusView.setText(statusText);
        // Decided by the caller's rows only, so an empty adapter shows the text.
        statusView.setVisibility(hasRows() ? GONE : VISIBLE);
    }

    public void updateStatus(int textResId) {
        updateStatus(getContext().getString(textResId));
    }

    public void updateStatus(String text) {
        statusText = text;
        updateStatus();
    }

    /**
     * The status of the black list screen.
     */
    public void updateBlackListStatus() {
        updateStatus(TEXT_EMPTY_BLACK_LIST);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer containers, so the last position is always the
        // footer. On an empty list that position is visible, so load-more can start there too.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down recorded just sets the starting point, so its delta is 0.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // A pull starts only with a downward move while the header is at the first
                // position. Once the header has height, moves in both directions resize it.
                if (!refreshing && canPull() && getFirstVisiblePosition() == 0 && (pullHeight > 0 || deltaY > 0)) {
                    // the header follows the finger at half speed
                    pullHeight = Math.max(0, pullHeight + (int) (deltaY / 2));
                    // With refreshHeight at 100 px, a 220 px drag gives pullHeight 110, which is
                    // past the threshold, so the header asks the user to release.
                    headerView.setText(pullHeight > refreshHeight ? TEXT_RELEASE : TEXT_PULL);
                    setHeaderHeight(pullHeight);
                    // Consuming the move keeps the list from scrolling while the header is open.
                    // Once the pull is back at 0, moves reach ListView again.
                    if (pullHeight > 0) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullHeight > 0) {
                    // A cancel never refreshes; it only collapses the header.
                    boolean refresh = pullHeight > refreshHeight && ev.getActionMasked() == MotionEvent.ACTION_UP;
                    pullHeight = 0;
                    if (refresh) {
                        refreshing = true;
                        headerView.setText(TEXT_REFRESHING);
                        setHeaderHeight(refreshHeight);
                        if (listener != null) {
                            // Called at once, not posted as in loading().
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                    // the pull consumed this gesture; the rows must not see a click
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean canPull() {
        // Pulling must be enabled, and the list must have rows unless forcedPullRefresh is set.
        return pullRefreshEnable && (forcedPullRefresh || hasRows());
    }

    private void startLoadMore() {
        // Without a listener nothing happens and nothing is queued, so a tap or scroll before
        // setXListViewListener is lost.
        if (pullLoadEnable && !loadingMore && !refreshing && listener != null) {
            loadingMore = true;
            footerView.setText(TEXT_LOADING_MORE);
            listener.onLoadMore();
        }
    }

    private boolean hasRows() {
        ListAdapter adapter = getAdapter();
        // Unwraps to the caller's adapter, because the wrapper's count also includes the header
        // and footer and so is at least 2.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter != null && adapter.getCount() > 0;
    }

    private void setHeaderHeight(int height) {
        // The cast holds because init added headerView to a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        params.height = height;
        headerView.setLayoutParams(params);
        if (scrollListener instanceof OnXScrollListener) {
            ((OnXScrollListener) scrollListener).onXScrolling(this);
        }
    }
}
