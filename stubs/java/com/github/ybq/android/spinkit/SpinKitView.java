// Stand-in for the Android-SpinKit library (com.github.ybq.android.spinkit.SpinKitView), which the
// build's registries do not serve: an indeterminate spinning loading indicator (a ProgressBar in
// the platform's circular style) tinted in the theme's colorAccent.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        // Ignores SpinKit_Style and SpinKit_Color, which the library reads from the attributes.
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        ColorStateList color = ColorStateList.valueOf(a.getColor(0, 0xFFFFFFFF));
        a.recycle();
        setIndeterminateTintList(color);
        setProgressTintList(color);
    }
}
