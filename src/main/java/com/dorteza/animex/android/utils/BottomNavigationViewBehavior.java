/*
 * Coordinator behavior that slides a bottom bar out of view as content scrolls down, brings it
 * back as content scrolls up, and keeps snackbars anchored above it. CoordinatorLayout calls
 * layoutDependsOn for each sibling, which is where snackbars get their anchor. It routes vertical
 * nested scrolls to onNestedScroll, which moves the bar by the distance consumed.
 */
package com.dorteza.animex.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View> {

    public BottomNavigationViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Top anchor gravity plus top gravity place the snackbar just above the bar; this needs the
     * bar to have a view id to anchor to.
     */
    private void anchorSnackbar(View dependency, View snackbar) {
        if (snackbar.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinatorParams = ((CoordinatorLayout.LayoutParams) snackbar.getLayoutParams());
            coordinatorParams.setAnchorId(dependency.getId());
            coordinatorParams.anchorGravity = Gravity.TOP;
            coordinatorParams.gravity = Gravity.TOP;
            snackbar.setLayoutParams(coordinatorParams);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Only vertical scrolls are accepted, so horizontal scrolling never reaches
        // onNestedScroll.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            anchorSnackbar(child, dependency);
        }
        // True is returned for every sibling, not only snackbars.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Translation is clamped to 0..height. Example: with height 56, translation 40 and dy 30,
        // min(56, 70) gives 56, fully hidden; a later dy of -100 gives max(0, -44) = 0, fully
        // shown.
        child.setTranslationY(Math.max(0.0f,
                Math.min((float) child.getHeight(), child.getTranslationY() + dyConsumed)));
    }

}
