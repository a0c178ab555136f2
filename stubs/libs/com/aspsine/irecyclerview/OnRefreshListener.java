// Stand-in for aspsine irecyclerview's OnRefreshListener: told when the list starts refreshing.
package com.aspsine.irecyclerview;

public interface OnRefreshListener {
    void onRefresh();
}
