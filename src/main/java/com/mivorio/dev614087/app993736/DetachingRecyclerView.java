/*
 * A RecyclerView that frees its adapter when it leaves the window. After the normal detach, it
 * swaps in a null adapter and removes and recycles the views it still holds.
 */
package com.mivorio.dev614087.app993736;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing child views instead of keeping them for a
        // later adapter.
        swapAdapter(null, true);
    }
}
