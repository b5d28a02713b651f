/*
 * Lets locked player controls freeze the seek bar. setForceDisabled stores a flag that the enable,
 * touch and key overrides all check.
 */
package com.dorteza.animex.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

/**
 * Time bar that ignores touch and keys while forced disabled (locked controls).
 */
public class ExtendedTimeBar extends DefaultTimeBar {
    private boolean forceDisabled;

    public ExtendedTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        setEnabled(!forceDisabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Masks every later setEnabled call, so the bar cannot be re-enabled from outside while it
        // is forced off.
        super.setEnabled(enabled && !forceDisabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, so the touch is not consumed and no seek starts.
        return !forceDisabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return !forceDisabled && super.onKeyDown(keyCode, event);
    }
}
