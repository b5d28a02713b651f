/*
 * GridLayoutManager whose layout pass catches IndexOutOfBoundsException and OutOfMemoryError and
 * logs them, so a failed pass leaves the list as it was instead of ending the app.
 */
package com.dorteza.animex.android.widgets;

import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // index and memory errors during layout are logged instead of crashing
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
            Log.e("WrapContentGridLM", "meet a IOOBE in RecyclerView");
        }
    }

    /**
     * Passes a null context and one span; the constructor is protected, so only subclasses or
     * same-package code can create it.
     */
    protected WrapContentGridLayoutManager() {
        super(null, 1);
    }
}
