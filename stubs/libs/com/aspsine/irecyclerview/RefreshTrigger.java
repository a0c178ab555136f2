// Stand-in for aspsine irecyclerview's RefreshTrigger: what a refresh header view is told as the list is pulled and refreshed.
package com.aspsine.irecyclerview;

public interface RefreshTrigger {

    void onStart(boolean automatic, int headerHeight, int finalHeight);

    void onMove(boolean finished, boolean automatic, int moved);

    void onRefresh();

    void onRelease();

    void onComplete();

    void onReset();
}
