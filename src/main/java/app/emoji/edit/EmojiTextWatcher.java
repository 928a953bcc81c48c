/*
 * Runs emoji processing over text typed into an EditText. Each change reaches onTextChanged, which
 * skips the text while disabled or in edit mode. If EmojiCompat has loaded, it processes just the
 * inserted range; while loading, it registers one lazily made init callback that later reprocesses
 * the whole text. setEnabled and the change path share the enabled flag: any change to it
 * unregisters an existing callback, and turning it on reprocesses the full text. Whole-text passes
 * read the selection first and reapply it afterwards.
 */
package app.emoji.edit;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private androidx.emoji2.text.EmojiCompat.InitCallback initCallback;
    private boolean enabled;
    /**
     * When true, text is processed even if EmojiCompat has not been configured yet.
     */
    private final boolean eagerInit;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int emojiReplaceStrategy = androidx.emoji2.text.EmojiCompat.REPLACE_STRATEGY_DEFAULT;

    EmojiTextWatcher(EditText editText, boolean expectInitializedEmoji) {
        this.editText = editText;
        this.eagerInit = expectInitializedEmoji;
        this.enabled = true;
    }

    private androidx.emoji2.text.EmojiCompat.InitCallback getInitCallback() {
        if (this.initCallback == null) {
            // The callback is made on first need and then kept, so repeated registrations pass the
            // same object.
            this.initCallback = new InitCallback(this.editText);
        }

        return this.initCallback;
    }

    static void processEditText(EditText editText, int loadState) {
        // In any other state, or for a null or detached view, nothing is done.
        if (loadState == androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED && editText != null && editText.isAttachedToWindow()) {
            Editable editable = editText.getEditableText();
            // The selection bounds are taken before processing so the cursor position the user had
            // is what gets reapplied afterwards.
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            androidx.emoji2.text.EmojiCompat.get().process(editable);
            EmojiSpanUtils.updateSelection(editable, selectionStart, selectionEnd);
        }
    }

    private boolean shouldSkipEmojis() {
        // With eagerInit true, only the enabled flag matters. With eagerInit false, an
        // unconfigured EmojiCompat also causes a skip.
        return !this.enabled || !this.eagerInit && !androidx.emoji2.text.EmojiCompat.isConfigured();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            if (this.initCallback != null) {
                // A callback exists here only if some earlier change arrived while loading was
                // still pending.
                androidx.emoji2.text.EmojiCompat.get().unregisterInitCallback(this.initCallback);
            }

            this.enabled = enabled;
            if (enabled) {
                // Text typed while the watcher was disabled was never processed, so the whole text
                // is done here.
                processEditText(this.editText, androidx.emoji2.text.EmojiCompat.get().getLoadState());
            }

        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence charSequence, int start, int beforeCount, int afterCount) {
        // The beforeCount <= afterCount check skips edits that shrink the text: replacing 3
        // characters with 1 does nothing. Only Spannable text is handled, because processing
        // writes spans into it.
        if (!this.editText.isInEditMode() && !this.shouldSkipEmojis() && beforeCount <= afterCount && charSequence instanceof Spannable) {
            int loadState = androidx.emoji2.text.EmojiCompat.get().getLoadState();
            switch(loadState) {
                // Processing waits for the init callback, which is created once and then reused.
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_LOADING:
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_DEFAULT:
                    androidx.emoji2.text.EmojiCompat.get().registerInitCallback(this.getInitCallback());
                    break;
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED:
                    Spannable spannable = (Spannable)charSequence;
                    // Only the inserted characters are scanned: inserting 2 characters at offset 5
                    // processes 5 to 7. The count stays at Integer.MAX_VALUE, so no cap is
                    // applied.
                    androidx.emoji2.text.EmojiCompat.get().process(spannable, start, start + afterCount, this.maxEmojiCount, this.emojiReplaceStrategy);
                    break;
                // On failure the text is left as typed.
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_FAILED:
            }

        }
    }

    public void afterTextChanged(Editable s) {
    }

    private static class InitCallback extends androidx.emoji2.text.EmojiCompat.InitCallback {
        /**
         * A weak reference keeps the callback, which is held by the EmojiCompat singleton, from
         * pinning the view. If the view is collected, get returns null and processEditText ignores
         * it.
         */
        private final Reference<EditText> editTextRef;

        InitCallback(EditText editText) {
            this.editTextRef = new WeakReference(editText);
        }

        public void onInitialized() {
            super.onInitialized();
            EditText editText = this.editTextRef.get();
            // This runs only after loading has succeeded.
            EmojiTextWatcher.processEditText(editText, androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED);
        }
    }
}
