/*
 * Runs the a3xd DeviceManager and RFIDManager jobs against a UsbReaderStub built with the M30S
 * vendor and product ids, then feeds reply bytes straight to CommunicationManager to check how
 * M30S frames are cut. Each device test starts with connect(), which attaches the reader and
 * passes the first keep-alive. sent() reads the frames the SDK wrote, answer() pushes reply bytes
 * as one transfer, and expect() checks the listener calls that Recorder saw, in order, with
 * nothing after them. Frames are written as spaced uppercase hex, the form that
 * PacketLayerTest.hex gives.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst.MemoryBank;
import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst.ReadMemoryType;
import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst.WriteMemoryType;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;

/**
 * The a3xd jobs as an app calls them on the M30S reader stand-in, which answers in the reply
 * format of PacketParser; then the rules of that format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStub.Connection.class)
public class M30SReaderTest {
    private static final String EPC = "E200001722100123456789AB";
    /**
     * The PC word 30 00 followed by the 12 EPC bytes, 14 bytes in all, so a tag reply that carries
     * it has a length byte of 0E.
     */
    private static final String PC_EPC = "30 00 E2 00 00 17 22 10 01 23 45 67 89 AB";
    /**
     * The hex form the tag listeners report: PC word and EPC with no spaces, as in
     * onTagReceived(3000E2...).
     */
    private static final String TAG = PC_EPC.replace(" ", "");
    /**
     * The keep-alive frame; sent() passes over it unless it is the frame being asserted.
     */
    private static final String HEARTBEAT = "7E 77 A3 00 0D 0A";

    private Recorder recorder;
    private UsbReaderStub reader;
    private DeviceManager device;
    private RFIDManager rfid;

    @Before
    public void setUp() {
        Recorder.resetSdk();
        reader = new UsbReaderStub(UsbReaderStub.VID_M30S, UsbReaderStub.PID_M30S, true, 5000, false);
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        device = DeviceManager.getInstance();
        rfid = RFIDManager.getInstance();
        recorder = Recorder.attach();
    }

    @After
    public void tearDown() {
        // Ends the keep-alive thread. (The reading thread stays waiting on the closed link, which
        // the stand-in gives no more replies.)
        if (device.isConnected()) {
            reader.detach();
        }
    }

    /**
     * Each character becomes a space and two hex digits, so ascii("33") gives " 33 33". The
     * leading space lets the result follow a header such as "7E 72 67" directly.
     */
    private static String ascii(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(String.format(" %02X", (int) c));
        }
        return sb.toString();
    }

    /**
     * With no arguments, only checks that no listener call arrived.
     */
    private void expect(String... expected) throws InterruptedException {
        for (String event : expected) {
            recorder.expect(event);
        }
        recorder.expectNothing();
    }

    /** Asserts the frames the reader gets next, passing over the keep-alive sent every 20 s. */
    private void sent(String... frames) {
        for (String frame : frames) {
            String got;
            do {
                // A null (no frame arrived) turns into a null string, which fails against any
                // expected frame.
                byte[] bytes = reader.nextFrame(5000);
                got = bytes == null ? null : PacketLayerTest.hex(bytes);
            } while (HEARTBEAT.equals(got) && !frame.equals(HEARTBEAT));
            assertEquals(frame, got);
        }
    }

    private void answer(String frames) {
        // All frames in the string reach the SDK together, so one call can test several replies
        // joined in one transfer.
        reader.reply(PacketLayerTest.hex(frames));
    }

    /** Plugs the reader in: the link opens and the first keep-alive goes out at once. */
    private void connect() throws InterruptedException {
        reader.attach();
        expect("onConnect(true)");
        sent(HEARTBEAT);
        answer(HEARTBEAT);
    }

    @Test
    public void powerReaderSettingsAndBattery() throws Exception {
        // Switching power on reports ready without any frame being asserted; switching it off
        // sends the same 7E 61 73 frame that stopDecode sends.
        connect();
        device.setPower(true);
        expect("onCompletedPreparation(true)");
        device.setPower(false);
        sent("7E 61 73 0D 0A");
        expect("onCompletedPreparation(false)");

        device.setReaderSettings(true, false, false, false);
        sent("7E 77 62 32 0D 0A");
        // The status byte after the parameter decides the result: 00 gives the success call, and
        // 05 below gives onDeviceManagerError with the text of error 5.
        answer("7E 77 62 00 0D 0A");
        expect("onSetReaderSettingSuccess()");
        device.setReaderSettings(false, true, true, true);
        sent("7E 77 62 30 0D 0A");
        answer("7E 77 62 05 0D 0A");
        expect("onDeviceManagerError(" + ErrorMessage.errorMsgType(5) + ")");

        // The battery state comes back without any frame or answer being asserted.
        device.getBattery();
        expect("onBatteryStateReceived(200,1)");
    }

    @Test
    public void linkRaisesDtrAndRtsAndAReopenWithoutItsInterfacesStaysClosed() throws Exception {
        connect();
        // Line state 3 is the value the test name calls DTR and RTS raised.
        assertEquals(3, reader.lineState());
        reader.detach();
        expect("onConnect(false)");
        // After this, the reattach cannot claim its interfaces. expect() with no events then
        // asserts that no onConnect arrives, and neither the manager nor the link reports being
        // open.
        reader.refuseClaims();
        reader.attach();
        expect();
        assertFalse(device.isConnected() || CommunicationManager.getInstance().isOpen());
    }

    @Test
    public void readerInfoAndSerialNumber() throws Exception {
        connect();
        // 0xB1 makes three gets whose three replies, sent in one transfer, produce a single
        // onReaderAboutInfo; its first field is empty.
        device.getReaderInfo(0xB1);
        sent("7E 72 76 0D 0A", "7E 72 48 0D 0A", "7E 72 67 0D 0A");
        answer("7E 72 76" + ascii("1.2.3") + " 0D 0A 7E 72 48" + ascii("HW-1") + " 0D 0A 7E 72 67" + ascii("33") + " 0D 0A");
        expect("onReaderAboutInfo(,HW-1,1.2.3,33)");

        device.getReaderInfo(0x01);
        sent("7E 72 56 0D 0A");
        answer("7E 72 56" + ascii("4.1.0") + " 0D 0A");
        expect("onReceivedRFIDModuleVersion(4.1.0)");

        device.getReaderInfo(0xB0);
        // 0xB0 makes two gets. The text "50,300" from 61 and "270" from 70 are reported as current
        // 270, then 50 and 300, and both listener calls follow.
        sent("7E 72 61 0D 0A", "7E 72 70 0D 0A");
        answer("7E 72 61" + ascii("50,300") + " 0D 0A 7E 72 70" + ascii("270") + " 0D 0A");
        expect("onTxPowerLevelReceived(270,50,300)", "onReaderInfoReceived(0,0,0,0,0,0,0,270,50,300)");

        device.getSerialNumber();
        sent("7E 72 53 0D 0A");
        answer("7E 72 53" + ascii("SN0012") + " 0D 0A");
        expect("onReceivedSerialNumber(SN0012)");
    }

    @Test
    public void inventoryPlainWithRssiWithTidStopAndEnd() throws Exception {
        connect();
        rfid.startInventory(5, 10, 0);
        sent("7E 61 66 09 00 00 0A 00 05 00 00 30 30 30 0D 0A");
        // Length byte 0E is the 14 PC+EPC bytes after the 00 type byte; the closing frame with
        // body 00 1F ends the inventory.
        answer("7E 61 66 0E 00 " + PC_EPC + " 0D 0A 7E 61 66 00 1F 0D 0A");
        expect("onTagReceived(" + TAG + ")", "onAutoInventoryFinished()");

        rfid.startInventoryRSSI(0, 0, 0);
        sent("7E 61 66 09 00 00 00 00 00 00 00 31 30 30 0D 0A");
        // 0F covers the 14 tag bytes plus one RSSI byte. C3 is 195 unsigned, and 195 - 256 gives
        // the -61 reported.
        answer("7E 61 66 0F 01 " + PC_EPC + " C3 0D 0A");
        expect("onTagWithRssiReceived(" + TAG + ",-61)");

        rfid.startInventoryTagID(0, 0, 0);
        sent("7E 61 66 09 00 00 00 00 00 03 00 30 30 30 0D 0A");
        // 12 is 18 bytes: the 14 tag bytes plus the 4 TID bytes E2 80 11 05, which are reported
        // apart from the tag.
        answer("7E 61 66 12 03 " + PC_EPC + " E2 80 11 05 0D 0A");
        expect("onTagWithTidReceived(" + TAG + ",E2801105)");

        rfid.stopDecode();
        sent("7E 61 73 0D 0A");
        // The stop answer has the same 00 1F body as the end of an inventory, so it gives the same
        // listener call.
        answer("7E 61 73 00 1F 0D 0A");
        expect("onAutoInventoryFinished()");
    }

    @Test
    public void tagMemoryTemperatureAndReaderError() throws Exception {
        connect();
        // substring(6) drops "30 00 " (the PC word), so each request carries only the EPC bytes
        // after its fixed prefix.
        String target = " 00 60 00 20 01 " + PC_EPC.substring(6);
        rfid.readTagMemory(0, EPC, MemoryBank.EPC, ReadMemoryType.NORMAL, 1, 1, 0);
        sent("7E 61 72 1D 00" + target + " 00 01 00 01 01 00 00 00 00 30 30 30 0D 0A");
        rfid.writeTagMemory(0, EPC, MemoryBank.USER, WriteMemoryType.NORMAL, 0, new byte[]{0x12, 0x34}, 0);
        sent("7E 61 77 1D 00" + target + " 00 01 00 00 03 00 00 00 00 12 34 00 0D 0A");
        rfid.killTag(0x12345678L, EPC);
        sent("7E 61 6B 15 00" + target + " 12 34 56 78 0D 0A");
        // Lock data 0xC0200: EPC area, permanent lock, sent as code 01 and area 05.
        rfid.lockTagMemory(0, EPC, 0xC0200);
        sent("7E 61 6C 17 00" + target + " 00 00 00 00 01 05 0D 0A");
        rfid.readTemperatureHumidity(1);
        sent("7E 61 6D 01 40 01 0D 0A");
        rfid.readTagMemory(0, EPC, MemoryBank.TID, ReadMemoryType.NORMAL, 0, 2, 0);
        sent("7E 61 72 1D 00" + target + " 00 02 00 00 02 00 00 00 00 30 30 30 0D 0A");
        // The answers in one USB transfer; the last is the reader's error answer.
        answer("7E 61 72 02 00 30 00 0D 0A 7E 61 77 00 00 0D 0A 7E 61 6B 00 00 0D 0A 7E 61 6C 00 00 0D 0A"
                + " 7E 61 6D 10 00 " + PC_EPC + " 09 F6 0D 0A 7E 61 72 01 FF 09 0D 0A");
        // Each reply is routed to its own listener in the order received. The temperature reply's
        // 09 F6 is 2550, shown as 25.5. The last reply, with FF and 09 after its length byte,
        // becomes error 9.
        expect("onTagMemoryReceived(3000)", "onWriteToTagMemorySuccess()", "onKillTagMemorySuccess()",
                "onLockTagMemorySuccess()", "onTemperatureHumidityDataReceived(" + TAG + ",25.5)",
                "onRFIDManagerError(" + ErrorMessage.errorMsgType(9) + ")");
    }

    @Test
    public void settingsGetAndSet() throws Exception {
        connect();
        rfid.getRegion();
        sent("7E 72 67 0D 0A");
        answer("7E 72 67" + ascii("33") + " 0D 0A");
        expect("onRegionReceived(33)");
        rfid.getOutputPowerLevel();
        sent("7E 72 61 0D 0A", "7E 72 70 0D 0A");
        answer("7E 72 61" + ascii("0,300") + " 0D 0A 7E 72 70" + ascii("200") + " 0D 0A");
        expect("onTxPowerLevelReceived(200,0,300)", "onReaderInfoReceived(0,0,0,0,0,0,0,200,0,300)");

        // param, the value the reader answers to the get and the value the set sends, the get, the
        // set, and the listener calls of the get and of the set's answer (status 00).
        Object[][] settings = {
                {"73", "2", (Runnable) rfid::getSession, (Runnable) () -> rfid.setSession(2),
                        "onSessionReceived(2)", "onSetSessionSuccess()"},
                {"70", "200", null, (Runnable) () -> rfid.setOutputPowerLevel(200), null, "onSetOutputPowerLevelSuccess()"},
                {"34", "4", (Runnable) rfid::getModulation, (Runnable) () -> rfid.setModulation("320KHz, M2, Tari=15us"),
                        "onModulationReceived(320KHz, M2, Tari=15us)", "didSetModulation(0)"},
                {"63", "1", (Runnable) rfid::getContinuousMode, (Runnable) () -> rfid.setContinuousMode(true),
                        "onReceiveContinuousMode(true)", "didSetContinuousMode(0)"},
                {"74", "900", (Runnable) rfid::getAutoOffTime, (Runnable) () -> rfid.setAutoOffTime(900),
                        "onReceiveAutoOffTime(900)", "didSetAutoOffTime(0)"},
                {"66", "2", (Runnable) rfid::getSessionFlag, (Runnable) () -> rfid.setSessionFlag(2),
                        "onReceiveSessionFlag(2)", "didSetSessionFlag(0)"},
                {"51", "12", (Runnable) rfid::getQValue, (Runnable) () -> rfid.setQValue(12),
                        "onReceiveQValue(12)", "didSetQValue(0)"},
                {"06", "0", (Runnable) rfid::getHidMode, (Runnable) () -> rfid.setHidMode(false),
                        "onReceiveHidMode(false)", "didSetHidMode(0)"},
                {"04", "150", (Runnable) rfid::getDutyRatio, (Runnable) () -> rfid.setDutyRatio(150),
                        "onReceiveDutyRatio(150)", "didSetDutyRatio(0)"},
                {"05", "65000", (Runnable) rfid::getDutyRatioBaseTime, (Runnable) () -> rfid.setDutyRatioBaseTime(65000),
                        "onReceiveDutyRatioBaseTime(65000)", "didSetDutyRatioBaseTime(0)"},
                {"A0", "1", (Runnable) rfid::getModuleTimeout, (Runnable) () -> rfid.setModuleTimeout(true),
                        "onReceiveModuleTimeout(true)", "didSetModuleTimeout(0)"},
                {"A4", "1800", (Runnable) rfid::getSleepTime, (Runnable) () -> rfid.setSleepTime(1800),
                        "onSleepTimeReceived(1800)", "didSetSleepTimeout(0)"},
        };
        // All gets, then all sets, each answered in one USB transfer.
        for (int step = 0; step < 2; step++) {
            // The replies of one step are collected and sent together after all its requests have
            // been checked.
            StringBuilder replies = new StringBuilder();
            for (Object[] setting : settings) {
                String param = (String) setting[0];
                String value = ascii((String) setting[1]);
                // A null call means the setting has no call in this step. Output power has no get
                // here, since getOutputPowerLevel sends two gets and is checked above.
                if (setting[2 + step] != null) {
                    ((Runnable) setting[2 + step]).run();
                    // A get is "7E 72 param" and a set adds the ASCII value after param on "7E
                    // 77". The answers below are the value for a get and status 00 for a set.
                    sent(step == 0 ? "7E 72 " + param + " 0D 0A" : "7E 77 " + param + value + " 0D 0A");
                    replies.append(step == 0 ? " 7E 72 " + param + value : " 7E 77 " + param + " 00").append(" 0D 0A");
                }
            }
            answer(replies.toString());
            for (Object[] setting : settings) {
                if (setting[4 + step] != null) {
                    // The listener calls must come in table order, one per reply in the joined
                    // transfer.
                    recorder.expect((String) setting[4 + step]);
                }
            }
            // Fails if any reply produced an extra call.
            expect();
        }
    }

    @Test
    public void replyFramesAreCutAndRead() throws Exception {
        // Bytes go straight to CommunicationManager with no connect(); the events expected below
        // follow the M30S cutting of nextM30SFrame.
        USBManager.currentUSBType = 1;
        CommunicationManager link = CommunicationManager.getInstance();
        // A get split over three chunks, after padding: its text value.
        link.onReceivedData(PacketLayerTest.hex("00 00 7E 72"));
        // The leading 00 00 are skipped before 7E, and with no 0D 0A yet no frame is complete.
        link.onReceivedData(PacketLayerTest.hex("67 33"));
        expect();
        // 7E 72 67 33 33 0D 0A is now whole; the trailing 00 stays buffered and is skipped before
        // the next 7E.
        link.onReceivedData(PacketLayerTest.hex("33 0D 0A 00"));
        expect("onRegionReceived(33)");
        // Joined frames: a failed set status, an action body that holds 0D 0A and is split at its
        // length byte, an unknown parameter, and a false action start that is skipped.
        link.onReceivedData(PacketLayerTest.hex("7E 77 73 02 0D 0A 7E 72 99 31 0D 0A 7E 61 66"));
        // Status 02 on the set-session reply becomes error 2, and parameter 99 gives no call. The
        // trailing 7E 61 66 is an action reply shorter than 4 bytes, so it waits for more.
        expect("onRFIDManagerError(" + ErrorMessage.errorMsgType(2) + ")");
        // Length byte 04 puts the end at 4 + 7 = 11 bytes, so the 0D 0A inside the body is kept.
        // 7E 61 with length 00 ends after 7 bytes with 00 00 rather than 0D 0A, so one byte is
        // dropped and the search resumes at 7E 72 73.
        link.onReceivedData(PacketLayerTest.hex("04 00 08 00 0D 0A 0D 0A 7E 61 00 00 00 00 00 7E 72 73 31 0D 0A"));
        expect("onTagReceived(08000D0A)", "onSessionReceived(1)");
    }
}
