/*
 * Feeds raw bytes to the communication manager in uneven chunks and checks what reaches its two
 * callbacks. The setUp callbacks turn each delivered packet into one line in received, tagged
 * device, barcode or ssi by the callback and flag it came through. The tests idle the Robolectric
 * main looper before reading the list, so deliveries queued there have run.
 */
package jp.co.brinelin.asreader.a24d.communicationmanager;

import static jp.co.brinelin.asreader.a24d.communicationmanager.PacketModelTest.bytes;
import static jp.co.brinelin.asreader.a24d.communicationmanager.PacketModelTest.packet;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.testing.Singletons;

/** Reassembly of received chunks into frames, and routing of the packets to the two sides. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    private final List<String> received = new ArrayList<>();
    private CommunicationManager manager;

    @Before
    public void setUp() {
        Singletons.reset(CommunicationManager.class);
        manager = CommunicationManager.getInstance();
        manager.setCommunicationDeviceCallback(new CommunicationDeviceCallback() {
            public void onReceivedData(PacketModel p) {
                received.add("device " + describe(p));
            }

            public void onReceivedBLEConnection(boolean status) {
                received.add("device BLE " + status);
            }

            public void onInitializationFinished(boolean finished) {
                received.add("device init " + finished);
            }
        });
        manager.setCommunicationBarcodeCallback(new CommunicationBarcodeCallback() {
            public void onReceivedData(PacketModel p, boolean isSSI) {
                received.add((isSSI ? "ssi " : "barcode ") + describe(p));
            }

            public void onExecuteTriggerAutoMode(boolean execute) {
                received.add("trigger " + execute);
            }

            public void onConnectedStatus(boolean status) {
                received.add("barcode connected " + status);
            }
        });
    }

    /**
     * The code is printed as two hex digits and the payload as Java's signed bytes, so 0x96 prints
     * as -106 and 0xC8 as -56.
     */
    private static String describe(PacketModel p) {
        return String.format("%02X", p.getCommand()) + Arrays.toString(p.getPayload());
    }

    @Test
    public void chunksAreCutIntoFramesByLengthAndRoutedByCommand() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A lone 00 and a BB followed only by 7E must be skipped; the battery frame right after
        // still arrives, so the parser finds its BB again.
        stream.write(bytes(0x00, 0xBB, 0x7E));                                    // noise
        // BB, type 02, code DD, length 00 03, three payload bytes, end mark 7E, CRC 5D 27; the
        // second chunk ends inside this frame.
        stream.write(bytes(0xBB, 0x02, 0xDD, 0x00, 0x03, 0x96, 0x64, 0xC8, 0x7E, 0x5D, 0x27)); // battery
        byte[] broken = packet(0xE2, 0x01, 0x00);
        // Flipping the low bit of the last CRC byte keeps the frame well formed, but its check
        // fails.
        broken[broken.length - 1] ^= 1;
        stream.write(broken);                                                      // bad CRC: dropped
        byte[] noEndMark = packet(0xE2, 0x01, 0x00);
        // Index 7 is the end mark of this ten-byte frame (BB, type, code, two length bytes, two
        // payload bytes, 7E, two CRC bytes). The CRC is recomputed over bytes 1 to 7, so only the
        // missing 7E can cause the drop.
        noEndMark[7] = 0x7F;
        int crc = PacketModel.crc16(noEndMark, 1, 7);
        noEndMark[8] = (byte) (crc >> 8);
        noEndMark[9] = (byte) crc;
        stream.write(noEndMark);                                                   // no end mark: dropped
        stream.write(packet(0x95, 0x04, 0xD0, 0x00, 0x00, 0xFF, 0x2C));           // SSI carrier (ACK)
        // The payload holds BB and 7E bytes yet arrives whole, so frames are cut by the length
        // field and not by searching for marks.
        stream.write(packet(0x94, 0xBB, 0x7E, 0x41));                             // barcode data with marks
        // FF frames go to the side of the failed command named in their second payload byte: 90
        // and 95 go to barcode, BA goes to device.
        stream.write(packet(0xFF, 0x00, 0x90, 0x02));                             // start decode failed
        stream.write(packet(0xFF, 0x00, 0xBA, 0x00));                             // HID failed
        stream.write(packet(0xFF, 0x00, 0x95, 0x02));                             // SSI command failed
        // Code 42 reaches neither callback, so it has no entry in the expected list.
        stream.write(packet(0x42));                                               // unknown code
        // Type 01, code AB, length 0. Its last byte is held back to show that a frame waits for
        // its final byte.
        stream.write(bytes(0xBB, 0x01, 0xAB, 0x00, 0x00, 0x7E, 0xD0, 0x6D));        // settings set
        byte[] all = stream.toByteArray();

        // The cuts at 3 and 10 fall inside the noise and inside the battery frame, so the parser
        // must keep bytes across calls.
        manager.onReceivedData(Arrays.copyOfRange(all, 0, 3));
        manager.onReceivedData(Arrays.copyOfRange(all, 3, 10));
        manager.onReceivedData(Arrays.copyOfRange(all, 10, all.length - 1));
        ShadowLooper.idleMainLooper();
        // Six packets have been delivered, and the settings frame is still one byte short.
        assertEquals(6, received.size());
        manager.onReceivedData(Arrays.copyOfRange(all, all.length - 1, all.length));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(
                "device DD[-106, 100, -56]",
                "ssi 95[4, -48, 0, 0, -1, 44]",
                "barcode 94[-69, 126, 65]",
                "barcode FF[0, -112, 2]",
                "device FF[0, -70, 0]",
                "barcode FF[0, -107, 2]",
                "device AB[]"), received);
    }

    @Test
    public void aPartialFrameIsDroppedOnClose() {
        byte[] battery = bytes(0xBB, 0x02, 0xDD, 0x00, 0x03, 0x96, 0x64, 0xC8, 0x7E, 0x5D, 0x27);
        // The first six of the eleven bytes: BB through the first payload byte.
        manager.onReceivedData(Arrays.copyOfRange(battery, 0, 6));
        // If close kept those six bytes, the next five would complete the frame and give two
        // battery entries. Only one is expected, so close discards them.
        manager.close();
        manager.onReceivedData(Arrays.copyOfRange(battery, 6, 11));
        // A whole frame after close is still parsed and gives the only entry.
        manager.onReceivedData(battery);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("device DD[-106, 100, -56]"), received);
    }
}
