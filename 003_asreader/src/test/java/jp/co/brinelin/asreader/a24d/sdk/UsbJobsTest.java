/*
 * Drives the a24d SDK over USB as an app would, and checks the frames it writes and the callbacks
 * it raises, with UsbReaderStub shadowing the USB connection and requests. Each test resets the
 * SDK singletons, initializes AsReader for USB and registers Recorder on both managers. Most tests
 * then attach the reader and answer the setup chain of three engine queries, since decoding does
 * not start before it finishes. Frames the SDK writes are read back with sent() as code plus
 * payload hex, and replies built with packet() or ssi() are fed in with reply().
 */
package jp.co.brinelin.asreader.a24d.sdk;

import static jp.co.brinelin.asreader.a24d.communicationmanager.PacketModelTest.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.a24d.utility.SDKSharedData;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEConnect;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEScan;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.barcodemanager.BarcodeCommandFactory;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManager;
import jp.co.brinelin.asreader.barcodemanager.StringEncoder;
import jp.co.brinelin.asreader.barcodemanager.SymbologyInfoModel;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.OCR;
import jp.co.brinelin.asreader.barcodemanager.define.SecurityLevels;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.devicemanager.DeviceCommandFactory;
import jp.co.brinelin.asreader.devicemanager.DeviceConst;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.stubs.BleReaderStub;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

/** a24d jobs over USB, as an app calls them, with the USB reader stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderStub.Connection.class, UsbReaderStub.Request.class})
public class UsbJobsTest {
    // The action string handed to reader.grant when access is allowed.
    static final String PERMISSION = "jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION";
    final Recorder app = new Recorder();
    UsbReaderStub reader;
    DeviceManager device;
    BarcodeManager barcode;

    static void resetAll() {
        // Resets the singletons of the listed SDK layers; BleJobsTest uses this too.
        Singletons.reset(AsReader.class, DeviceManager.class, BarcodeManager.class, CommunicationManager.class,
                BarcodePacketParser.class, SDKSharedData.class, BarcodeCommandFactory.class, DeviceCommandFactory.class,
                StringEncoder.class, USBManager.class, BLEManager.class, BLEScan.class, BLEConnect.class, SDKLog.class);
    }

    @Before
    public void setUp() {
        resetAll();
        Application context = RuntimeEnvironment.getApplication();
        reader = new UsbReaderStub(0x1FC9, 0x0001, true, 10000, true);
        AsReader.getInstance().initialize(context, ConnectionType.USB);
        device = AsReader.getInstance().getDeviceManager();
        barcode = AsReader.getInstance().getBarcodeManager();
        device.setCallback(app);
        barcode.setCallback(app);
        device.setPackageName(context.getPackageName());
    }

    /** Hex of a frame's code and payload, e.g. "95 05 C7 04 00 2D FF 03"; "none" when nothing was sent. */
    static String sent(byte[] frame) {
        if (frame == null) {
            return "none";
        }
        // Index 2 holds the code. The loop skips BB, type and the two length bytes, and stops
        // before 7E and the two CRC bytes. A stop frame with no payload is 8 bytes long, so the
        // loop runs from 5 to 5 and the result is just 91.
        StringBuilder sb = new StringBuilder(String.format("%02X", frame[2]));
        for (int i = 5; i < frame.length - 3; i++) {
            sb.append(String.format(" %02X", frame[i]));
        }
        return sb.toString();
    }

    /** The next frame the SDK wrote, waited for up to the given time while the main looper runs. */
    String sent(long ms) {
        long end = System.currentTimeMillis() + ms;
        byte[] frame;
        // Short waits such as 100 or 200 ms are used to show that nothing was sent.
        while ((frame = reader.nextFrame(10)) == null && System.currentTimeMillis() < end) {
            BleReaderStub.pump(10);
        }
        return sent(frame);
    }

    String sent() {
        return sent(5000);
    }

    /** An SSI frame of the engine (source 00, status 00) with its checksum, in the SSI carrier. */
    static byte[] ssi(int opcode, int... data) {
        // Six slots more than the data: length, opcode, two header bytes, the data, then two
        // checksum bytes.
        int[] frame = new int[data.length + 6];
        // The SSI length counts itself, the opcode, the two header bytes and the data, but not the
        // checksum.
        frame[0] = data.length + 4;
        frame[1] = opcode;
        System.arraycopy(data, 0, frame, 4, data.length);
        int sum = 0;
        for (int i = 0; i < data.length + 4; i++) {
            sum += frame[i];
        }
        // The checksum is the 16-bit two's complement of the sum. For ssi(0xD0), 04 + D0 is 212,
        // and -212 gives FF 2C, the ACK bytes seen in CommunicationManagerTest.
        frame[data.length + 4] = (-sum >> 8) & 0xFF;
        frame[data.length + 5] = -sum & 0xFF;
        return packet(0x95, frame);
    }

    /** Answers the setup chain: Code ID query, format query, Code ID query; then standBy and connect. */
    void setupChain(int codeId, int format) {
        // The SDK's own SSI frames follow the same rule: 05 + C7 + 04 + 00 + 2D is 253, and -253
        // gives FF 03.
        assertEquals("95 05 C7 04 00 2D FF 03", sent());
        // Replies carry C6, then FF and the queried parameter, then its value. The Code ID and
        // format given here decide how later barcode data is split.
        reader.reply(ssi(0xC6, 0xFF, 0x2D, codeId));
        assertEquals("95 05 C7 04 00 EB FE 45", sent());
        reader.reply(ssi(0xC6, 0xFF, 0xEB, format));
        assertEquals("95 05 C7 04 00 2D FF 03", sent());
        reader.reply(ssi(0xC6, 0xFF, 0x2D, codeId));
        // The ready event comes before the connect report.
        assertEquals("standBy", app.next());
        assertEquals("connect true", app.next());
    }

    @Test
    public void activityStartAsksPermissionGrantOpensThroughSetupAndDetachCloses() {
        reader.plugIn(false);
        // Starting an activity sets off the SDK's USB check, and nothing is written while access
        // is still pending.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("none", sent(200));
        assertEquals("connect false", app.next());  // not open yet: the permission is asked for
        reader.grant(PERMISSION);
        // Code ID 02 reads as CHARACTER_SYMBOL and format 04 as FORMAT_PREFIX_DATA, as
        // engineSettingsAreSetAndQueried shows; these set up the split below.
        setupChain(0x02, 0x04);

        barcode.startDecode();
        assertEquals("90 02 01 00 00 00", sent());
        reader.reply(packet(0x94, '#', 'A', '4', '9', '0', '1'));
        assertEquals("bytes 6", app.next());
        // #A4901 splits into prefix #, symbol A and data 4901, and the six raw bytes are reported
        // first.
        assertEquals("text 4901 {Key_ParameterPrefix=#, Key_ParameterSymbol=A}", app.next());

        reader.detach();
        assertEquals("connect false", app.next());
    }

    /** Opens in SDK mode on attach (the app being in the foreground) and answers the setup chain. */
    void connect(int codeId, int format) {
        reader.attach();
        setupChain(codeId, format);
    }

    @Test
    public void userModeOpensAndClosesOnlyWhenAsked() {
        // In USER mode attaching alone opens nothing, and a later detach leaves the device open
        // until close is called.
        device.setConnectionControlMode(DeviceManager.ConnectionControlMode.USER);
        reader.attach();
        assertEquals("none", sent(200));
        device.open();
        setupChain(0x00, 0x00);
        assertTrue(device.isConnected());
        reader.detach();
        assertTrue(device.isOpen());
        device.close();
        assertEquals("connect false", app.next());
        assertFalse(device.isConnected() || device.isOpen());
    }

    @Test
    public void decodeModesCountTimeStopAndBackgroundClose() {
        barcode.startDecode();
        assertEquals("none", sent(100));                    // not before the setup
        connect(0x00, 0x00);
        barcode.setDecodeMode(BarcodeConst.BarcodeSettings.DECODE_MODE_CONTINUOUS);
        barcode.startDecode();
        // Continuous mode puts FF where single mode puts 01, in the first byte after 02.
        assertEquals("90 02 FF 00 00 00", sent());
        barcode.startDecode(3, 0x20);
        // The two arguments go straight into those two bytes: 3 and 0x20.
        assertEquals("90 02 03 20 00 00", sent());
        // 256 does not fit in that byte. Nothing is sent, since the next frame read is the stop.
        barcode.startDecode(256, 0);
        barcode.stopDecode();
        assertEquals("91", sent());
        reader.reply(packet(0xFF, 0x00, 0x90, 0x02));       // the reader refuses a start: stop, error
        assertEquals("91", sent());
        assertEquals("barcodeError COMMAND_ERROR_START_DECODE_FAILED", app.next());

        // A new foreground activity while the link is open repeats the ready and connect reports
        // without any query being answered.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("standBy", app.next());               // already open: ready again
        assertEquals("connect true", app.next());
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The shadowed process list marks the app as cached, so when the activity stops the SDK
        // treats the app as in the background and closes.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        activity.stop();                                    // the app goes to the background
        assertEquals("connect false", app.next());
        assertFalse(device.isOpen());
    }

    @Test
    public void barcodeTextIsConvertedInEachEncodeModeAndSplitByFormatAndCodeId() {
        connect(0x00, 0x00);
        // Three full-width characters become six Shift_JIS bytes, and the same bytes are sent in
        // each encode mode.
        byte[] sjis = "\u30B3\u30FC\u30C9".getBytes(Charset.forName("Shift_JIS"));
        String[][] modes = {{"AUTO", "Shift_JIS"}, {"UTF_8", "UTF-8"}, {"SHIFT_JIS", "Shift_JIS"},
                {"EUC_JP", "EUC-JP"}, {"ISO_8859_1", "ISO-8859-1"}};
        for (String[] m : modes) {
            barcode.setEncodeMode(BarcodeConst.QREncodeMode.valueOf(m[0]));
            reader.reply(packet(0x94, sjis[0] & 0xFF, sjis[1] & 0xFF, sjis[2] & 0xFF, sjis[3] & 0xFF, sjis[4] & 0xFF, sjis[5] & 0xFF));
            assertEquals("bytes 6", app.next());
            // The expected text is those bytes decoded with the mode's charset, with AUTO expected
            // to give the Shift_JIS reading. Both sides start with the mode name, so a mismatch
            // names the failing mode.
            assertEquals(m[0] + " text " + new String(sjis, Charset.forName(m[1])) + " {}", m[0] + " " + app.next());
        }

        // Format values 1 to 3 add suffix 1, suffix 2 or both, and 5 to 7 add a prefix as well.
        // With AIM, p]E0ABCxy splits into prefix p, the three-character AIM ID ]E0, data ABC, and
        // suffixes x and y.
        String[][] cases = {                               // format, Code ID, data, text delivered
                {"0", "CHARACTER_NONE", "ABC", "text ABC {}"},
                {"1", "CHARACTER_NONE", "ABCx", "text ABC {Key_ParameterSuffix1=x}"},
                {"2", "CHARACTER_NONE", "ABCy", "text ABC {Key_ParameterSuffix2=y}"},
                {"3", "CHARACTER_NONE", "ABCxy", "text ABC {Key_ParameterSuffix1=x, Key_ParameterSuffix2=y}"},
                {"5", "CHARACTER_CODE_ID_SYMBOL", "pAABCx", "text ABC {Key_ParameterPrefix=p, Key_ParameterSuffix1=x, Key_ParameterSymbol=A}"},
                {"6", "CHARACTER_CODE_ID_SYMBOL", "pP01ABCy", "text ABC {Key_ParameterPrefix=p, Key_ParameterSuffix2=y, Key_ParameterSymbol=P01}"},
                {"7", "CHARACTER_CODE_ID_AIM", "p]E0ABCxy", "text ABC {Key_ParameterAIM=]E0, Key_ParameterPrefix=p, Key_ParameterSuffix1=x, Key_ParameterSuffix2=y}"}};
        for (String[] c : cases) {
            // The format is changed by answering a format query, and the response event is thrown
            // away.
            barcode.getFormatStatus();
            assertEquals("95 05 C7 04 00 EB FE 45", sent());
            reader.reply(ssi(0xC6, 0xFF, 0xEB, Integer.parseInt(c[0])));
            app.next();
            // This set is sent but never answered, yet the next data is already split by the new
            // Code ID mode.
            barcode.setBarcodeSettings(BarcodeConst.MemoryType.RAM, BarcodeConst.BarcodeSettings.valueOf(c[1]));
            sent();
            reader.reply(packet(0x94, c[2].chars().toArray()));
            assertEquals("bytes " + c[2].length(), app.next());
            assertEquals(c[3], app.next());
        }
    }

    @Test
    public void readerSettingsInfoSleepHidRebootAndPushedEvents() {
        connect(0x00, 0x00);
        // Each of the five booleans becomes FF for true or 00 for false, in argument order.
        device.setReaderSettings(true, false, true, true, false);
        assertEquals("AB FF 00 FF FF 00", sent());
        // An empty AB reply is the success answer.
        reader.reply(packet(0xAB));
        assertEquals("settingSet", app.next());
        device.getReaderSettings();
        assertEquals("AA", sent());
        // The five reply bytes come back as five keys; PowerBeep is included because the reply
        // holds a fifth byte.
        reader.reply(packet(0xAA, 0xFF, 0x00, 0xFF, 0xFF, 0x00));
        assertEquals("setting {KeyParameter_LED=true, KeyParameter_PowerBeep=false, KeyParameter_ScanAimer=true,"
                + " KeyParameter_ScanBeep=true, KeyParameter_ScanVibration=false}", app.next());
        device.getReaderInfo();
        // B2 is the payload that DeviceCommandFactory puts on READER_INFO.
        assertEquals("03 B2", sent());
        // The reply starts with the B2 byte again, then comma-separated model, hardware and
        // firmware fields; the last field is not reported.
        int[] info = ("\u00B2ASR-A24D,HW1.0,FW2.3.4,SN0000000000000000").chars().toArray();
        reader.reply(packet(0x03, info));
        assertEquals("info {KeyInfo_FirmwareVersion=FW2.3.4, KeyInfo_HardwareVersion=HW1.0, KeyInfo_ModelName=ASR-A24D}", app.next());

        device.getSleepTime();
        assertEquals("A0 00", sent());
        // The reply layout is selector, count, values: here 00, one value, 1E, so the time is 30.
        reader.reply(packet(0xA0, 0x00, 0x01, 0x1E));
        assertEquals("sleep {KeyParameter_SleepTime=30}", app.next());
        device.getSleepBeep();
        assertEquals("A0 01", sent());
        reader.reply(packet(0xA0, 0x01, 0x01, 0x01));
        assertEquals("sleep {KeyParameter_SleepBeep=true}", app.next());
        device.getSleepTimeAndBeep();
        assertEquals("A0 02", sent());
        // Selector 02 with two values: 1E gives time 30, then 00 gives beep false.
        reader.reply(packet(0xA0, 0x02, 0x02, 0x1E, 0x00));
        assertEquals("sleep {KeyParameter_SleepBeep=false, KeyParameter_SleepTime=30}", app.next());
        device.setSleepTime(200);
        // C8 is 200, added after the factory's selector 00 and count 01.
        assertEquals("A1 00 01 C8", sent());
        device.setSleepBeep(true);
        assertEquals("A1 01 01 01", sent());
        device.setSleepTimeAndBeep(30, false);
        assertEquals("A1 02 02 1E 00", sent());
        // 256 and -1 do not fit in one byte, so neither call sends anything; the next frame read
        // is the HID one.
        device.setSleepTime(256);
        device.setSleepTimeAndBeep(-1, true);

        device.setHIDMode(DeviceConst.HIDType.ANDROID_HID);
        // A set sends 00 and then the mode byte, FF for ANDROID_HID; a get sends 01 00.
        assertEquals("BA 00 FF", sent());
        reader.reply(packet(0xBA, 0x00, 0xFF));
        assertEquals("hid ANDROID_HID", app.next());
        device.getHIDMode();
        assertEquals("BA 01 00", sent());
        reader.reply(packet(0xBA, 0x01, 0x00));
        assertEquals("hid HID_OFF", app.next());
        // An error reply naming BA is reported as NOT_APPLICABLE and not as a device error.
        reader.reply(packet(0xFF, 0x00, 0xBA, 0x00));
        assertEquals("hid NOT_APPLICABLE", app.next());
        device.rebootTheDevice();
        // 08 is the same reboot code that PacketModelTest frames.
        assertEquals("08", sent());

        // Frames the reader sends unasked, such as battery and charge, go straight to the
        // callbacks.
        reader.reply(packet(0xDD, 150, 100, 200));
        assertEquals("battery 50", app.next());
        reader.reply(packet(0xA2));
        assertEquals("charge", app.next());
        // Error replies map to different codes by the bytes after FF 00, and with nothing after
        // them the code is NON_SPECIFIC_ERROR.
        reader.reply(packet(0xFF, 0x00, 0x03, 0x02));
        assertEquals("deviceError INVALID_ARGUMENT", app.next());
        reader.reply(packet(0xFF, 0x00, 0x01, 0x00));
        assertEquals("deviceError ALREADY_POWER_ON", app.next());
        reader.reply(packet(0xFF, 0x00));
        assertEquals("deviceError NON_SPECIFIC_ERROR", app.next());
        device.setCallback(null);
        reader.reply(packet(0xA2));                          // no listener set: dropped
        assertEquals("none", app.next(500));
        // The event is lost rather than held: setting the callback again replays nothing and sends
        // nothing.
        device.setCallback(app);
        assertEquals("none", sent(100));

        reader.detach();
        assertEquals("connect false", app.next());
        device.getReaderInfo();                              // a failed send
        assertEquals("deviceError FAILED_TO_SEND_PACKET", app.next());
        // The barcode side reports a send failure with its own error code.
        barcode.stopDecode();
        assertEquals("barcodeError COMMAND_ERROR_COMMAND_SEND_FAILED", app.next());
    }

    @Test
    public void triggerStartsAndStopsDecodingInAutoAndIsReportedInManual() {
        reader.attach();
        reader.reply(packet(0xE2, 0x01, 0x00));             // before the setup: dropped
        setupChain(0x00, 0x00);
        // AUTO is the trigger mode after setup.
        assertEquals(DeviceConst.TriggerMode.AUTO, device.getTriggerMode());
        // In AUTO, E2 01 00 starts a single decode and E2 00 00 stops it.
        reader.reply(packet(0xE2, 0x01, 0x00));
        assertEquals("90 02 01 00 00 00", sent());
        reader.reply(packet(0xE2, 0x00, 0x00));
        assertEquals("91", sent());
        device.setTriggerMode(DeviceConst.TriggerMode.MANUAL);
        assertEquals(DeviceConst.TriggerMode.MANUAL, device.getTriggerMode());
        // In MANUAL the same kind of frames become events: 01 01 is PUSH_RIGHT, 00 01 is PUSH_LEFT
        // and 00 00 is PUSH_NONE.
        reader.reply(packet(0xE2, 0x01, 0x01));
        assertEquals("trigger PUSH_RIGHT", app.next());
        reader.reply(packet(0xE2, 0x00, 0x01));
        assertEquals("trigger PUSH_LEFT", app.next());
        reader.reply(packet(0xE2, 0x00, 0x00));
        assertEquals("trigger PUSH_NONE", app.next());
        // In MANUAL mode no trigger frame makes the SDK write anything.
        assertEquals("none", sent(100));
    }

    /** Sends nothing more and delivers the given event when the engine answers the request just sent. */
    void answer(String request, byte[] reply, String event) {
        assertEquals(request, sent());
        reader.reply(reply);
        assertEquals(event, app.next());
    }

    @Test
    public void engineSettingsAreSetAndQueried() {
        connect(0x00, 0x00);
        // D0 with no data acknowledges a set; D1, used below, makes the response FAILURE.
        byte[] ack = ssi(0xD0);
        barcode.setBarcodeSettings(BarcodeConst.MemoryType.ROM, BarcodeConst.BarcodeSettings.CHARACTER_CODE_ID_AIM);
        // 08 after 04 marks ROM, and RAM sets carry 00 there. Then come 05, parameter 2D and value
        // 01. The sum 07 + C6 + 04 + 08 + 05 + 2D + 01 is 268, and -268 gives FE F4.
        answer("95 07 C6 04 08 05 2D 01 FE F4", ack, "SETTINGS_CHARACTER_STATUS CHARACTER_AIM");
        assertEquals(BarcodeConst.BarcodeSettings.CHARACTER_CODE_ID_AIM, barcode.getCharacterStatus());
        barcode.getBarcodeSettings(BarcodeConst.BarcodeSettings.CHARACTER_GET);
        // Value 01 is sent for AIM, while a query answer of 02 reads as CHARACTER_SYMBOL.
        answer("95 05 C7 04 00 2D FF 03", ssi(0xC6, 0xFF, 0x2D, 0x02), "GET_INFO_CHARACTER_STATUS CHARACTER_SYMBOL");
        barcode.getFormatStatus();
        answer("95 05 C7 04 00 EB FE 45", ssi(0xC6, 0xFF, 0xEB, 0x04), "GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT FORMAT_PREFIX_DATA");

        // A setting that is not a presentation mode sends nothing; the next frame read is the one
        // for TRIGGER_PRESENTATION.
        barcode.setPresentationMode(BarcodeConst.MemoryType.RAM, BarcodeConst.BarcodeSettings.CHARACTER_NONE);
        barcode.setPresentationMode(BarcodeConst.MemoryType.RAM, BarcodeConst.BarcodeSettings.TRIGGER_PRESENTATION);
        answer("95 07 C6 04 00 05 8A 07 FE 99", ack, "SETTINGS_PRESENTATION_MODE SUCCESS");
        barcode.getPresentationMode();
        answer("95 05 C7 04 00 8A FE A6", ssi(0xC6, 0xFF, 0x8A, 0x00), "GET_INFO_PRESENTATION_MODE TRIGGER_STANDARD");

        barcode.setSymbologyAllEnable(BarcodeConst.MemoryType.RAM, true);
        String all = sent();
        // Length 43 carries one parameter and 01 pair per symbology, starting with parameters 00
        // to 03; only the start is checked.
        assertTrue(all, all.startsWith("95 43 C6 04 00 05 00 01 01 01 02 01 03 01"));
        reader.reply(ack);
        assertEquals("SETTINGS_SYMBOLOGIES SUCCESS", app.next());
        barcode.setSymbologySettings(BarcodeConst.MemoryType.RAM, Symbology.UPC_A, true);
        // The D1 reply turns this response into FAILURE.
        answer("95 07 C6 04 00 05 01 01 FF 28", ssi(0xD1, 0x01), "SETTINGS_SYMBOLOGIES FAILURE");
        barcode.setSymbologySettings(BarcodeConst.MemoryType.ROM, new ArrayList<>(Arrays.asList(
                new SymbologyInfoModel(Symbology.UPC_A, true), new SymbologyInfoModel(Symbology.EAN13, false))));
        // A list is sent as parameter and value pairs in list order: 01 01 for UPC_A on, 03 00 for
        // EAN13 off.
        answer("95 09 C6 04 08 05 01 01 03 00 FF 1B", ack, "SETTINGS_SYMBOLOGIES SUCCESS");
        barcode.getSymbologySettings(new ArrayList<>(Arrays.asList(Symbology.UPC_A, Symbology.EAN13)));
        // The answer gives the values in the same order, so the result list holds UPC_A true, then
        // EAN13 false.
        answer("95 06 C7 04 00 01 03 FF 2B", ssi(0xC6, 0xFF, 0x01, 0x01, 0x03, 0x00), "GET_INFO_SYMBOLOGIES_ENABLE_STATUS SUCCESS");
        assertTrue(app.result.getSymbologyInfoList().get(0).isEnableStatus);
        assertFalse(app.result.getSymbologyInfoList().get(1).isEnableStatus);
        barcode.getSymbologySettings(Symbology.DATA_MATRIX);
        // DATA_MATRIX uses a two-byte parameter, F0 24, in both the query and the answer.
        answer("95 06 C7 04 00 F0 24 FE 1B", ssi(0xC6, 0xFF, 0xF0, 0x24, 0x01), "GET_INFO_SYMBOLOGIES_ENABLE_STATUS SUCCESS");
        assertTrue(app.result.getSymbologyInfoList().get(0).isEnableStatus);

        barcode.setOCRSettings(BarcodeConst.MemoryType.ROM, OCR.OCR_A, true);
        // OCR_A also uses a two-byte parameter, F1 A8.
        assertEquals("95 08 C6 04 08 05 F1 A8 01 FD 87", sent());
        reader.reply(ack);                                   // then the three management frames
        // Each management frame (opcode 80) is written only after the reply to the one before it.
        assertEquals("95 0A 80 04 00 00 06 20 00 FF FF FD 4E", sent());
        reader.reply(ssi(0x80, 0x00, 0x08, 0x20, 0x00, 0x00, 0xF0, 0x00, 0xF0));
        assertEquals("95 1B 80 04 00 00 17 06 00 02 23 41 07 42 00 0C 00 00 00 00 00 00 00 00 00 00 00 00 FE 89", sent());
        reader.reply(ssi(0x80, 0x00, 0x06, 0x06, 0x00));
        assertEquals("95 0A 80 04 00 00 06 02 00 02 23 FF 45", sent());
        assertEquals("none", app.next(200));                // not before the third reply
        reader.reply(ssi(0x80, 0x00, 0x06, 0x02, 0x00));
        assertEquals("SETTING_OCR SUCCESS", app.next());
        assertEquals("none", app.next(200));                // reported once
        barcode.getOCRSettings(OCR.OCR_A);
        answer("95 06 C7 04 00 F1 A8 FD 96", ssi(0xC6, 0xFF, 0xF1, 0xA8, 0x00), "GET_INFO_OCR_ENABLE_STATUS SUCCESS");
        assertFalse(app.result.getOCRInfoList().get(0).isEnableStatus);

        barcode.setSecurityLevelSettings(BarcodeConst.MemoryType.RAM, SecurityLevels.SecurityLevelType.UPC_EAN_SECURITY_LEVEL,
                SecurityLevels.SecurityLevel.LEVEL_2);
        // Parameter 4D carries 02 for LEVEL_2, and an answer of 03 reads back as LEVEL_3.
        answer("95 07 C6 04 00 05 4D 02 FE DB", ack, "SETTING_SECURITY_LEVEL SUCCESS");
        barcode.getSecurityLevelSettings(new ArrayList<>(Arrays.asList(SecurityLevels.SecurityLevelType.UPC_EAN_SECURITY_LEVEL)));
        answer("95 05 C7 04 00 4D FE E3", ssi(0xC6, 0xFF, 0x4D, 0x03), "GET_INFO_SECURITY_LEVEL_ENABLE_STATUS SUCCESS");
        assertEquals(SecurityLevels.SecurityLevel.LEVEL_3, app.result.getSecurityInfoList().get(0).securityLevel);

        // TYPE2 is the beep before any set.
        assertEquals(BarcodeConst.SystemBeepSoundType.TYPE2, barcode.getSystemBeep());
        barcode.setSystemBeep(BarcodeConst.SystemBeepSoundType.TYPE3);
        assertEquals(BarcodeConst.SystemBeepSoundType.TYPE3, barcode.getSystemBeep());
        barcode.setNotisEditing(BarcodeConst.MemoryType.RAM, true);  // the new beep goes with the next set
        // Notis editing uses 0A where the other sets use 05, with parameter 37.
        answer("95 07 C6 04 00 0A 37 01 FE ED", ack, "SETTINGS_NOTIS_EDITING SUCCESS");
        barcode.getNotisEditing();
        assertEquals("95 05 C7 04 00 37 FE F9", sent());
        barcode.setSystemBeep(BarcodeConst.SystemBeepSoundType.NONE);  // while the reply is awaited
        reader.reply(ssi(0xC6, 0xFF, 0x37, 0x01));
        assertEquals("GET_INFO_NOTIS_EDITING ENABLE", app.next());
        // The reply to the query leaves in place the beep chosen while it was pending.
        assertEquals(BarcodeConst.SystemBeepSoundType.NONE, barcode.getSystemBeep());

        barcode.factoryDefault();
        // Factory default, stop condition and the update command are single-byte codes with no
        // payload.
        assertEquals("92", sent());
        barcode.getStopCondition();
        answer("93", packet(0x93, 0x01), "GET_INFO_STOP_CONDITION SUCCESS");
        assertEquals("[1]", Arrays.toString(app.result.getData()));  // the reader's stop condition
        barcode.zebraBarcodeUpdate();
        assertEquals("96", sent());
    }

    @Test
    public void setupRetriesAFailedSendThreeTimesThenGivesUp() {
        reader.plugIn(true);
        barcode.onConnectedStatus(true);                     // the link is not open: each send fails
        // Moves the looper clock on by 130 ms, short of the fourth attempt; next(0) then checks
        // the queue without running anything more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(130));
        assertEquals("none", app.next(0));                   // retried at 50 and 100 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("connect false", app.next());          // the fourth failure at 150 ms
        // Giving up reports the link as down before the barcode error.
        assertEquals("barcodeError COMMAND_ERROR_INITIALIZE_FAILED", app.next());

        // The first send of this run fails as before, but the link is opened before the 50 ms
        // retry, which then goes through and the chain runs.
        barcode.onConnectedStatus(true);
        CommunicationManager.getInstance().open();           // open before the retry
        setupChain(0x00, 0x00);
    }

    @Test
    public void logControlsVersionAndAutoLaunch() throws Exception {
        AsReader sdk = AsReader.getInstance();
        assertEquals("4.7.2", sdk.getVersion());
        sdk.setLog(true);
        sdk.setLogLevel(SDKLog.LogLevel.Debug);
        assertEquals(SDKLog.LogLevel.Debug, sdk.getLogLevel());
        // Logs go to an AsReaderLog folder under the app's external Documents directory.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "AsReaderLog");
        File log = dir.listFiles()[0];
        for (long end = System.currentTimeMillis() + 5000; log.length() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);                                // the log is written on the log's own thread
        }
        assertTrue(log.length() > 0);
        // removeSDKLog deletes the whole folder, not just the files in it.
        sdk.removeSDKLog();
        assertFalse(dir.exists());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The alias is the package name plus the name given to enableAutoLaunchApp, and the call
        // turns that component on or off.
        ComponentName alias = new ComponentName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageName() + ".UsbLaunch");
        sdk.enableAutoLaunchApp(true, "UsbLaunch");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        sdk.enableAutoLaunchApp(false, "UsbLaunch");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
    }
}
