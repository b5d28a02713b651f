// Stand-in for the Android-SpinKit library (com.github.ybq.android.spinkit.SpinKitView), which the
// build's registries do not serve: an indeterminate spinning loading indicator (a ProgressBar in
// the platform's circular style) tinted in one colour. The colour comes from setColor(), else
// from an attr named "SpinKit_Color" when the app's resources declare one, else colorAccent.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    private int color;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
        int fallback = themeColor(context, android.R.attr.colorAccent, 0xFFFFFFFF);
        int attr = context.getResources().getIdentifier("SpinKit_Color", "attr", context.getPackageName());
        int chosen = fallback;
        if (attr != 0 && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr}, defStyleAttr, 0);
            chosen = a.getColor(0, fallback);
            a.recycle();
        }
        setColor(chosen);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int c = a.getColor(0, fallback);
        a.recycle();
        return c;
    }

    public void setColor(int color) {
        this.color = color;
        setIndeterminateTintList(ColorStateList.valueOf(color));
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public int getColor() {
        return color;
    }

    /** Keeps the value (0-100, as from WebChromeClient.onProgressChanged); the spinner keeps turning. */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }
}
