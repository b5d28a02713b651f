// Stand-in for the TagsEditText library (mabbas007.tagsedittext.TagsEditText), which the build's
// registries do not serve: an EditText that shows a list of tags as rounded chips. Typed text
// becomes a tag at a comma, a new line, the Done key or losing focus (and at a space unless
// setTagsWithSpacesEnabled(true)); deleting into a chip removes that tag.
package mabbas007.tagsedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TagsEditText extends AppCompatEditText {

    public interface TagsEditListener {
        void onTagsChanged(Collection<String> tags);

        void onEditingFinished();
    }

    private final List<String> tags = new ArrayList<>();
    private boolean tagsWithSpacesEnabled;
    private TagsEditListener listener;
    private boolean updating;

    public TagsEditText(Context context, AttributeSet attrs) {
        // Only the standard EditText attributes take effect here. The library's tag styling
        // attributes, such as tagsBackground or tagsTextColor, are never read.
        super(context, attrs, android.R.attr.editTextStyle);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (!updating) sync(false);
            }
        });
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            finishEditing();
            return false;
        });
    }

    public void setTagsListener(TagsEditListener listener) {
        this.listener = listener;
    }

    /** When true, a space does not end a tag (only a comma or a new line does). */
    public void setTagsWithSpacesEnabled(boolean enabled) {
        this.tagsWithSpacesEnabled = enabled;
    }

    /** Replaces all tags (blank ones are skipped) and tells the listener. */
    public void setTags(String... newTags) {
        tags.clear();
        if (newTags != null)
            for (String t : newTags) if (t != null && !t.trim().isEmpty()) tags.add(t.trim());
        render("");
        notifyChanged();
    }

    /** The tags, in order (an ArrayList copy). */
    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && listener != null) finishEditing();
    }

    private void finishEditing() {
        sync(true);
        if (listener != null) listener.onEditingFinished();
    }

    /** Reads the tags back from the text; pending text becomes tags at a separator (or always, when commit). */
    private void sync(boolean commit) {
        Editable text = getText();
        if (text == null) return;
        List<String> found = new ArrayList<>();
        StringBuilder pending = new StringBuilder();
        TagSpan[] spans = text.getSpans(0, text.length(), TagSpan.class);
        Arrays.sort(spans, (a, b) -> Integer.compare(text.getSpanStart(a), text.getSpanStart(b)));
        int pos = 0;
        for (TagSpan span : spans) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            if (start > pos) pending.append(text, pos, start);
            if (text.subSequence(start, end).toString().equals(span.tag)) found.add(span.tag);
            pos = Math.max(pos, end);
        }
        if (pos < text.length()) pending.append(text, pos, text.length());

        String rest = pending.toString();
        String separators = tagsWithSpacesEnabled ? "[,\\n]" : "[,\\n ]";
        String[] parts = rest.split(separators, -1);
        int last = commit ? parts.length : parts.length - 1;
        for (int i = 0; i < last; i++) if (!parts[i].trim().isEmpty()) found.add(parts[i].trim());
        String remainder = commit ? "" : parts[parts.length - 1].replaceFirst("^\\s+", "");

        boolean tagsChanged = !found.equals(tags);
        if (!tagsChanged && !commit && last == 0 && spans.length == found.size()) return;
        tags.clear();
        tags.addAll(found);
        render(remainder);
        if (tagsChanged) notifyChanged();
    }

    private void render(String remainder) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        for (String tag : tags) {
            int start = b.length();
            b.append(tag);
            b.setSpan(new TagSpan(tag), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.append(' ');
        }
        b.append(remainder);
        updating = true;
        try {
            setText(b);
            Editable e = getText();
            if (e != null) setSelection(e.length());
        } finally {
            updating = false;
        }
    }

    private void notifyChanged() {
        if (listener != null) listener.onTagsChanged(new ArrayList<>(tags));
    }

    /** Draws one tag as a rounded chip. */
    private final class TagSpan extends ReplacementSpan {
        final String tag;

        TagSpan(String tag) {
            this.tag = tag;
        }

        private float pad() {
            return 8 * getResources().getDisplayMetrics().density;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) paint.getFontMetricsInt(fm);
            return Math.round(paint.measureText(text, start, end) + 2 * pad());
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The chip here is a translucent fill of the text colour with no close icon, whereas
            // the library draws its own chip background and close image.
            float width = paint.measureText(text, start, end) + 2 * pad();
            int color = paint.getColor();
            paint.setColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
            float radius = (bottom - top) / 2f;
            canvas.drawRoundRect(new RectF(x, top + 2, x + width, bottom - 2), radius, radius, paint);
            paint.setColor(color);
            canvas.drawText(text, start, end, x + pad(), y, paint);
        }
    }
}
