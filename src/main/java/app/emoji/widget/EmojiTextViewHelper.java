/*
 * Keeps EmojiCompat's input filter and transformation method on a TextView in step with an enabled
 * flag. The helper picks one state object at construction: EnabledState always acts, while
 * FallbackState wraps an EnabledState and does nothing, or only records the flag, whenever
 * EmojiCompat is not configured. EnabledState.setEnabled stores the flag and then rewrites the
 * view's transformation method and filter array, because filter and selectTransformationMethod
 * both read that flag. When enabled, it adds the EmojiInputFilter once and wraps the
 * transformation method in EmojiTransformationMethod. When disabled, it strips every
 * EmojiInputFilter and unwraps the method.
 */
package app.emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextViewHelper {

    private final BaseState state;

    /**
     * True assumes EmojiCompat is configured, so EnabledState acts directly. False picks
     * FallbackState, which checks EmojiCompat.isConfigured() on every call.
     */
    public EmojiTextViewHelper(final TextView textView, final boolean expectConfiguredEmojiCompat) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!expectConfiguredEmojiCompat) {
            state = new FallbackState(textView);
        } else {
            state = new EnabledState(textView);
        }
    }

    /**
     * Returns the array to install with TextView.setFilters. It may be the very array passed in
     * when nothing needs to change.
     */
    public InputFilter[] filter(InputFilter[] filters) {
        return state.filter(filters);
    }

    public void setAllCaps(boolean allCap) {
        state.setAllCaps(allCap);
    }

    public void setEnabled(boolean enabled) {
        state.setEnabled(enabled);
    }

    private static class EnabledState extends BaseState {

        private final TextView textView;

        private final EmojiInputFilter emojiFilter;

        /**
         * Starts true, so a fresh state adds the emoji filter and wraps the transformation method.
         */
        private boolean enabled;

        EnabledState(final TextView textView) {
            this.textView = textView;
            this.enabled = true;
            // There is one filter instance per state, and addEmojiFilter finds it by identity, so
            // repeated calls never add this instance twice.
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        private InputFilter[] addEmojiFilter(InputFilter[] inputFilters) {
            // loop over all of the filters to see if emoji filter is already attached
            final int filterCount = inputFilters.length;
            // The match is by identity only, so an EmojiInputFilter created elsewhere is not
            // matched and this one is still appended. Example: [a, b] becomes [a, b, emojiFilter],
            // and passing that result in again returns it unchanged.
            for (int index = 0; index < filterCount; index++) {
                final InputFilter inputFilter = inputFilters[index];
                if (inputFilter == emojiFilter) {
                    return inputFilters;
                }
            }
            final InputFilter[] newArray = new InputFilter[inputFilters.length + 1];
            System.arraycopy(/* src= */ inputFilters, /* srcPos= */ 0, /* dest= */ newArray,
                    /* destPos= */ 0, /* length= */ filterCount);
            newArray[filterCount] = emojiFilter;
            return newArray;
        }

        /**
         * Keys are positions in the input array, so removeEmojiFilters can skip them by index.
         * Unlike addEmojiFilter, this matches by type, so it catches every EmojiInputFilter
         * instance.
         */
        private SparseArray<InputFilter> findEmojiFilters(InputFilter[] inputFilters) {
            SparseArray<InputFilter> found = new SparseArray<>(1);
            for (int i = 0; i < inputFilters.length; i++) {
                if (inputFilters[i] instanceof EmojiInputFilter) {
                    found.put(i, inputFilters[i]);
                }
            }
            return found;
        }

        /**
         * Remove all of the emoji input filters.
         *
         * @param inputFilters input array of filters
         * @return a new array of filters with any emoji filters removed
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] inputFilters) {
            final SparseArray<InputFilter> found = findEmojiFilters(inputFilters);
            // no emoji filter is found, we do not need to remove, return
            // the original array to save an allocation
            if (found.size() == 0) {
                return inputFilters;
            }
            final int length = inputFilters.length;
            // Example: [a, e1, b, e2] has two found entries, giving newLength 2 and the result [a,
            // b], with the kept filters in their original order.
            final int newLength = inputFilters.length - found.size();
            final InputFilter[] newInputFilters = new InputFilter[newLength];

            int count = 0;
            for (int i = 0; i < length; i++) {
                if (found.indexOfKey(i) >= 0) {
                    continue;
                }
                newInputFilters[count++] = inputFilters[i];
            }
            return newInputFilters;
        }

        private TransformationMethod unwrapTransformationMethod(
                TransformationMethod transformationMethod) {
            // Removes only one layer of wrapping. Any other method, including null, is returned as
            // is.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getWrapped();
            }
            return transformationMethod;
        }

        /**
         * Reinstalls the view's current filters through filter, so the emoji filter is added or
         * removed according to the current flag.
         */
        private void updateFilters() {
            final InputFilter[] originalInputFilters = textView.getFilters();
            final InputFilter[] newInputFilters = filter(originalInputFilters);
            textView.setFilters(newInputFilters);
        }

        private TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod) {
            // Returning an already wrapped method keeps EmojiCompat from being layered twice.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            } else if (transformationMethod instanceof PasswordTransformationMethod) {
                // A password transformation is returned unwrapped, so its masked output is never
                // passed to EmojiCompat.
                return transformationMethod;
            }

            // A null method is wrapped too. EmojiTransformationMethod skips the wrapped step when
            // it holds null.
            return new EmojiTransformationMethod(transformationMethod);
        }

        /**
         * Stores the flag without touching the view. FallbackState uses this while EmojiCompat is
         * unconfigured, so later filter calls still see the last requested value.
         */
        void setEnabledSilently(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        InputFilter[] filter(InputFilter[] filters) {
            if (!enabled) {
                return removeEmojiFilters(filters);
            }
            return addEmojiFilter(filters);
        }

        @Override
        void setEnabled(boolean enabled) {
            // The flag must be set before both updates, since each of them reads it.
            this.enabled = enabled;
            updateTransformationMethod();
            updateFilters();
        }

        void updateTransformationMethod() {
            final TransformationMethod original = textView.getTransformationMethod();
            final TransformationMethod transformationMethod = selectTransformationMethod(original);
            textView.setTransformationMethod(transformationMethod);
        }

        TransformationMethod selectTransformationMethod(TransformationMethod transformationMethod) {
            if (enabled) {
                return wrapTransformationMethod(transformationMethod);
            } else {
                return unwrapTransformationMethod(transformationMethod);
            }
        }

        @Override
        void setAllCaps(boolean allCap) {
            // TextView.setAllCaps(true) installs its own transformation method, so that method is
            // rewrapped here when enabled. Turning all-caps off does nothing.
            if (allCap) updateTransformationMethod();
        }
    }

    private static class FallbackState extends BaseState {

        private final EnabledState enabledState;

        FallbackState(final TextView textView) {
            this.enabledState = new EnabledState(textView);
        }

        private boolean isEmojiUnsupported() {
            // This is evaluated on every call rather than cached, so the fallback starts
            // forwarding as soon as EmojiCompat becomes configured.
            return !EmojiCompat.isConfigured();
        }

        @Override
        void setAllCaps(boolean allCap) {
            if (isEmojiUnsupported()) return;
            this.enabledState.setAllCaps(allCap);
        }

        @Override
        InputFilter[] filter(InputFilter[] filters) {
            // While EmojiCompat is unconfigured, the caller's array comes back untouched.
            if (isEmojiUnsupported()) return filters;
            return enabledState.filter(filters);
        }

        @Override
        void setEnabled(boolean enabled) {
            // While EmojiCompat is unconfigured, only the flag is recorded, and the view's filters
            // and transformation method stay as they are.
            if (isEmojiUnsupported()) {
                enabledState.setEnabledSilently(enabled);
            } else {
                enabledState.setEnabled(enabled);
            }
        }
    }

    /**
     * Both subclasses override all three methods. These default bodies throw a
     * NullPointerException if they are ever reached.
     */
    static class BaseState {

        InputFilter[] filter(InputFilter[] filters) {
            throw null;
        }

        void setEnabled(boolean enabled) {
            throw null;
        }

        void setAllCaps(boolean allCap) {
            throw null;
        }
    }
}
