// Stand-in for the CustomButton library (stream.custombutton.CustomButton, searchy2/CustomButton),
// which the build's registries do not serve: a rounded button with a normal and a "selected"
// look (text, fill and stroke colours). It shows the selected look while pressed, and all the time
// after setPressStatus(true).
package stream.custombutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CustomButton extends AppCompatButton {
    private int textColor = Color.WHITE;
    private int textSelectColor = Color.WHITE;
    private int buttonColor;
    private int buttonSelectColor;
    private int strokeColor = Color.TRANSPARENT;
    private int strokeSelectColor = Color.TRANSPARENT;
    private final float cornerRadius;
    private final int strokeWidth;
    private boolean pressStatus;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonStyle);
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 8 * density;
        strokeWidth = Math.round(1 * density);
        int primary = context.getResources().getIdentifier("colorPrimary", "attr", context.getPackageName());
        TypedArray theme = context.obtainStyledAttributes(new int[]{primary != 0 ? primary : android.R.attr.colorPrimary});
        buttonColor = theme.getColor(0, Color.parseColor("#3F51B5"));
        theme.recycle();
        buttonSelectColor = darker(buttonColor);
        setAllCaps(false);
        refresh();
    }

    /** The same hue, 30% darker: the selected fill when none is given. */
    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Sets the six colours; a 0 leaves that colour as it is.
     * Order: text, selected text, fill, selected fill, stroke, selected stroke.
     */
    public void setColor(int textColor, int textSelectColor, int buttonColor, int buttonSelectColor,
                         int strokeColor, int strokeSelectColor) {
        if (textColor != 0) this.textColor = textColor;
        if (textSelectColor != 0) this.textSelectColor = textSelectColor;
        if (buttonColor != 0) this.buttonColor = buttonColor;
        if (buttonSelectColor != 0) this.buttonSelectColor = buttonSelectColor;
        if (strokeColor != 0) this.strokeColor = strokeColor;
        if (strokeSelectColor != 0) this.strokeSelectColor = strokeSelectColor;
        refresh();
    }

    /** true: keep the selected look (for example the current choice of a group), even when disabled. */
    public void setPressStatus(boolean pressed) {
        pressStatus = pressed;
        refresh();
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(cornerRadius);
        if (Color.alpha(stroke) != 0 && strokeWidth > 0) d.setStroke(strokeWidth, stroke);
        return d;
    }

    private void refresh() {
        GradientDrawable selected = shape(buttonSelectColor, strokeSelectColor);
        if (pressStatus) {
            setBackground(selected);
            setTextColor(textSelectColor);
            return;
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, selected);
        states.addState(new int[]{}, shape(buttonColor, strokeColor));
        setBackground(states);
        setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{textSelectColor, textColor}));
    }
}
