/*
 * Runs UsbReaderExample on Robolectric with the USB reader stand-in attached. The launcher plays
 * the reader: it takes each frame the SDK writes and answers it with the bytes below.
 */
package a60d;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderStub.Connection.class, UsbReaderStub.Request.class})
public class UsbReaderExampleLauncher {
    private static String hex(byte[] bytes) {
        return SDKLog.toStringFromByte(bytes).trim();
    }

    private static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** Takes the SDK's next frame and answers it. */
    private static void answer(UsbReaderStub reader, String reply) {
        byte[] frame = reader.nextFrame(5000);
        System.out.println("reader got    " + (frame == null ? "nothing" : hex(frame)));
        System.out.println("reader sends  " + reply);
        reader.reply(bytes(reply));
    }

    @Test
    public void run() throws Exception {
        UsbReaderStub reader = new UsbReaderStub(0x1FC9, 0x0001, true, 10000, true);
        UsbReaderExample example = new UsbReaderExample();
        example.start(RuntimeEnvironment.getApplication());
        reader.attach();
        answer(reader, "02 01 00 07 00 00 FF FF 00 FF 03 FB");      // power on
        answer(reader, "02 56 00 05 00 01 02 0A 03 0F");             // module version 01 02 0A
        answer(reader, "06 02");                                     // password text accepted
        answer(reader, "06 03");                                     // command text accepted
        // One DATA text (ETX): ColumnCashPrice 000120, 000150, scrambled for password 0123456789.
        System.out.println("reader sends  data text");
        reader.reply(bytes("02 44 00 13 01 7C 1E DD BC 35 77 DC FD BB 32 27 03 DF"));
        System.out.println("reader got    " + hex(reader.nextFrame(5000)));
        assertTrue(example.awaitResult(10));
    }
}
