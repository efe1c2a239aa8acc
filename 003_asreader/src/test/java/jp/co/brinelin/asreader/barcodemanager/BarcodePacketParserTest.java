package jp.co.brinelin.asreader.barcodemanager;

import static jp.co.brinelin.asreader.a24d.communicationmanager.PacketModelTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.MemoryType;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.define.OCR;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel.SystemBeep;
import jp.co.brinelin.asreader.barcodemanager.define.SecurityLevels.SecurityLevelType;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParserCallback;
import jp.co.brinelin.asreader.testing.Singletons;

/** SSI frames of the scan engine: checksum, parameter numbers, and how replies are read. */
@RunWith(RobolectricTestRunner.class)
public class BarcodePacketParserTest {
    private final List<Object> parsed = new ArrayList<>();
    private BarcodePacketParser parser;

    @Before
    public void setUp() {
        Singletons.reset(BarcodePacketParser.class, BarcodeCommandFactory.class);
        parser = BarcodePacketParser.getInstance();
        parser.setCallback(new BarcodePacketParserCallback() {
            public void onParsedBarcodeDecodeData(byte[] data) {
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

    private void ssiReply(BarcodeCommandAction action, int... frame) {
        PacketModel reply = new PacketModel();
        reply.setCommand((byte) 1, (byte) 0x95, bytes(frame));
        parser.parseSSIPacket(reply, null, action);
    }

    private static byte[] frameOf(PacketModel carrier) {
        assertEquals((byte) 0x95, carrier.getCommand());
        return carrier.getPayload();
    }

    @Test
    public void hostFramesCarryLengthSourceStatusAndTwosComplementChecksum() {
        BarcodeCommandFactory factory = BarcodeCommandFactory.getInstance();
        assertArrayEquals(bytes(0x05, 0xC7, 0x04, 0x00, 0x2D, 0xFF, 0x03), frameOf(factory.createGetSSIParam(bytes(0x2D))));
        assertArrayEquals(bytes(0x07, 0xC6, 0x04, 0x08, 0x05, 0x2D, 0x02, 0xFE, 0xF3), frameOf(factory.createSetSSIParam(
                MemoryType.ROM.getCommand(), SystemBeep.SHORT_LOW.getCommand(), bytes(0x2D, 0x02))));
        assertArrayEquals(bytes(0x06, 0xC7, 0x04, 0x00, 0xF0, 0x24, 0xFE, 0x1B),
                frameOf(factory.createGetSSIParam(Symbology.DATA_MATRIX.getHexCommand())));
        // The fixed engine frames BarcodeManager sends after an OCR setting.
        byte[] attributeStore = bytes(0x1B, 0x80, 0x04, 0x00, 0x00, 0x17, 0x06, 0x00, 0x02, 0x23, 0x41, 0x07, 0x42, 0x00,
                0x0C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0xFE89, BarcodeCommandFactory.ssiChecksum(attributeStore, attributeStore.length));
        assertEquals(0xFD4E, BarcodeCommandFactory.ssiChecksum(bytes(0x0A, 0x80, 0x04, 0, 0, 0x06, 0x20, 0, 0xFF, 0xFF), 10));

        // Parameter numbers above 0xEF take a prefix F0, F1 or F2.
        assertArrayEquals(bytes(0x01), Symbology.UPC_A.getHexCommand());
        assertArrayEquals(bytes(0xF1, 0x3D), Symbology.MICRO_QR.getHexCommand());
        assertArrayEquals(bytes(0xF1, 0xA8), OCR.OCR_A.getHexCommand());
        assertArrayEquals(bytes(0xF1, 0xEF), SecurityLevelType.CODE128_SECURITY_LEVEL.getHexCommand());
        Map<Integer, Integer> expected = new LinkedHashMap<>();
        expected.put(292, 1);
        expected.put(1, 0);
        expected.put(680, 1);
        assertEquals(expected, BarcodePacketParser.decodeParameters(bytes(0xFF, 0xF0, 0x24, 0x01, 0x01, 0x00, 0xF1, 0xA8, 0x01)));
    }

    @Test
    public void repliesAreReadAgainstThePendingActionAndBadFramesDropped() {
        ssiReply(BarcodeCommandAction.GET_INFO_CODE_ID_ENABLE, 0x07, 0xC6, 0x00, 0x00, 0xFF, 0x2D, 0x02, 0xFE, 0x05);
        ssiReply(BarcodeCommandAction.GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT, 0x07, 0xC6, 0x00, 0x00, 0xFF, 0xEB, 0x04, 0xFD, 0x45);
        ssiReply(BarcodeCommandAction.GET_INFO_CHARACTER_STATUS, 0x07, 0xC6, 0x00, 0x00, 0xFF, 0x2D, 0x00, 0xFE, 0x07);
        ssiReply(BarcodeCommandAction.GET_INFO_PRESENTATION_MODE, 0x07, 0xC6, 0x00, 0x00, 0xFF, 0x8A, 0x07, 0xFD, 0xA3);
        ssiReply(BarcodeCommandAction.SETTINGS_SYMBOLOGIES, 0x04, 0xD0, 0x00, 0x00, 0xFF, 0x2C);
        ssiReply(BarcodeCommandAction.SETTING_OCR, 0x05, 0xD1, 0x00, 0x00, 0x01, 0xFF, 0x29);
        ssiReply(BarcodeCommandAction.SETTING_OCR, 0x0C, 0x80, 0x00, 0x00, 0x00, 0x08, 0x20, 0x00, 0x00, 0xF0, 0x00, 0xF0, 0xFD, 0x6C);
        ssiReply(BarcodeCommandAction.UNSET, 0x08, 0xF3, 0x00, 0x00, 0x0B, 0x34, 0x39, 0x30, 0xFE, 0x5D);
        ssiReply(BarcodeCommandAction.GET_INFO_CHARACTER_STATUS, 0x07, 0xC6, 0x00, 0x00, 0xFF, 0x2D, 0x02, 0xFE, 0x06);
        ssiReply(BarcodeCommandAction.GET_INFO_CHARACTER_STATUS, 0x08, 0xC6, 0x00, 0x00, 0xFF, 0x2D, 0x02, 0xFE, 0x05);
        assertEquals(Arrays.asList(
                "GET_INFO_CODE_ID_ENABLE CHARACTER_SYMBOL",
                "GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT FORMAT_PREFIX_DATA",
                "GET_INFO_CHARACTER_STATUS CHARACTER_NONE",
                "GET_INFO_PRESENTATION_MODE TRIGGER_PRESENTATION",
                "SETTINGS_SYMBOLOGIES SUCCESS",
                "SETTING_OCR FAILURE",
                "SETTING_OCR [0, 8, 32, 0, 0, -16, 0, -16]",
                "490"), parsed);

        ArrayList<SymbologyInfoModel> held = new ArrayList<>(Arrays.asList(
                new SymbologyInfoModel(Symbology.UPC_A, true), new SymbologyInfoModel(Symbology.EAN13, true),
                new SymbologyInfoModel(Symbology.DATA_MATRIX, false)));
        parser.setSymbologyInfoArray(held);
        ssiReply(BarcodeCommandAction.GET_INFO_SYMBOLOGIES_ENABLE_STATUS,
                0x0C, 0xC6, 0x00, 0x00, 0xFF, 0x01, 0x01, 0x03, 0x00, 0xF0, 0x24, 0x01, 0xFD, 0x15);
        assertTrue(held.get(0).isEnableStatus);
        assertFalse(held.get(1).isEnableStatus);
        assertTrue(held.get(2).isEnableStatus);
    }

    @Test
    public void plainPacketsGiveDataStopConditionAndFailuresByTheCommandNamed() {
        int[][] packets = {{0x94, 0x41, 0x42}, {0x93, 0x01}, {0xFF, 0x00, 0x90, 0x02}, {0xFF, 0x00, 0x95, 0x02}, {0x91}};
        for (int[] p : packets) {
            PacketModel packet = new PacketModel();
            packet.setCommand((byte) 1, (byte) p[0], bytes(Arrays.copyOfRange(p, 1, p.length)));
            parser.parsePacket(packet);
        }
        assertEquals(Arrays.asList("AB", "GET_INFO_STOP_CONDITION SUCCESS",
                BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED,
                BarcodeManagerError.COMMAND_ERROR_COMMAND_FAILED), parsed);
    }
}
