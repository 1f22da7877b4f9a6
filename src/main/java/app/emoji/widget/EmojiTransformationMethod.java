/*
 * Decorates another TransformationMethod, which may be null, so that its output is also run
 * through EmojiCompat once loading has succeeded. Focus changes pass straight through to the
 * wrapped method.
 */
package app.emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

class EmojiTransformationMethod implements TransformationMethod {

    private final TransformationMethod wrapped;

    EmojiTransformationMethod(TransformationMethod transformationMethod) {
        this.wrapped = transformationMethod;
    }

    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        // if view is in edit mode return directly
        if (view.isInEditMode()) {
            return charSequence;
        }

        CharSequence result = charSequence;
        if (this.wrapped != null) {
            // The wrapped transformation runs first, so emoji processing applies to its output.
            result = wrapped.getTransformation(result, view);
        }

        // A null result, or a library that has not finished loading successfully, returns the text
        // without emoji processing.
        if (result != null && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            result = EmojiCompat.get().process(result);
        }
        return result;
    }

    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean focused, int direction,
                               Rect rect) {
        if (wrapped != null) {
            wrapped.onFocusChanged(view, charSequence, focused, direction, rect);
        }
    }

    public TransformationMethod getWrapped() {
        // EmojiTextViewHelper uses this to restore the undecorated method when emoji support is
        // turned off.
        return this.wrapped;
    }

}
