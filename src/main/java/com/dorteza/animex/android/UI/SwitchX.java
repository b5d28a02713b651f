/*
 * Switch that sets its typeface, when created, to the one FontUtils.loadTypeface returns.
 */
package com.dorteza.animex.android.UI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import app.theme.FontUtils;

public class SwitchX extends SwitchCompat
{
    public SwitchX(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setTypeface(FontUtils.loadTypeface(context));
    }
}
