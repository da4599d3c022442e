/*
 * A RecyclerView that clears its adapter each time it is detached from a window, recycling its
 * child views so none stay bound while it is off screen.
 */
package com.draderen.exidofflinealbums;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing views. After a reattach the list stays
        // empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
