/*
 * Wires emoji handling into an EditText. The constructor rejects a null view, then builds one
 * inner helper that attaches an emoji text watcher and an editable factory to that view. Each
 * public method forwards to that helper. The helper wraps key listeners and input connections in
 * emoji-aware types, and it reads or sets the watcher's enabled flag.
 */
package app.emoji.edit;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public final class EmojiEditTextHelper {
    private final DisabledHelper delegate;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int emojiCount = 0;

    public EmojiEditTextHelper(EditText editText, boolean expectInitializedEmoji) {
        androidx.core.util.Preconditions.checkNotNull(editText, "editText cannot be null");
        // The delegate field is typed as the base class but is only ever assigned this subclass,
        // and the subclass overrides every base method.
        this.delegate = new EnabledHelper(editText, expectInitializedEmoji);
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return this.delegate.wrapKeyListener(keyListener);
    }

    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
        // A null connection returns null here, so the delegate is never handed null.
        return inputConnection == null?null:this.delegate.wrapInputConnection(inputConnection, outAttrs);
    }

    public void setEnabled(boolean enabled) {
        this.delegate.setEnabled(enabled);
    }

    private static class EnabledHelper extends DisabledHelper {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        EnabledHelper(EditText editText, boolean expectInitializedEmoji) {
            this.editText = editText;
            this.watcher = new EmojiTextWatcher(editText, expectInitializedEmoji);
            // Once registered, the watcher sees every later text change in the view; the factory
            // then controls how the view builds its Editable.
            editText.addTextChangedListener(this.watcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        KeyListener wrapKeyListener(KeyListener keyListener) {
            // Emoji listeners, NumberKeyListener instances and null are returned unchanged, and
            // any other listener gets one wrapper. Repeated calls therefore never stack wrappers.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            } else if (keyListener == null) {
                return null;
            } else {
                return keyListener instanceof NumberKeyListener ? keyListener : new EmojiKeyListener(keyListener);
            }
        }

        boolean isEnabled() {
            return this.watcher.isEnabled();
        }

        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
            // An existing emoji connection is returned as is, so wrapping the result again adds no
            // second layer.
            return inputConnection instanceof EmojiInputConnection ? inputConnection : new EmojiInputConnection(this.editText, inputConnection, outAttrs);
        }

        void setEnabled(boolean enabled) {
            this.watcher.setEnabled(enabled);
        }
    }

    static class DisabledHelper {
        DisabledHelper() {
        }

        KeyListener wrapKeyListener(KeyListener keyListener) {
            throw null;
        }

        boolean isEnabled() {
            throw null;
        }

        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
            throw null;
        }

        void setEnabled(boolean enabled) {
            throw null;
        }
    }
}
