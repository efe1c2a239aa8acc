/*
 * Drives DeviceManager and RFIDManager through a simulated USB reader and checks both directions
 * of each job. For every call, sent() takes the frame the reader received, verifies its framing
 * and returns its command code and payload as hex text. answer() then feeds a reply frame back,
 * and Recorder's callback text shows what the app was told. setUp rebuilds the SDK singletons
 * before each test. Most tests call connect() first, because requests sent without an open link
 * fail with a listener error.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;

import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst.MemoryBank;
import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst.ReadMemoryType;
import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst.WriteMemoryType;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManager;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;

/**
 * The a3xd jobs as an app calls them, on the CP210x reader stand-in: each test checks the request
 * the reader gets (code and payload) and what the app's listeners get from the reader's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStub.Connection.class)
public class ReaderJobsTest {
    private static final String EPC = "E200001722100123456789AB";
    /**
     * The same 12 EPC bytes as sent() prints them, each with a leading space, so they can follow
     * the EPC length bytes "00 0C" (12) in an expected payload.
     */
    private static final String EPC_BYTES = " E2 00 00 17 22 10 01 23 45 67 89 AB";
    /**
     * A tag reply payload: the two bytes 30 00, then the EPC bytes. The SDK reports them as the
     * single hex string "3000E2…AB".
     */
    private static final int[] PC_EPC = {0x30, 0x00, 0xE2, 0x00, 0x00, 0x17, 0x22, 0x10, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB};

    private Recorder recorder;
    private UsbReaderStub reader;
    private DeviceManager device;
    private RFIDManager rfid;

    @Before
    public void setUp() {
        // The reset must come before initialize; otherwise the managers left by an earlier test,
        // with its link and listeners, would be reused.
        Recorder.resetSdk();
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Recorder installs itself on the managers that initialize just created, so it has to run
        // after initialize.
        recorder = Recorder.attach();
        reader = new UsbReaderStub(0x10C4, 0xEA60, false, 5000, false);
        device = DeviceManager.getInstance();
        rfid = RFIDManager.getInstance();
    }

    /**
     * Waiting for onConnect(true) makes sure later requests are not issued before the link is
     * open. A request issued too early fails, as the error test shows.
     */
    private void connect() throws InterruptedException {
        reader.attach();
        recorder.expect("onConnect(true)");
    }

    /** Code and payload of the next request the reader got, once its frame is checked. */
    private String sent() {
        // Waits at most 5000 ms. A null means the SDK sent nothing, and the assertion fails.
        byte[] frame = reader.nextFrame(5000);
        assertNotNull(frame);
        // The frame is parsed from offset 0. The length check rejects a frame whose size is not
        // its payload plus FRAME_OVERHEAD, for example one with trailing bytes.
        PacketModel packet = PacketModel.fromFrame(frame, 0);
        assertNotNull(packet);
        assertEquals(frame.length, packet.getPayload().size() + PacketModel.FRAME_OVERHEAD);
        // Requests carry 0 at index 1, as in the raw frame "BB 00 36 …" in the inventory test.
        assertEquals(0, frame[1]);
        // Gives the code and each payload byte as two-digit uppercase hex separated by spaces, for
        // example "03 B0". A request with an empty payload gives just its code, such as "06".
        StringBuilder sb = new StringBuilder(String.format("%02X", packet.getCommand()));
        for (byte b : packet.getPayload()) {
            sb.append(String.format(" %02X", b));
        }
        return sb.toString();
    }

    /**
     * Each payload int is narrowed to a byte, so only values 0 to 255 arrive as written. All
     * values in these tests stay in that range.
     */
    private static byte[] frame(int code, int... payload) {
        PacketModel packet = new PacketModel((byte) 1, (byte) code);
        for (int b : payload) {
            packet.addPayloadData((byte) b);
        }
        return packet.toFrame();
    }

    /**
     * For example, concat(PC_EPC, 0x01, 0x7F) gives the 14 PC and EPC bytes followed by 01 7F.
     */
    private static int[] concat(int[] first, int... rest) {
        int[] all = new int[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    /**
     * The type byte comes first, then one byte per character. For example, ascii('V', "1.2.3")
     * later shows up in the callback as "V1.2.3".
     */
    private static int[] ascii(int type, String text) {
        int[] bytes = new int[text.length() + 1];
        bytes[0] = type;
        for (int i = 0; i < text.length(); i++) {
            bytes[i + 1] = text.charAt(i);
        }
        return bytes;
    }

    /** The reader answers with the frames in one USB transfer. */
    private void answer(byte[]... frames) {
        // Several frames are joined into one USB transfer, so the SDK has to split a single read
        // into frames. The inventory and trigger tests depend on this.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            out.write(f, 0, f.length);
        }
        reader.reply(out.toByteArray());
    }

    private void answer(int code, int... payload) {
        answer(frame(code, payload));
    }

    @Test
    public void linkOpensOnActivityStartAndClosesWhenTheAppGoesToBackground() throws Exception {
        // The reader is present before any activity exists. The link opens only after an activity
        // has been set up and the main looper has run its posted work for 300 ms.
        reader.plugIn(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        recorder.expect("onConnect(true)");
        assertTrue(device.isConnected() && device.isOpen());

        // Lists the app's own package as a background process. When the activity stops, the SDK
        // therefore finds the app in the background and closes the link.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        background.pkgList = new String[]{RuntimeEnvironment.getApplication().getPackageName()};
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        activity.stop();
        // Before closing, the SDK sends code 01 (the power requests' code) followed by seven zero
        // bytes.
        assertEquals("01 00 00 00 00 00 00 00", sent());
        recorder.expect("onConnect(false)");
        assertFalse(device.isConnected() || device.isOpen());
    }

    @Test
    public void linkOpensOnAttachAndOnPermissionAndClosesOnDetach() throws Exception {
        connect();
        reader.detach();
        recorder.expect("onConnect(false)");

        // Without USB permission, starting an activity opens nothing, which expectNothing
        // confirms. The link opens only once the permission broadcast arrives.
        reader.plugIn(false);
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        recorder.expectNothing();
        reader.grant(USBManager.ACTION_USB_PERMISSION);
        recorder.expect("onConnect(true)");
    }

    @Test
    public void powerSettingsAndBattery() throws Exception {
        connect();
        // Power on is code 01 with payload FF. The reply payload FF reports that preparation
        // succeeded, and isPowerOn then reads true.
        device.setPower(true);
        assertEquals("01 FF", sent());
        answer(0x01, 0xFF);
        recorder.expect("onCompletedPreparation(true)");
        assertTrue(device.isPowerOn());
        // The six flags become 00 or FF in order (00 FF 00 FF 00 FF), followed by one more 00
        // byte.
        device.setPowerWithOption(false, true, false, true, false, true);
        assertEquals("01 00 FF 00 FF 00 FF 00", sent());
        answer(0x01, 0x00);
        recorder.expect("onCompletedPreparation(false)");
        assertFalse(device.isPowerOn());

        // The four flags become FF 00 FF 00. A reply with an empty payload is enough for the
        // success callback.
        device.setReaderSettings(true, false, true, false);
        assertEquals("AB FF 00 FF 00", sent());
        answer(0xAB);
        recorder.expect("onSetReaderSettingSuccess()");

        device.getBattery();
        assertEquals("DD DD", sent());
        // The SDK turns these reply bytes into the two callback values. 150, 100 and 200 give
        // (50,16). With a fourth byte of 1, 250, 100 and 200 give (100,1).
        answer(0xDD, 150, 100, 200);
        recorder.expect("onBatteryStateReceived(50,16)");
        device.getBattery();
        // The request text is not compared here, but sent() still checks the framing.
        sent();
        answer(0xDD, 250, 100, 200, 1);
        recorder.expect("onBatteryStateReceived(100,1)");
    }

    @Test
    public void readerInfoSerialNumberAndModuleVersion() throws Exception {
        connect();
        device.getReaderInfo(0xB0);
        assertEquals("03 B0", sent());
        // After the echoed B0 and two zero bytes, the layout matches the FhLbt reply in the radio
        // test: 01 90→400, 00 64→100, 00 0A→10, FF 1C→65308, then 1, 0, 1. Three 16-bit values
        // follow, as in the power-level reply: 01 2C→300, 00 00→0, 01 2C→300.
        answer(0x03, 0xB0, 0, 0, 0x01, 0x90, 0x00, 0x64, 0x00, 0x0A, 0xFF, 0x1C, 1, 0, 1, 0x01, 0x2C, 0, 0, 0x01, 0x2C);
        recorder.expect("onReaderInfoReceived(400,100,10,65308,1,0,1,300,0,300)");

        device.getReaderInfo(0xB1);
        assertEquals("03 B1", sent());
        // The expected text splits the 30 characters after "A_" into three 10-character fields and
        // keeps their trailing spaces.
        int[] about = ascii(0xB1, "A_ASR-A3XD  HW-1.0    FW-2.0.0  ");
        answer(0x03, about);
        recorder.expect("onReaderAboutInfo(ASR-A3XD  ,HW-1.0    ,FW-2.0.0  ,65)");

        device.getReaderInfo(0xB2);
        sent();
        // The B2 variant carries the same three fields separated by commas instead of padded to a
        // fixed width.
        answer(0x03, ascii(0xB2, "ASR-A3XD-0001,HW-REV-1.0,FW-2.0.0"));
        recorder.expect("onReaderAboutInfo(ASR-A3XD-0001,HW-REV-1.0,FW-2.0.0,65)");

        device.getReaderInfo(0xC0);
        assertEquals("03 C0", sent());
        // The hyphen and the trailing zero byte do not appear in the reported serial "AB12".
        answer(0x03, concat(ascii(0xC0, "AB-12"), 0));
        recorder.expect("onReceivedSerialNumber(AB12)");

        device.getReaderInfo(0x01);
        assertEquals("03 01", sent());
        // The type byte 'V' stays as the first character of the reported version.
        answer(0x03, ascii('V', "1.2.3"));
        recorder.expect("onReceivedRFIDModuleVersion(V1.2.3)");
    }

    @Test
    public void triggerStartsAndStopsTheStoredInventoryInDefaultModeAndIsReportedOtherwise() throws Exception {
        connect();
        // 10 and 20 go out as single bytes 0A and 14, and 300 as the big-endian pair 01 2C. The
        // getters below return the same three values.
        rfid.setTriggerStopCondition(10, 20, 300);
        assertEquals("10 0A 14 01 2C", sent());
        answer(0x10, 0x00);
        recorder.expect("onSetTriggerStopConditionSuccess()");
        rfid.setRSSIEnable(false);
        assertEquals(10, rfid.getMaxTagValue());
        assertEquals(20, rfid.getMaxTimeValue());
        assertEquals(300, rfid.getRepeatCycleValue());
        assertFalse(rfid.getRSSIEnable());

        // Before power on the trigger is ignored (the frame after it shows it was handled).
        answer(frame(0xE2, 0xFF), frame(0xAB));
        recorder.expect("onSetReaderSettingSuccess()");
        // An empty queue here shows that the trigger press before power on started no inventory.
        assertNull(reader.nextFrame(0));
        device.setPower(true);
        assertEquals("01 FF", sent());
        answer(0x01, 0xFF);
        recorder.expect("onCompletedPreparation(true)");

        assertTrue(device.getTriggerDefaultMode());
        answer(0xE2, 0xFF);
        // In default mode, a press (E2 FF) starts an inventory with code 36, payload 02, then the
        // stop condition set above (0A 14 01 2C). A release (E2 00) sends code 37 with no payload.
        assertEquals("36 02 0A 14 01 2C", sent());
        recorder.expect("onAsReaderTriggerKeyEventStatus(RFID startScan)");
        answer(0xE2, 0x00);
        assertEquals("37", sent());
        recorder.expect("onAsReaderTriggerKeyEventStatus(RFID stopScan)");

        // With default mode off, the same E2 frames only reach the app as press and release
        // callbacks.
        device.setTriggerDefaultMode(false);
        answer(0xE2, 0xFF);
        recorder.expect("pushedTriggerButton()");
        answer(0xE2, 0x00);
        recorder.expect("releasedTriggerButton()");
    }

    @Test
    public void inventoryReportsEachTagAndItsEndAndStops() throws Exception {
        connect();
        rfid.startInventory(0, 0, 0);
        // The payload length 00 05 is followed by 02, maxTags 00, maxTime 00 and the 2-byte cycle
        // 00 00, the same layout as the trigger-started request. The 7E and two more bytes come
        // after the payload.
        assertEquals("BB 00 36 00 05 02 00 00 00 00 7E 22 0D", PacketLayerTest.hex(reader.nextFrame(3000)));
        // The 36 00 acknowledgement produces no callback. The tag frame 22 and the end frame 36 1F
        // each produce one, in that order.
        answer(frame(0x36, 0x00), frame(0x22, PC_EPC), frame(0x36, 0x1F));
        recorder.expect("onTagReceived(3000E200001722100123456789AB)");
        recorder.expect("onAutoInventoryFinished()");
        rfid.stopDecode();
        assertEquals("BB 00 37 00 00 7E F3 91", PacketLayerTest.hex(reader.nextFrame(3000)));

        rfid.startInventoryRSSI(1, 2, 3);
        // The RSSI inventory uses the same payload layout as code 36. Its tag frame 23 carries
        // four bytes after PC and EPC, which the SDK reports as -29.
        assertEquals("38 02 01 02 00 03", sent());
        answer(0x23, concat(PC_EPC, 100, 100, 10, 10));
        recorder.expect("onTagWithRssiReceived(3000E200001722100123456789AB,-29)");

        rfid.startInventoryTagID(1, 2, 3);
        assertEquals("25 A0 00 00 01 02 00 03", sent());
        // The TID variant's tag frame carries the PC and EPC bytes, then four TID bytes that are
        // reported as a separate string.
        answer(frame(0x25, 0x00), frame(0x25, concat(PC_EPC, 0xE2, 0x80, 0x11, 0x05)));
        recorder.expect("onTagWithTidReceived(3000E200001722100123456789AB,E2801105)");

        rfid.startRFMDecode(1, 0, 5, 0);
        assertEquals("3B 01 00 05 00 00", sent());
        // The two bytes after PC and EPC are reported as sensor data. expectNothing confirms that
        // nothing else has been recorded by then, including for the 3B 1F frame.
        answer(frame(0x3B, 0x00), frame(0x3B, concat(PC_EPC, 0x01, 0x7F)), frame(0x3B, 0x1F));
        recorder.expect("onPcEpcSensorDataReceived(3000E200001722100123456789AB,017F)");
        recorder.expectNothing();
    }

    @Test
    public void readTagMemoryNormalLongAndWithTimeout() throws Exception {
        connect();
        rfid.readTagMemory(0L, EPC, MemoryBank.TID, ReadMemoryType.NORMAL, 0, 4, 0);
        // Read layout: code, 4-byte password, 2-byte EPC length (00 0C = 12), EPC bytes, bank (TID
        // 02), 2-byte start, 2-byte word count (00 04). The reply bytes come back as one hex
        // string.
        assertEquals("29 00 00 00 00 00 0C" + EPC_BYTES + " 02 00 00 00 04", sent());
        answer(0x29, 0xE2, 0x80, 0x11, 0x05, 0x20, 0x00, 0x12, 0x34);
        recorder.expect("onTagMemoryReceived(E280110520001234)");

        rfid.readTagMemory(0xFFFFFFFFL, EPC, MemoryBank.USER, ReadMemoryType.LONG_DATA);
        // Password 0xFFFFFFFFL goes out as FF FF FF FF. The long-data read uses code 2A, the USER
        // bank is 03, and start and count are zero.
        assertEquals("2A FF FF FF FF 00 0C" + EPC_BYTES + " 03 00 00 00 00", sent());
        answer(0x2A, 0x12, 0x34);
        recorder.expect("onTagMemoryLongReceived(1234)");

        rfid.readTagMemory(0L, EPC, MemoryBank.RESERVED, ReadMemoryType.NORMAL, 100);
        // The timeout variant, code 2B, appends a 2-byte timeout (00 64 = 100) after the zero
        // start and count of the RESERVED bank (00).
        assertEquals("2B 00 00 00 00 00 0C" + EPC_BYTES + " 00 00 00 00 00 00 64", sent());
        answer(0x2B, 0x56, 0x78);
        recorder.expect("onTagMemoryReceived(5678)");
    }

    @Test
    public void writeTagMemoryNormalBlockWithTimeoutAndBlockErase() throws Exception {
        connect();
        rfid.writeTagMemory(0L, EPC, MemoryBank.USER, WriteMemoryType.NORMAL, 2, new byte[]{0x12, 0x34}, 0);
        // The count 00 01 is in words: the two data bytes 12 34 make one word, written at start 00
        // 02.
        assertEquals("46 00 00 00 00 00 0C" + EPC_BYTES + " 03 00 02 00 01 12 34", sent());
        answer(0x46, 0x00);
        recorder.expect("onWriteToTagMemorySuccess()");

        rfid.writeTagMemory(0L, EPC, MemoryBank.EPC, WriteMemoryType.BLOCK, new byte[]{0x30, 0x00});
        assertEquals("47 00 00 00 00 00 0C" + EPC_BYTES + " 01 00 00 00 01 30 00", sent());
        answer(0x47, 0x00);
        recorder.expect("onWriteToTagMemorySuccess()");

        rfid.writeTagMemory(0L, EPC, MemoryBank.USER, WriteMemoryType.NORMAL, new byte[]{0x12, 0x34}, 10);
        // The timeout variant, code 49, places the timeout 00 0A after the data.
        assertEquals("49 00 00 00 00 00 0C" + EPC_BYTES + " 03 00 00 00 01 12 34 00 0A", sent());
        answer(0x49, 0x00);
        recorder.expect("onWriteToTagMemorySuccess()");

        rfid.blockEraseToTagMemory(0x11223344L, EPC, MemoryBank.USER, 0, 2);
        // Block erase gives a count of 00 02 and no data. The test gives no reply to it.
        assertEquals("48 11 22 33 44 00 0C" + EPC_BYTES + " 03 00 00 00 02", sent());
    }

    @Test
    public void killAndLockWithAndWithoutTimeout() throws Exception {
        connect();
        rfid.killTag(0x12345678L, EPC);
        // Kill sends only the password and the EPC.
        assertEquals("65 12 34 56 78 00 0C" + EPC_BYTES, sent());
        answer(0x65, 0x00);
        recorder.expect("onKillTagMemorySuccess()");

        rfid.lockTagMemory(0L, EPC, 0xC0200);
        // Lock sends the low three bytes of 0xC0200 (0C 02 00), then FF FF. With a timeout, the
        // code changes to 88 and those last two bytes carry the timeout (00 05).
        assertEquals("82 00 00 00 00 00 0C" + EPC_BYTES + " 0C 02 00 FF FF", sent());
        answer(0x82, 0x00);
        recorder.expect("onLockTagMemorySuccess()");

        rfid.lockTagMemory(0L, EPC, 0xC0200, 5);
        assertEquals("88 00 00 00 00 00 0C" + EPC_BYTES + " 0C 02 00 00 05", sent());
        answer(0x88, 0x00);
        recorder.expect("onLockTagMemorySuccess()");
    }

    @Test
    public void regionChannelAndFrequencyHopping() throws Exception {
        connect();
        rfid.getRegion();
        assertEquals("06", sent());
        // The region byte 0x41 is reported in decimal as 65. setRegion puts its argument in a
        // single byte.
        answer(0x06, 0x41);
        recorder.expect("onRegionReceived(65)");
        rfid.setRegion(0x31);
        assertEquals("07 31", sent());
        answer(0x07, 0x00);
        recorder.expect("didReceiveRegion(0)");

        rfid.getChannel();
        assertEquals("11", sent());
        answer(0x11, 5, 1);
        recorder.expect("onChannelReceived(5,1)");
        rfid.setChannel(5, 1);
        assertEquals("12 05 01", sent());
        answer(0x12, 0x00);
        recorder.expect("onSetChannelSuccess()");

        rfid.getFrequencyHoppingMode();
        assertEquals("E5", sent());
        answer(0xE5, 0x01);
        recorder.expect("onReceiveSmartMode(1)");
        rfid.setSmartHopping(true);
        assertEquals("E6 01", sent());
        answer(0xE6, 0x00);
        recorder.expect("didSetSmartMode(0)");
        rfid.getFrequencyHoppingTable();
        assertEquals("30", sent());
        // The reply's count byte and entries arrive as an int array, which Recorder prints as hex:
        // "03010203".
        answer(0x30, 3, 1, 2, 3);
        recorder.expect("onGetFrequencyHoppingTableSuccess(03010203)");
        rfid.setOptimumFrequencyHoppingTable();
        assertEquals("E4", sent());
        answer(0xE4, 0x00);
        recorder.expect("didSetOptiFreqHPTable(0)");
    }

    @Test
    public void radioParametersSessionAntiCollisionModulationAndRegistry() throws Exception {
        connect();
        rfid.getFhLbtParam();
        assertEquals("13", sent());
        answer(0x13, 0x01, 0x90, 0x00, 0x64, 0x00, 0x0A, 0xFF, 0x1C, 1, 0, 1);
        recorder.expect("onFhLbtReceived(400,100,10,65308,1,0,1)");
        rfid.setFhLbtParam(400, 100, 10, 0xFF1C, 1, 0, 1);
        // Each 16-bit value goes out as two big-endian bytes and the last three as single bytes.
        // 65308 (0xFF1C) round-trips unchanged.
        assertEquals("14 01 90 00 64 00 0A FF 1C 01 00 01", sent());
        answer(0x14, 0x00);
        recorder.expect("onSetFhLbtParamSuccess()");

        rfid.getOutputPowerLevel();
        assertEquals("15", sent());
        answer(0x15, 0x00, 0xC8, 0x00, 0x00, 0x01, 0x2C);
        recorder.expect("onTxPowerLevelReceived(200,0,300)");
        rfid.setOutputPowerLevel(250);
        // 250 goes out as the two bytes 00 FA.
        assertEquals("16 00 FA", sent());
        answer(0x16, 0x00);
        recorder.expect("onSetOutputPowerLevelSuccess()");

        rfid.getSession();
        assertEquals("2E", sent());
        answer(0x2E, 2);
        recorder.expect("onSessionReceived(2)");
        rfid.setSession(1);
        assertEquals("2F 01", sent());
        answer(0x2F, 0x00);
        recorder.expect("onSetSessionSuccess()");

        rfid.getAntiCollisionMode();
        assertEquals("34", sent());
        answer(0x34, 1, 4, 15, 0, 2);
        recorder.expect("onReceiveAntimode(1,4,15,0,2)");
        rfid.setAntiCollisionMode(1, 4, 15, 0, 2);
        // Five single bytes are sent; 15 becomes 0F.
        assertEquals("35 01 04 0F 00 02", sent());
        answer(0x35, 0x00);
        recorder.expect("onSetAntiCollisionModeSuccess()");

        rfid.getModulation();
        assertEquals("32", sent());
        // The reply 00 FA, 2, 1 is reported as the text "250KHz, M4, DR=64/3". The text passed to
        // setModulation is turned into bytes, and 160 appears as 00 A0.
        answer(0x32, 0x00, 0xFA, 2, 1);
        recorder.expect("onModulationReceived(250KHz, M4, DR=64/3)");
        rfid.setModulation("160KHz, M8, DR=8");
        assertEquals("33 FF 00 A0 03 00", sent());
        answer(0x33, 0x00);
        recorder.expect("didSetModulation(0)");

        rfid.updateRegistry();
        assertEquals("D2 01", sent());
        answer(0xD2, 0x01);
        recorder.expect("didUpdateRegistry(1)");
    }

    @Test
    public void rangeAndSendErrorsReachTheListenersAndNothingIsSent() throws Exception {
        // A send failure goes to the calling manager's own listener: RFIDManager reports to
        // onRFIDManagerError, and DeviceManager to onDeviceManagerError.
        rfid.getRegion();
        recorder.expect("onRFIDManagerError(Failed to send packet.)");
        device.getBattery();
        recorder.expect("onDeviceManagerError(Failed to send packet.)");

        connect();
        // maxTags 256 is outside 0 to 255 and is rejected before sending. nextFrame(100) returning
        // null shows that nothing reached the reader.
        rfid.startInventory(256, 0, 0);
        recorder.expect("onRFIDManagerError(maxTags is wrong. (0 to 255))");
        assertNull(reader.nextFrame(100));
    }

    @Test
    public void errorAnswersOfTheReaderReachTheDeviceListener() throws Exception {
        connect();
        rfid.readTagMemory(0L, EPC, MemoryBank.TID, ReadMemoryType.NORMAL, 0, 4, 0);
        sent();
        // An FF frame names the failed command (29) and an error code. Code 09 has a message,
        // while an unknown code such as 0x99 is reported with its number. Both go to the device
        // listener, even though RFIDManager made the request.
        answer(0xFF, 0x00, 0x29, 0x09);
        recorder.expect("onDeviceManagerError(Failed to read tag memory.)");
        answer(0xFF, 0x00, 0x29, 0x99);
        recorder.expect("onDeviceManagerError(Unknown error code 0x99.)");
    }
}
