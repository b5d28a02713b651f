// Stand-in for the Spectrum colour picker (com.thebluealliance.spectrum.SpectrumDialog), which the
// build's registries do not serve: a dialog with a grid of round colour swatches. Tapping a swatch
// selects it (ringed); OK reports (true, colour) and Cancel or dismissing reports (false, colour
// selected when the dialog opened) to the OnColorSelectedListener.
package com.thebluealliance.spectrum;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SpectrumDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(boolean positiveResult, @ColorInt int color);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_SELECTED = "selected";
    private static final String ARG_OUTLINE = "outline";
    private static final String ARG_THEME = "theme";
    private static final String STATE_SELECTED = "current";

    private OnColorSelectedListener listener;
    private int selected;
    private boolean reported;
    private final List<View> swatches = new ArrayList<>();

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private int[] colors = new int[0];
        private int selectedColor;
        private int outlineWidthDp = 2;
        private OnColorSelectedListener listener;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setColors(@ColorInt int[] colors) {
            this.colors = colors == null ? new int[0] : colors.clone();
            return this;
        }

        public Builder setSelectedColor(@ColorInt int color) {
            this.selectedColor = color;
            return this;
        }

        /** Width of the ring around each swatch, in dp. */
        public Builder setOutlineWidth(int widthDp) {
            this.outlineWidthDp = Math.max(0, widthDp);
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public SpectrumDialog build() {
            SpectrumDialog dialog = new SpectrumDialog();
            Bundle args = new Bundle();
            args.putCharSequence(ARG_TITLE, title);
            args.putIntArray(ARG_COLORS, colors);
            args.putInt(ARG_SELECTED, selectedColor);
            args.putInt(ARG_OUTLINE, outlineWidthDp);
            args.putInt(ARG_THEME, themeResId);
            dialog.setArguments(args);
            dialog.listener = listener;
            return dialog;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] colors = args.getIntArray(ARG_COLORS);
        if (colors == null) colors = new int[0];
        selected = savedInstanceState != null ? savedInstanceState.getInt(STATE_SELECTED) : args.getInt(ARG_SELECTED);
        int initial = args.getInt(ARG_SELECTED);
        Context context = requireContext();
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(48 * density);
        int margin = Math.round(8 * density);
        int outline = Math.round(args.getInt(ARG_OUTLINE) * density);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(Math.max(1, Math.min(4, colors.length)));
        swatches.clear();
        for (int color : colors) {
            View swatch = new View(context);
            swatch.setTag(color);
            swatch.setContentDescription(String.format("#%08X", color));
            swatch.setOnClickListener(v -> {
                selected = (Integer) v.getTag();
                paint(outline);
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, lp);
            swatches.add(swatch);
        }
        paint(outline);
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(margin * 2, margin, margin * 2, margin);
        frame.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(frame);

        // Tapping a swatch only moves the ring, and the colour is reported when OK is pressed.
        // Spectrum by default reports the colour and dismisses the dialog as soon as a swatch is
        // tapped, unless setDismissOnColorSelected(false) is called. This stub has no such
        // setting.
        return new AlertDialog.Builder(context, args.getInt(ARG_THEME))
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (d, w) -> report(true, selected))
                .setNegativeButton(android.R.string.cancel, (d, w) -> report(false, initial))
                .create();
    }

    /** Fills each swatch; the selected one gets a contrasting ring. */
    private void paint(int outline) {
        for (View swatch : swatches) {
            int color = (Integer) swatch.getTag();
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            boolean isSelected = color == selected;
            int ring = isSelected ? Math.max(outline * 2, 4) : outline;
            boolean light = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 160;
            int ringColor = isSelected ? (light ? Color.BLACK : Color.WHITE) : darker(color);
            if (ring > 0) circle.setStroke(ring, ringColor);
            swatch.setBackground(circle);
            swatch.setSelected(isSelected);
        }
    }

    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    private void report(boolean positive, int color) {
        if (reported) return;
        reported = true;
        if (listener != null) listener.onColorSelected(positive, color);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        report(false, requireArguments().getInt(ARG_SELECTED));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED, selected);
    }
}
