/*
 * A RecyclerView that drops its adapter when it leaves its window; the three constructors only
 * pass their arguments through to RecyclerView.
 */
package com.ralbeno.ost.drakulacantik;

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

    // Release the adapter once the view is detached from its window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle its current child views instead of
        // keeping them.
        swapAdapter(null, true);
    }
}
