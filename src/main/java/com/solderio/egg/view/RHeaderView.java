/*
 * Acts as the refresh header that the irecyclerview library drives through RefreshTrigger: each
 * callback only rewrites the centred label, and onStart keeps the header height that onMove
 * compares the pull against.
 */
package com.solderio.egg.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aspsine.irecyclerview.RefreshTrigger;
import com.solderio.egg.utils.CommonUtil;

/**
 * Pull-to-refresh header: one line of text that follows the pull.
 */
public class RHeaderView extends FrameLayout implements RefreshTrigger {
    private TextView textView;
    private int headerHeight;

    public RHeaderView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText("下拉刷新");
        // The label is 60 dp tall, converted to pixels for the current screen.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, CommonUtil.dip2px(context, 60)));
    }

    @Override
    public void onStart(boolean automatic, int headerHeight, int finalHeight) {
        this.headerHeight = headerHeight;
        textView.setText("下拉刷新");
    }

    @Override
    public void onMove(boolean finished, boolean automatic, int moved) {
        if (!finished) {
            // Reaching the height from onStart switches to the release prompt: with headerHeight
            // 180, moved 179 keeps the pull prompt and 180 shows the release one.
            textView.setText(moved >= headerHeight ? "释放立即刷新" : "下拉刷新");
        }
    }

    @Override
    public void onRefresh() {
        textView.setText("正在刷新...");
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onComplete() {
        textView.setText("刷新完成");
    }

    @Override
    public void onReset() {
        textView.setText("下拉刷新");
    }
}
