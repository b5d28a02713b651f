/*
 * Text view that shows several differently styled pieces of text as one spannable string. Callers
 * build Segment objects with SegmentBuilder, add them with addSegment and then call applyText,
 * which joins the texts and lays a set of spans over each segment's character range. Nothing
 * changes on screen until applyText runs. The default text size is static and shared: each
 * constructed view overwrites it with its own size, and every SegmentBuilder created afterwards
 * starts from that value.
 */
package com.dorteza.animex.android.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class BabushkaText extends AppCompatTextView
{

    private static float defaultRelativeSize = 1.0f;
    /**
     * Pixel size taken from the most recently constructed view; 0 until any view has been
     * constructed.
     */
    private static int defaultTextSize;

    private List<Segment> segments;

    public BabushkaText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSegments();
    }

    /**
     * Spans cover [start, end) with SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge
     * later does not take on the segment's style. Style, absolute size, relative size and colour
     * are always set; the other flags and the background only when requested, with -1 meaning no
     * background.
     */
    private void applySpans(Segment segment, SpannableString spannable, int start, int end)
    {
        if (segment.subscript)
        {
            spannable.setSpan(new SubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (segment.superscript)
        {
            spannable.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (segment.strikethrough)
        {
            spannable.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (segment.underlined)
        {
            spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannable.setSpan(new StyleSpan(segment.style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The one-argument AbsoluteSizeSpan takes pixels, the same unit getTextSize returns.
        spannable.setSpan(new AbsoluteSizeSpan(segment.textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(segment.relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(segment.textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (segment.backgroundColor != -1)
        {
            spannable.setSpan(new BackgroundColorSpan(segment.backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    private void initSegments()
    {
        segments = new ArrayList<>();
        defaultTextSize = (int) getTextSize();
    }

    public void addSegment(Segment segment)
    {
        segments.add(segment);
    }

    public void applyText()
    {
        StringBuilder builder = new StringBuilder();
        // Precondition: each segment's text is non-null, since the second loop calls length() on
        // it.
        for (Segment segment : segments)
        {
            builder.append(segment.text);
        }
        int index = 0;
        SpannableString spannable = new SpannableString(builder.toString());
        for (Segment segment : segments)
        {
            // The running offset gives consecutive ranges: segments "ab" and "cde" get [0,2) and
            // [2,5).
            applySpans(segment, spannable, index, index + segment.text.length());
            index = index + segment.text.length();

        }
        setText(spannable);
    }

    public void clearSegments()
    {
        // Drops all segments and blanks the view; the next applyText starts from an empty list.
        segments = new ArrayList<>();
        setText("");
    }

    public static class Segment
    {
        private final int backgroundColor;
        private final boolean strikethrough;
        private final boolean subscript;
        private final boolean superscript;
        private final float relativeSize;
        private final int textSize;
        private final boolean underlined;
        private final int style;
        private String text;
        private int textColor;

        public Segment(SegmentBuilder builder)
        {
            this.text = builder.text;
            this.textSize = builder.textSize;
            this.textColor = builder.textColor;
            this.backgroundColor = builder.backgroundColor;
            this.relativeSize = builder.relativeSize;
            this.style = builder.style;
            this.underlined = builder.underlined;
            this.superscript = builder.superscript;
            this.subscript = builder.subscript;
            this.strikethrough = builder.strikethrough;
        }

        public static class SegmentBuilder
        {

            private final String text;
            /**
             * Read when the builder is created, so it holds the size of the view constructed most
             * recently before that moment.
             */
            private int textSize = defaultTextSize;
            private int textColor = Color.BLACK;
            private int backgroundColor = -1;
            private float relativeSize = defaultRelativeSize;
            private int style = Typeface.NORMAL;
            private boolean underlined = false;
            private boolean strikethrough = false;
            private boolean superscript = false;
            private boolean subscript = false;

            public SegmentBuilder(String textString)
            {
                this.text = textString;
            }

            public Segment build()
            {
                return new Segment(this);
            }

            public SegmentBuilder setTextColor(int textColor)
            {
                this.textColor = textColor;
                return this;
            }


        }
    }
}
