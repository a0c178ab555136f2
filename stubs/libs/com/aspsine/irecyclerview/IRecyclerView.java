// Stand-in for aspsine irecyclerview's IRecyclerView: wraps the adapter with a refresh header and header container before the
// items and a footer container and load-more footer after them; pulling down at the top refreshes, reaching the end loads more.
package com.aspsine.irecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class IRecyclerView extends RecyclerView {

    private static final int TYPE_REFRESH_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_HEADER = Integer.MIN_VALUE + 1;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 2;
    private static final int TYPE_LOAD_MORE_FOOTER = Integer.MIN_VALUE + 3;

    private boolean mRefreshing;
    private boolean mRefreshEnabled;
    private boolean mLoadMoreEnabled;
    private boolean mPulling;
    private float mDownY;
    private OnRefreshListener mOnRefreshListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private View mRefreshHeaderView;
    private RefreshTrigger mRefreshTrigger;
    private FrameLayout mRefreshHeaderContainer;
    private LinearLayout mHeaderViewContainer;
    private LinearLayout mFooterViewContainer;
    private FrameLayout mLoadMoreFooterContainer;

    public IRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeaderContainer = new FrameLayout(context);
        mHeaderViewContainer = new LinearLayout(context);
        mFooterViewContainer = new LinearLayout(context);
        mLoadMoreFooterContainer = new FrameLayout(context);
        for (View v : new View[]{mRefreshHeaderContainer, mHeaderViewContainer, mFooterViewContainer, mLoadMoreFooterContainer}) {
            v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Also called with (0, 0) when a layout changes the rows on screen.
                if (!mRefreshing && mLoadMoreEnabled && mOnLoadMoreListener != null
                        && getLayoutManager().findViewByPosition(getAdapter().getItemCount() - 1) != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mOnLoadMoreListener.onLoadMore();
                        }
                    });
                }
            }
        });
    }

    public void setRefreshHeaderView(View refreshHeaderView) {
        mRefreshHeaderContainer.removeAllViews();
        mRefreshHeaderContainer.addView(refreshHeaderView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        refreshHeaderView.setVisibility(mRefreshing ? VISIBLE : GONE);
        mRefreshHeaderView = refreshHeaderView;
        mRefreshTrigger = refreshHeaderView instanceof RefreshTrigger ? (RefreshTrigger) refreshHeaderView : null;
    }

    public void setLoadMoreFooterView(View loadMoreFooterView) {
        mLoadMoreFooterContainer.removeAllViews();
        mLoadMoreFooterContainer.addView(loadMoreFooterView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setRefreshEnabled(boolean enabled) {
        mRefreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        mLoadMoreEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setIAdapter(Adapter adapter) {
        setAdapter(new WrapperAdapter(adapter));
    }

    /** true while idle shows the header and calls onRefresh; false ends a refresh. Anything else is ignored. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && !mRefreshing) {
            // The header appears at once with no opening animation, while the library animates it
            // open when refreshing is started from code.
            showRefreshHeader(true);
            refresh();
        } else if (!refreshing && mRefreshing) {
            mRefreshing = false;
            if (mRefreshTrigger != null) {
                mRefreshTrigger.onComplete();
            }
            hideRefreshHeader();
        }
    }

    private void refresh() {
        mRefreshing = true;
        if (mRefreshTrigger != null) {
            mRefreshTrigger.onRefresh();
        }
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    private void showRefreshHeader(boolean automatic) {
        if (mRefreshHeaderView != null) {
            mRefreshHeaderView.setVisibility(VISIBLE);
            int height = mRefreshHeaderView.getMeasuredHeight();
            if (mRefreshTrigger != null) {
                mRefreshTrigger.onStart(automatic, height, height);
            }
        }
    }

    private void hideRefreshHeader() {
        if (mRefreshHeaderView != null) {
            mRefreshHeaderView.setVisibility(GONE);
            if (mRefreshTrigger != null) {
                mRefreshTrigger.onReset();
            }
        }
    }

    /** A pull down from the top shows the header; released past 64dp it refreshes. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int moved = (int) (e.getY() - mDownY);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && mRefreshEnabled && !mRefreshing && moved > 0 && atTop()) {
                    mPulling = true;
                    // The header is shown at its full height at once and stays put while the
                    // finger moves; in the library the header's height follows the pull.
                    showRefreshHeader(false);
                }
                if (mPulling && mRefreshTrigger != null) {
                    mRefreshTrigger.onMove(false, false, moved);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    if (mRefreshTrigger != null) {
                        mRefreshTrigger.onRelease();
                    }
                    if (moved >= 64 * getResources().getDisplayMetrics().density) {
                        refresh();
                    } else {
                        hideRefreshHeader();
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    /** The first row, the refresh header, is shown at the top. */
    private boolean atTop() {
        View first = getChildAt(0);
        return first != null && getChildAdapterPosition(first) == 0 && first.getTop() >= getPaddingTop();
    }

    /** Rows: refresh header, header container, the items, footer container, load-more footer. */
    private class WrapperAdapter extends Adapter<ViewHolder> {

        private final Adapter mAdapter;

        WrapperAdapter(Adapter adapter) {
            mAdapter = adapter;
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + 2, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + 2, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + 2, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition + 2, toPosition + 2);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount() + 4;
        }

        @Override
        public int getItemViewType(int position) {
            int count = mAdapter.getItemCount();
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            } else if (position == 1) {
                return TYPE_HEADER;
            } else if (position == count + 2) {
                return TYPE_FOOTER;
            } else if (position == count + 3) {
                return TYPE_LOAD_MORE_FOOTER;
            }
            return mAdapter.getItemViewType(position - 2);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View container = viewType == TYPE_REFRESH_HEADER ? mRefreshHeaderContainer
                    : viewType == TYPE_HEADER ? mHeaderViewContainer
                    : viewType == TYPE_FOOTER ? mFooterViewContainer
                    : viewType == TYPE_LOAD_MORE_FOOTER ? mLoadMoreFooterContainer : null;
            if (container != null) {
                return new ViewHolder(container) {
                };
            }
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position >= 2 && position < mAdapter.getItemCount() + 2) {
                mAdapter.onBindViewHolder(holder, position - 2);
            }
        }
    }
}
