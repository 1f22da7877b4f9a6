/*
 * Runs EmojiCompat over text as it is typed into an EditText. onTextChanged processes only the
 * inserted range once the library has loaded. Otherwise it registers a lazily created init
 * callback, which later reprocesses the whole editable text through processEditableText. That
 * callback holds the EditText weakly, and processing only happens while the view is attached to a
 * window. setEnabled unregisters any registered callback and, when turning processing back on,
 * processes the whole text at once.
 */
package app.emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {

    private final EditText editText;

    /**
     * When false, typing is left unprocessed while EmojiCompat is not configured; see
     * shouldSkipProcessing.
     */
    private final boolean handleUnloaded;

    private int replaceStrategy;
    /**
     * This value is passed to process together with replaceStrategy. The Integer.MAX_VALUE default
     * effectively sets no cap on the emoji count.
     */
    private int maxEmojiCount;

    private boolean enabled;
    private EmojiCompat.InitCallback initCallback;

    EmojiTextWatcher(final EditText editText, final boolean handleUnloaded) {
        this.maxEmojiCount = Integer.MAX_VALUE;
        this.replaceStrategy = EmojiCompat.REPLACE_STRATEGY_DEFAULT;
        this.editText = editText;
        this.handleUnloaded = handleUnloaded;
        this.enabled = true;
    }

    /**
     * Created once and reused, so every registration during loading passes the same instance,
     * which setEnabled can then unregister.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (this.initCallback == null) {
            this.initCallback = new EditTextInitCallback(this.editText);
        }
        return this.initCallback;
    }

    /**
     * Once emoji loading has succeeded, processes the whole editable text of an attached
     * EditText and restores its selection.
     */
    static void processEditableText(final EditText editText, final int loadState) {
        if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            if (editText != null && editText.isAttachedToWindow()) {
                final Editable editable = editText.getEditableText();
                // The selection bounds are read before process and handed to
                // EmojiInputFilter.updateSelection afterwards to put the selection back.
                final int selectionStart = Selection.getSelectionStart(editable);
                final int selectionEnd = Selection.getSelectionEnd(editable);
                EmojiCompat.get().process(editable);
                EmojiInputFilter.updateSelection(editable, selectionStart, selectionEnd);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {

            if (this.initCallback != null) {
                // Any pending init callback is dropped on each change of the flag. A later
                // onTextChanged made during loading registers it again.
                EmojiCompat.get().unregisterInitCallback(this.initCallback);
            }

            this.enabled = enabled;

            if (this.enabled) {
                // Re-enabling catches up on text typed while disabled, but only if loading has
                // already succeeded.
                this.processEditableText(this.editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // if edit text is in edit mode, or we should skip, skip.
        if (editText.isInEditMode() || shouldSkipProcessing()) {
            return;
        }

        // if some characters changed, and this change is not a delete operation process the
        // spannable
        if (before <= count && charSequence instanceof Spannable) {
            // Pure deletions are skipped by the check above. Deleting 3 chars gives before 3 and
            // count 0, so nothing happens. Replacing 1 char with 2 gives before 1 and count 2, so
            // the range from start to start + 2 is processed.
            final int loadState = EmojiCompat.get().getLoadState();
            switch (loadState) {
                case EmojiCompat.LOAD_STATE_SUCCEEDED: {
                    final Spannable spannable = (Spannable) charSequence;
                    // Only the range just inserted is scanned, limited by maxEmojiCount and
                    // replaceStrategy.
                    EmojiCompat.get().process(spannable, start, start + count, maxEmojiCount,
                            replaceStrategy);
                }
                break;
                case EmojiCompat.LOAD_STATE_LOADING:
                case EmojiCompat.LOAD_STATE_DEFAULT: {
                    // While loading or not yet started, the callback is registered so the whole
                    // text is processed on success. Any other load state does nothing.
                    EmojiCompat.get().registerInitCallback(getInitCallback());
                }
                break;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private boolean shouldSkipProcessing() {
        return !enabled || (!handleUnloaded && !EmojiCompat.isConfigured());
    }

    private static class EditTextInitCallback extends EmojiCompat.InitCallback {

        private final Reference<EditText> editTextRef;

        EditTextInitCallback(EditText editText) {
            // A weak reference, so a registered callback does not keep the EditText alive.
            // processEditableText handles the null a collected view yields.
            this.editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            processEditableText(editTextRef.get(), EmojiCompat.LOAD_STATE_SUCCEEDED);
        }
    }
}
