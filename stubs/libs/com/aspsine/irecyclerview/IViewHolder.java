// Stand-in for aspsine irecyclerview's IViewHolder: the view holder of the adapter given to IRecyclerView.setIAdapter.
package com.aspsine.irecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class IViewHolder extends RecyclerView.ViewHolder {

    public IViewHolder(View itemView) {
        super(itemView);
    }
}
