package jp.co.brinelin.asreader.barcodemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

import jp.co.brinelin.asreader.barcodemanager.StringEncoder.StringEncodeType;
import jp.co.brinelin.asreader.testing.Singletons;

/** The charset AUTO detects: UTF-8, then Shift_JIS, then EUC-JP, else UNKNOWN. */
@RunWith(RobolectricTestRunner.class)
public class StringEncoderTest {
    @Before
    public void reset() {
        Singletons.reset(StringEncoder.class);
    }

    @Test
    public void autoDetectsTheFirstCharsetThatDecodesAllBytes() {
        StringEncoder encoder = StringEncoder.getInstance();
        // "東京" in UTF-8 is also well-formed Shift_JIS: UTF-8 is tried first.
        assertEquals(StringEncodeType.UTF_8, encoder.checkIncludeCharacter2("東京".getBytes(Charset.forName("UTF-8"))));
        assertEquals(StringEncodeType.EUC_JP, encoder.checkIncludeCharacter2("日本語".getBytes(Charset.forName("EUC-JP"))));
        assertEquals(StringEncodeType.UNKNOWN, encoder.checkIncludeCharacter2(new byte[]{(byte) 0xFF, (byte) 0xFF}));
    }
}
