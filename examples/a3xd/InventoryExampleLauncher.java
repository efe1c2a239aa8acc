/*
 * Runs InventoryExample on Robolectric with the USB reader stand-in as a CP210x reader (vendor
 * 0x10C4, one vendor-class interface): an activity starts, the SDK opens the reader, and this
 * launcher plays the reader, answering each request the SDK sends with frames in the layout of
 * PacketModel. Run with: mvn -Pexamples test
 */
package a3xd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStub.Connection.class)
public class InventoryExampleLauncher {
    private static final int[] TAG_1 = {0x30, 0x00, 0xE2, 0x00, 0x00, 0x17, 0x22, 0x10, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB};
    private static final int[] TAG_2 = {0x30, 0x00, 0xE2, 0x00, 0x00, 0x17, 0x22, 0x10, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAC};
    private static final int[] TID = {0xE2, 0x80, 0x11, 0x05, 0x20, 0x00, 0x12, 0x34};

    /** A reply frame (message type 01) of the reader. */
    private static byte[] frame(int code, int... payload) {
        PacketModel packet = new PacketModel((byte) 1, (byte) code);
        for (int b : payload) {
            packet.addPayloadData((byte) b);
        }
        return packet.toFrame();
    }

    private static byte[] join(byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    @Test
    public void run() {
        UsbReaderStub reader = new UsbReaderStub(0x10C4, 0xEA60, false, 5000, false).plugIn(true);
        new InventoryExample(System.out).start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The reader's side: answer each request by its command code until the SDK sends no more.
        for (byte[] request = reader.nextFrame(3000); request != null; request = reader.nextFrame(3000)) {
            switch (request[2]) {
                case 0x01: // power
                    reader.reply(frame(0x01, 0xFF));
                    break;
                case 0x36: // inventory: acknowledgement, two tags, end of inventory
                    reader.reply(join(frame(0x36, 0x00), frame(0x22, TAG_1), frame(0x22, TAG_2), frame(0x36, 0x1F)));
                    break;
                case 0x29: // read tag memory
                    reader.reply(frame(0x29, TID));
                    break;
                default:
                    break;
            }
        }
    }
}
