/*
 * Runs text typed or set into a TextView through EmojiCompat, acting as one of the view's
 * InputFilters. Once EmojiCompat has loaded, filter processes only the inserted slice and returns
 * the result. While loading is still pending, filter passes the text through unchanged and
 * registers one shared callback. When loading succeeds, that callback reprocesses the view's whole
 * text, sets it and restores the selection. The callback holds the view and the filter weakly, and
 * it touches the view only if the view is still attached and still carries this filter.
 */
package app.emoji.widget;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Processes text inserted into a TextView through EmojiCompat. While loading is pending, it
 * registers a callback that later processes the view's whole text.
 */
final class EmojiInputFilter implements InputFilter {

    /**
     * The view whose whole text the callback reprocesses; the filter must be installed on this
     * same view for that callback to act.
     */
    private final TextView textView;

    /**
     * Created lazily by getInitCallback, so it stays null until a filter call arrives before
     * loading has finished.
     */
    private EmojiCompat.InitCallback initCallback;

    EmojiInputFilter(final TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest,
                               int destStart, int destEnd) {
        // Layout previews get the text back untouched, before EmojiCompat is consulted at all.
        if (textView.isInEditMode()) {
            return source;
        }
        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED: {
                // The view's own text set again as a whole was processed already.
                final boolean wholeText = destStart == 0 && destEnd == 0 && dest.length() == 0
                        && source == textView.getText();
                // A null return tells the InputFilter contract to keep the edit as it is, so a
                // null source passes straight through.
                if (source == null || wholeText) {
                    return source;
                }
                // Only the inserted range is processed; e.g. source "abc" with sourceStart 1 and
                // sourceEnd 2 gives the slice "b", while a full range reuses source without a
                // copy. The returned text replaces that range.
                final CharSequence inserted = sourceStart == 0 && sourceEnd == source.length()
                        ? source : source.subSequence(sourceStart, sourceEnd);
                return EmojiCompat.get().process(inserted, 0, inserted.length());
            }
            // Not loaded yet: the whole text is processed once loading succeeds. A failed load
            // does nothing.
            case EmojiCompat.LOAD_STATE_LOADING:
            // DEFAULT, meaning loading has not started, is treated like LOADING, so an early edit
            // still schedules a later reprocess of the whole text.
            case EmojiCompat.LOAD_STATE_DEFAULT:
                EmojiCompat.get().registerInitCallback(getInitCallback());
                return source;
            default:
                return source;
        }
    }

    /**
     * Created once and reused, so repeated registrations refer to the same callback object.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new TextViewInitCallback(textView, this);
        }
        return initCallback;
    }

    /**
     * Restores a selection read before processing; a negative end is left out.
     */
    static void updateSelection(Spannable spannable, final int start, final int end) {
        // Example: start 3 and end 5 restore a range; start 3 and end -1 put the cursor at 3; both
        // -1, as Selection reports for text without a selection, leave the selection untouched.
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }

    /**
     * Runs the deferred whole-text pass once EmojiCompat reports that loading has succeeded.
     */
    private static class TextViewInitCallback extends EmojiCompat.InitCallback {

        private final Reference<TextView> textViewRef;

        private final Reference<EmojiInputFilter> filterRef;

        TextViewInitCallback(TextView textView, EmojiInputFilter filter) {
            // Weak, so a pending callback keeps neither the view nor the filter alive.
            this.textViewRef = new WeakReference<>(textView);
            this.filterRef = new WeakReference<>(filter);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            final TextView textView = textViewRef.get();
            final EmojiInputFilter filter = filterRef.get();
            // Only a view that still holds this filter and is attached is processed.
            if (textView == null || filter == null || !textView.isAttachedToWindow()
                    || !isRegistered(textView, filter)) {
                return;
            }
            final CharSequence original = textView.getText();
            final CharSequence result = EmojiCompat.get().process(original);
            // An identical object means nothing was replaced, so the text is not set again.
            if (result == original) {
                return;
            }
            // Offsets are read from result before setText and reapplied to result afterwards.
            final int selectionStart = Selection.getSelectionStart(result);
            final int selectionEnd = Selection.getSelectionEnd(result);
            textView.setText(result);
            if (result instanceof Spannable) {
                updateSelection((Spannable) result, selectionStart, selectionEnd);
            }
        }

        /**
         * Compares by identity, so only this exact filter instance counts, not an equal one.
         */
        private static boolean isRegistered(TextView textView, InputFilter filter) {
            for (InputFilter inputFilter : textView.getFilters()) {
                if (inputFilter == filter) {
                    return true;
                }
            }
            return false;
        }
    }
}
