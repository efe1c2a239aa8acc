/*
 * Checks which packets the BarcodePacketParser singleton reports through its callback and which it
 * drops. The callback records every outcome in one list: decode data as text, errors as objects,
 * and replies and bypassed data as strings. So a single list comparison checks both what was
 * reported and in what order. setUp must run before each test so the list only sees that test's
 * packets.
 */
package jp.co.brinelin.asreader.barcodemanager;

import static jp.co.brinelin.asreader.a24d.communicationmanager.PacketModelTest.bytes;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParserCallback;
import jp.co.brinelin.asreader.testing.Singletons;

/** What the jobs' replies do not reach: engine decode data, bad SSI frames, other commands' failures. */
@RunWith(RobolectricTestRunner.class)
public class BarcodePacketParserTest {
    private final List<Object> parsed = new ArrayList<>();
    private BarcodePacketParser parser;

    @Before
    public void setUp() {
        // Resetting before getInstance gives each test a fresh parser, so a callback or state left
        // by another test cannot add entries to the list.
        Singletons.reset(BarcodePacketParser.class);
        parser = BarcodePacketParser.getInstance();
        parser.setCallback(new BarcodePacketParserCallback() {
            public void onParsedBarcodeDecodeData(byte[] data) {
                // The bytes become text with the platform's default charset; the expected ASCII
                // digits decode the same under any common default.
                parsed.add(new String(data));
            }

            public void onParsedBarcodeError(BarcodeManagerError error) {
                parsed.add(error);
            }

            public void onParsedBarcodeResponse(BarcodeCommandAction action, BarcodeResult result) {
                parsed.add(action + " " + result.getResult());
            }

            public void onBypass(BarcodeCommandAction action, byte[] data) {
                parsed.add(action + " " + Arrays.toString(data));
            }
        });
    }

    private static PacketModel packet(int code, int... payload) {
        PacketModel packet = new PacketModel();
        // Every test packet uses 1 as the first command byte; the varargs ints are turned into
        // bytes by the shared helper.
        packet.setCommand((byte) 1, (byte) code, bytes(payload));
        return packet;
    }

    @Test
    public void decodeDataLosesItsTypeBadFramesAndOtherFailuresGiveNothing() {
        // The last five payload bytes before 0xFE are 0x34 0x39 0x30, which are ASCII "490", the
        // only entry the assertion allows.
        parser.parseSSIPacket(packet(0x95, 0x08, 0xF3, 0x00, 0x00, 0x0B, 0x34, 0x39, 0x30, 0xFE, 0x5D),
                null, BarcodeCommandAction.UNSET);
        // A wrong checksum, then a length byte that does not match the frame.
        parser.parseSSIPacket(packet(0x95, 0x07, 0xC6, 0x00, 0x00, 0xFF, 0x2D, 0x02, 0xFE, 0x06),
                null, BarcodeCommandAction.GET_INFO_CHARACTER_STATUS);
        parser.parseSSIPacket(packet(0x95, 0x08, 0xC6, 0x00, 0x00, 0xFF, 0x2D, 0x02, 0xFE, 0x05),
                null, BarcodeCommandAction.GET_INFO_CHARACTER_STATUS);
        // Only a refused start decode is an error; a stop decode reply is not reported.
        parser.parsePacket(packet(0xFF, 0x00, 0x95, 0x02));
        parser.parsePacket(packet(0x91));
        // A single entry means the four later packets triggered no callback of any kind.
        assertEquals(Arrays.asList("490"), parsed);
    }
}
