/*
 * Shows one of three footer panels for a load-more list, or none of them. The constructor inflates
 * the footer layout into this FrameLayout, finds the loading, error and end panels, and starts in
 * GONE. setStatus stores the status and switches panel visibility at once. canLoadMore tells the
 * caller whether another load may begin, and a click on the error panel asks the registered
 * OnRetryListener to retry.
 */
package com.solderio.egg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solderio.egg.R;

public class RFooterView extends FrameLayout {
    private OnRetryListener mOnRetryListener;
    private Status mStatus;
    private View mLoadingView;
    private View mErrorView;
    private View mTheEndView;

    public RFooterView(Context context) {
        this(context, null);
    }

    public RFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching to this (true) makes the panels children of the footer, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_irecyclerview_load_more_footer_view, this, true);
        mLoadingView = findViewById(R.id.loadingView);
        mErrorView = findViewById(R.id.errorView);
        mTheEndView = findViewById(R.id.theEndView);
        mErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a later setOnRetryListener takes effect;
                // with no listener set, a click does nothing.
                if (mOnRetryListener != null) {
                    mOnRetryListener.onRetry(RFooterView.this);
                }
            }
        });
        // Sets a non-null status before any other use, because change switches on mStatus and a
        // null enum in a switch throws NullPointerException.
        setStatus(Status.GONE);
    }

    public void setOnRetryListener(OnRetryListener listener) {
        mOnRetryListener = listener;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * The status must be non-null for the same reason; the visibility update happens
     * synchronously.
     */
    public void setStatus(Status status) {
        mStatus = status;
        change();
    }

    /**
     * A new load may start only when idle or after an error, so LOADING blocks duplicate requests
     * and THE_END stops paging.
     */
    public boolean canLoadMore() {
        return mStatus == Status.GONE || mStatus == Status.ERROR;
    }

    /**
     * Each case shows at most one panel and hides the others; GONE hides all three.
     */
    private void change() {
        switch (mStatus) {
            case GONE:
                mLoadingView.setVisibility(GONE);
                mErrorView.setVisibility(GONE);
                mTheEndView.setVisibility(GONE);
                break;
            case LOADING:
                mLoadingView.setVisibility(VISIBLE);
                mErrorView.setVisibility(GONE);
                mTheEndView.setVisibility(GONE);
                break;
            case ERROR:
                mLoadingView.setVisibility(GONE);
                mErrorView.setVisibility(VISIBLE);
                mTheEndView.setVisibility(GONE);
                break;
            case THE_END:
                mLoadingView.setVisibility(GONE);
                mErrorView.setVisibility(GONE);
                mTheEndView.setVisibility(VISIBLE);
                break;
        }
    }

    public interface OnRetryListener {
        void onRetry(RFooterView view);
    }

    public enum Status {
        GONE, LOADING, ERROR, THE_END
    }
}
