/*
 * Text view whose background is a rectangular GradientDrawable built from custom XML attributes: a
 * fill colour, one radius for all corners or separate radii per corner, and an alpha.
 * applyAttributes reads these values during construction and installs the drawable as the view's
 * background.
 */
package com.dorteza.animex.android.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorteza.animex.android.R;

/**
 * A CustomTextView which has the ability to have different corner radius through xml
 */
public class CustomTextView extends AppCompatTextView
{
    private GradientDrawable background;
    private int textViewColor;
    private int cornerRadius;
    private int topLeftRadius;
    private int topRightRadius;
    private int bottomLeftRadius;
    private int bottomRightRadius;
    private int alpha;

    public CustomTextView(Context context, AttributeSet attrs)
    {
        // Constructor used by layout inflation; it passes 0 for both the default style attribute
        // and the default style resource, so only values from the XML and the theme apply.
        this(context, attrs, 0, 0);
    }

    //Constructor
    public CustomTextView(Context context, AttributeSet attributeSet, int defaultStyleAttrs, int defaultStyleRes)
    {
        super(context, attributeSet, defaultStyleAttrs);
        applyAttributes(context, attributeSet, defaultStyleAttrs, defaultStyleRes);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet, int defaultStyleAttrs, int defaultStyleRes)
    {
        // Reuses the drawable if one already exists, otherwise creates it.
        if (background == null)
        {
            background = new GradientDrawable();
        }
        TypedArray attr = context.obtainStyledAttributes(attributeSet, R.styleable.CustomTextView, defaultStyleAttrs, defaultStyleRes);
        textViewColor = attr.getColor(R.styleable.CustomTextView_ctvColor, Color.GRAY);
        // -1 marks an attribute as absent, for every radius and for the alpha.
        cornerRadius = attr.getDimensionPixelSize(R.styleable.CustomTextView_ctvCornerRadius, -1);
        topLeftRadius = attr.getDimensionPixelSize(R.styleable.CustomTextView_ctvCornerRadiusTopLeft, -1);
        topRightRadius = attr.getDimensionPixelSize(R.styleable.CustomTextView_ctvCornerRadiusTopRight, -1);
        bottomLeftRadius = attr.getDimensionPixelSize(R.styleable.CustomTextView_ctvCornerRadiusBottomLeft, -1);
        bottomRightRadius = attr.getDimensionPixelSize(R.styleable.CustomTextView_ctvCornerRadiusBottomRight, -1);
        alpha = attr.getInteger(R.styleable.CustomTextView_ctvAlpha, -1);
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(textViewColor);
        // A single corner radius takes priority over any per-corner values.
        if (cornerRadius != -1)
        {
            background.setCornerRadius(cornerRadius);
        } else if (bottomRightRadius >= 0 || bottomLeftRadius >= 0 || topRightRadius >= 0 || topLeftRadius >= 0)
        {
            // GradientDrawable takes x and y radii in pairs, in the order top-left, top-right,
            // bottom-right, bottom-left. Corners left unset stay -1 here; for example, setting
            // only top-left to 8 px gives {8,8,-1,-1,-1,-1,-1,-1}.
            background.setCornerRadii(new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius
                    , bottomLeftRadius});
        }
        if (alpha != -1)
        {
            background.setAlpha(alpha);
        }
        setBackground(background);
        // Recycling hands the TypedArray back, and its values cannot be read after that, so all
        // reads come before it.
        attr.recycle();
    }

    public void setAlpha(int alpha)
    {
        this.alpha = alpha;
    }

    public void setCornerRadius(int cornerRadius)
    {
        this.cornerRadius = cornerRadius;
    }

    public void setCornerRadiusBottomLeft(int bottomLeftRadius)
    {
        this.bottomLeftRadius = bottomLeftRadius;
    }

    public void setCornerRadiusBottomRight(int bottomRightRadius)
    {
        this.bottomRightRadius = bottomRightRadius;
    }

    public void setCornerRadiusTopLeft(int topLeftRadius)
    {
        this.topLeftRadius = topLeftRadius;
    }

    public void setCornerRadiusTopRight(int topRightRadius)
    {
        this.topRightRadius = topRightRadius;
    }

    public void setTextViewColor(int textViewColor)
    {
        this.textViewColor = textViewColor;
    }

}
