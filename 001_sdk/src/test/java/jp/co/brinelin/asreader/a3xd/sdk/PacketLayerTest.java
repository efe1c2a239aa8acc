/*
 * Feeds CP210x frames byte by byte into CommunicationManager, and checks that the bytes are cut by
 * the length field, dropped on a bad CRC and routed by code to DeviceManager or RFIDManager. It
 * then checks Convert and ModulationMode on well-formed, trimmed and invalid text.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.a3xd.sdk.utility.ModulationMode;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/** The packet layer of the CP210x readers: framing, routing, and conversions. */
@RunWith(RobolectricTestRunner.class)
public class PacketLayerTest {
    private Recorder recorder;

    @Before
    public void setUp() {
        Recorder.resetSdk();
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        recorder = Recorder.attach();
    }

    static byte[] hex(String text) {
        return Convert.toBytes(text.replace(" ", ""));
    }

    /**
     * Produces spaced uppercase hex, the form the M30S tests compare sent frames against.
     */
    static String hex(byte[] bytes) {
        return SDKLog.toStringFromByte(bytes).trim();
    }

    @Test
    public void receivedChunksAreCutIntoFramesByLengthCheckedByCrcAndRoutedByCode() throws Exception {
        CommunicationManager link = CommunicationManager.getInstance();
        // One tag frame split over three chunks, after bytes that are no frame.
        link.onReceivedData(hex("00 7E 11 BB 02"));
        link.onReceivedData(hex("22 00 0E 30 00 E2"));
        recorder.expectNothing();
        link.onReceivedData(hex("00 00 17 22 10 01 23 45 67 89 AB 7E 06 80"));
        recorder.expect("onTagReceived(3000E200001722100123456789AB)");
        // Joined frames with USB padding: a bad CRC is dropped, device codes reach DeviceManager,
        // the others RFIDManager.
        link.onReceivedData(hex("BB 01 46 00 01 00 7E 3F 35 BB 01 AB 00 00 7E D0 6D"
                + " BB 02 36 00 01 1F 7E FF 1F BB 01 46 00 01 00 7E 3F 34 00 00 00 00 00 00"));
        recorder.expect("onSetReaderSettingSuccess()");
        recorder.expect("onAutoInventoryFinished()");
        recorder.expect("onWriteToTagMemorySuccess()");
        recorder.expectNothing();
    }

    @Test
    public void convertAndModulationModeGiveTheBytesOfTheirText() {
        // Lowercase hex is accepted, null gives an empty array, and odd length or a non-hex digit
        // throws.
        assertArrayEquals(new byte[]{(byte) 0xE2, 0x00, 0x1A}, Convert.toBytes("E2001a"));
        assertEquals(0, Convert.toBytes(null).length);
        assertThrows(IllegalArgumentException.class, () -> Convert.toBytes("E20"));
        assertThrows(IllegalArgumentException.class, () -> Convert.toBytes("G0"));
        assertEquals("B0010CFF", Convert.toStringHEX(new int[]{0xB0, 0x01, 0x0C, 0xFF}));

        // Each input is trimmed, so a leading or trailing space still matches; " Tari=20us" is not
        // a receive modulation and gives 0xFF.
        assertArrayEquals(new byte[]{0, 1, 2, 3, (byte) 0xFF}, new byte[]{ModulationMode.getRxMod(" FM0"),
                ModulationMode.getRxMod(" M2"), ModulationMode.getRxMod(" M4"), ModulationMode.getRxMod("M8 "),
                ModulationMode.getRxMod(" Tari=20us")});
        assertEquals(0, ModulationMode.getDR(" DR=8"));
        assertEquals(1, ModulationMode.getDR(" DR=64/3"));
    }
}
