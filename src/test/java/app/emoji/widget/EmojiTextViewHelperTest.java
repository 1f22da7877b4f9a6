/*
 * Exercises EmojiTextViewHelper against an EmojiCompat whose metadata the test loads by hand. It
 * covers what filter returns, how setEnabled and setAllCaps change a TextView's filters and
 * transformation method, and how the helper behaves before any EmojiCompat is configured. It also
 * checks when EmojiInputFilter turns emoji into spans. The @After reset leaves EmojiCompat
 * unconfigured, so each test starts from that state whatever the run order.
 */
package app.emoji.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextViewHelperTest {

    private static final String GRINNING = new String(Character.toChars(0x1F600));

    /**
     * Set when EmojiCompat asks the loader to load; calling onLoaded on it finishes loading.
     */
    private EmojiCompat.MetadataRepoLoaderCallback loaderCallback;

    /** EmojiCompat stays loading until the test hands the loader's callback a repo. */
    private void configureEmojiCompat() {
        // The empty braces make an anonymous subclass of Config; setReplaceAll(true) has
        // EmojiCompat replace every emoji it has metadata for.
        EmojiCompat.reset(new EmojiCompat.Config(new EmojiCompat.MetadataRepoLoader() {
            @Override
            public void load(EmojiCompat.MetadataRepoLoaderCallback callback) {
                loaderCallback = callback;
            }
        }) {
        }.setReplaceAll(true));
    }

    @After
    public void resetEmojiCompat() {
        EmojiCompat.reset((EmojiCompat) null);
    }

    @Test
    public void filterAndSetEnabledAddRemoveAndWrap() {
        configureEmojiCompat();
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, true);
        InputFilter length = new InputFilter.LengthFilter(20);

        // Though one EmojiInputFilter is already present, the result has three entries. When fed
        // its own result back, filter returns that same array.
        InputFilter[] filters = helper.filter(new InputFilter[] {length, new EmojiInputFilter(textView)});
        assertEquals(3, filters.length);
        assertSame(filters, helper.filter(filters));
        textView.setFilters(filters);

        helper.setEnabled(false);
        // Disabling strips both emoji filters and keeps only the length filter; enabling adds one
        // back.
        assertEquals(1, textView.getFilters().length);
        assertSame(length, textView.getFilters()[0]);
        helper.setEnabled(true);
        assertEquals(2, textView.getFilters().length);
        assertTrue(textView.getTransformationMethod() instanceof EmojiTransformationMethod);
        helper.setEnabled(false);
        // Disabling also removes the EmojiTransformationMethod, leaving none.
        assertNull(textView.getTransformationMethod());

        textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        helper.setEnabled(true);
        // A password transformation is left as it is rather than wrapped.
        assertSame(PasswordTransformationMethod.getInstance(), textView.getTransformationMethod());

        textView.setAllCaps(true);
        TransformationMethod allCaps = textView.getTransformationMethod();
        helper.setAllCaps(true);
        // With all caps on, the helper wraps the all-caps method the TextView installed.
        assertSame(allCaps, ((EmojiTransformationMethod) textView.getTransformationMethod()).getWrapped());
    }

    @Test
    public void fallbackHelperWaitsForConfiguredEmojiCompat() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, false);
        InputFilter[] none = new InputFilter[0];
        textView.setAllCaps(true);
        TransformationMethod allCaps = textView.getTransformationMethod();

        // Before configuration, filter returns the same array, and neither setEnabled nor
        // setAllCaps touches the view.
        assertSame(none, helper.filter(none));
        helper.setEnabled(true);
        helper.setAllCaps(true);
        assertSame(allCaps, textView.getTransformationMethod());

        configureEmojiCompat();
        // The same helper acts once EmojiCompat is configured: the filter is added and all caps is
        // wrapped.
        assertTrue(helper.filter(none)[0] instanceof EmojiInputFilter);
        helper.setAllCaps(true);
        assertTrue(textView.getTransformationMethod() instanceof EmojiTransformationMethod);
    }

    @Test
    public void inputFilterProcessesAfterLoadAndRegistersBefore() throws Exception {
        configureEmojiCompat();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView textView = new TextView(activity);
        // The view is attached to a resumed activity, and the looper is idled, before the filter
        // is installed.
        activity.setContentView(textView);
        shadowOf(Looper.getMainLooper()).idle();
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, true);
        textView.setFilters(helper.filter(textView.getFilters()));

        textView.setText("a" + GRINNING);
        // Before loading completes, the text is set but holds no emoji span.
        assertEquals(0, emojiSpans(textView.getText()));

        loaderCallback.onLoaded(MetadataRepo.create(Typeface.DEFAULT, metadataFont(0x1F600)));
        // Idling lets the work posted on load reach the text already set, which gains its span.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, emojiSpans(textView.getText()));

        textView.setText("b" + GRINNING + GRINNING);
        // Once loaded, new text is processed as it is set, one span per emoji.
        assertEquals(2, emojiSpans(textView.getText()));
    }

    private static int emojiSpans(CharSequence text) {
        return text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), EmojiSpan.class).length : 0;
    }

    /** A font file holding only a 'meta' table whose 'Emji' entry lists one emoji. */
    private static ByteBuffer metadataFont(int codepoint) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int codepoints = MetadataItem.createCodepointsVector(builder, new int[] {codepoint});
        int item = MetadataItem.createMetadataItem(builder, 1, true, (short) 1, (short) 1,
                (short) 10, (short) 10, codepoints);
        int list = MetadataList.createListVector(builder, new int[] {item});
        MetadataList.finishMetadataListBuffer(builder, MetadataList.createMetadataList(builder, 1, list, 0));
        byte[] metadata = builder.sizedByteArray();

        // Layout: a 12-byte header with the table count of 1 at byte 4, then one 16-byte table
        // record, puts the table at 28. Its data-map count goes at 40, and the one map's 16 bytes
        // end at 56, where the metadata follows.
        ByteBuffer font = ByteBuffer.allocate(56 + metadata.length);
        font.putInt(0x00010000).putShort((short) 1).position(12);
        // The table record holds the tag, a zero checksum, offset 28 and a length running from 28
        // to the buffer's end.
        font.putInt(0x6D657461).putInt(0).putInt(28).putInt(28 + metadata.length);
        font.position(40);
        // Map count 1, then the entry's tag, offset 28 counted from the table start (so byte 56),
        // and the metadata length.
        font.putInt(1).putInt(0x456D6A69).putInt(28).putInt(metadata.length);
        font.put(metadata).rewind();
        return font;
    }
}
