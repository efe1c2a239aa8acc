/*
 * Drives AsReaderSDK's DeviceManager and log controls the way an app would, against a
 * UsbReaderStub built fresh in setUp. One Recorder is registered as both the device and the ASK
 * callback, and each assertion reads its next event as a string. A request runs on the test
 * thread. nextFrame then captures the bytes the SDK wrote, and reply feeds the reader's answer
 * back. The reader must be attached before a job can produce a frame.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;

/** Device jobs over USB, as an app calls them, with the USB reader stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderStub.Connection.class, UsbReaderStub.Request.class})
public class UsbJobsTest {
    private final Recorder app = new Recorder();
    private UsbReaderStub reader;

    // Turns single-space-separated hex pairs into bytes; the cast keeps the low 8 bits, so "02 FF"
    // gives {2, -1}. A double space would yield an empty part and a NumberFormatException.
    static byte[] hex(String s) {
        String[] parts = s.trim().split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    @Before
    public void setUp() {
        Recorder.resetSdk();
        reader = new UsbReaderStub(0x1FC9, 0x0001, true, 10000, true);
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Both callbacks go to the same recorder, so device and ASK events come out of app.next()
        // as one ordered stream.
        AsReaderSDK.getInstance().getDeviceManager().setDeviceManagerCallback(app);
        AsReaderSDK.getInstance().getASKManager().setAskManagerCallBack(app);
    }

    // Captures the written frame before replying. A request that blocks until its reply arrives
    // would hang here, which is why startTestMode runs on its own thread below.
    private byte[] exchange(Runnable request, String reply) {
        request.run();
        byte[] frame = reader.nextFrame(5000);
        reader.reply(hex(reply));
        return frame;
    }

    @Test
    public void usbOpensOnAttachAndClosesOnDetachAndActivityStop() {
        DeviceManager device = AsReaderSDK.getInstance().getDeviceManager();
        reader.attach();
        assertEquals("connect true", app.next());
        assertTrue(device.isConnected());
        reader.detach();
        assertEquals("connect false", app.next());
        assertFalse(device.isConnected());

        // Started without permission: the grant broadcast opens it.
        reader.plugIn(false);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(device.isConnected());
        reader.grant("jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION");
        assertEquals("connect true", app.next());
        // Stopping the activity makes the SDK write one more frame before it reports the
        // disconnect, so the frame is taken first and then the event.
        activity.stop();
        assertArrayEquals(hex("02 01 00 07 00 00 00 FF FF FF 03 FB"), reader.nextFrame(5000));
        assertEquals("connect false", app.next());
    }

    @Test
    public void initializeWithTheReaderAlreadyPluggedInConnects() {
        // setUp already initialized with nothing plugged in, so the SDK is reset again; initialize
        // must then find the reader already present.
        Recorder.resetSdk();
        reader.plugIn(true);
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        assertTrue(AsReaderSDK.getInstance().getDeviceManager().isConnected());
    }

    @Test
    public void deviceJobs() throws Exception {
        DeviceManager device = AsReaderSDK.getInstance().getDeviceManager();
        device.getModuleVersion();
        assertEquals("error AsReaderが接続されていません", app.next());
        // With no callback, the next two calls record nothing: the first event after attach is
        // still "connect true".
        device.setDeviceManagerCallback(null);      // no callback yet: refused without one
        device.getModuleVersion();
        assertFalse(device.startTestMode());
        device.setDeviceManagerCallback(app);
        reader.attach();
        assertEquals("connect true", app.next());

        assertArrayEquals(hex("02 56 00 04 00 FF FF 03 07"),
                exchange(device::getModuleVersion, "02 56 00 05 00 01 02 0A 03 0F"));
        assertEquals("version 01020A", app.next());
        assertArrayEquals(hex("02 01 00 07 00 00 FF FF FF FF 03 04"),
                exchange(() -> device.setPower(true), "02 01 00 07 00 00 FF FF 00 FF 03 FB"));
        assertEquals("power true", app.next());
        exchange(() -> device.setPower(false), "02 01 00 07 00 00 00 FF FF FF 03 FB");
        assertEquals("power false", app.next());

        // Settings are only held until commit, and the report lists them in key order (beep, led,
        // vib) rather than call order.
        device.setSettingParametar("beep", "ON");
        device.setSettingParametar("vib", "OFF");
        device.setSettingParametar("led", "ON");
        assertArrayEquals(hex("02 AB 00 06 00 00 FF 00 FF 03 05"),
                exchange(device::commit, "02 AB 00 06 00 00 FF 00 FF 03 05"));
        assertEquals("setting {beep=ON, led=ON, vib=OFF}", app.next());

        // Unrequested notifications are reported without any exchange.
        reader.reply(hex("02 DD 00 04 00 00 50 03 57"));
        assertEquals("battery 80", app.next());
        // Before trigger mode is on, the trigger packet records nothing. The next event is the
        // error raised by the packet that follows it.
        reader.reply(hex("02 E2 00 04 00 00 01 03 06"));
        reader.reply(hex("02 FE 00 04 00 00 00 03 06"));
        assertEquals("error   receive unexpected packet:-2", app.next());
        device.setTriggerMode(true);
        reader.reply(hex("02 E2 00 04 00 00 01 03 06"));
        assertEquals("trigger TriggerDown", app.next());
        reader.reply(hex("02 E2 00 04 00 00 00 03 07"));
        assertEquals("trigger TriggerUp", app.next());

        // startTestMode waits for its reply, so it runs in a FutureTask while the test reads its
        // frame and answers. get bounds the wait at 10 s.
        FutureTask<Boolean> testMode = new FutureTask<>(device::startTestMode);
        new Thread(testMode).start();
        assertArrayEquals(hex("02 54 00 04 00 FF FF 03 07"), reader.nextFrame(5000));
        reader.reply(hex("02 54 00 04 00 FF FF 03 07"));
        assertTrue(testMode.get(10, TimeUnit.SECONDS));
    }

    /** The log file's text once it holds the expected text, or as it is after the given time. */
    private static String logText(File dir, String expected, long ms) throws Exception {
        // Polls every 20 ms, rereading the first file in dir, until the text appears or ms runs
        // out. It returns the last read, or "" if no file exists yet.
        long end = System.currentTimeMillis() + ms;
        String text = "";
        while (!text.contains(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            File[] files = dir.listFiles();
            text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        }
        return text;
    }

    @Test
    public void logControls() throws Exception {
        AsReaderSDK sdk = AsReaderSDK.getInstance();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "AsReaderLog");
        sdk.changeSDKLogType(SDKLog.LogType.LogType_Root);
        sdk.changeSDKLogType(SDKLog.LogType.LogType_APP);       // the log moves to the new file
        sdk.setLogLevel(SDKLog.LogLevel.Debug);
        assertEquals(SDKLog.LogLevel.Debug, sdk.getLogLevel());
        sdk.getVersion();
        // Logging is not yet enabled, so this check spends the full 2000 ms confirming that the
        // call was not written.
        assertFalse(logText(dir, "getVersion", 2000).contains("getVersion"));
        sdk.setLog(true);
        sdk.closeLog();
        sdk.openLog();
        assertEquals("2.3.2", sdk.getVersion());
        assertTrue(logText(dir, "API: getVersion:2.3.2", 10000).contains("API: getVersion:2.3.2"));
        // Removed while logging: opening the log again starts a new file.
        sdk.removeSDKLog();
        assertFalse(dir.exists());
        sdk.openLog();
        sdk.getVersion();
        assertTrue(logText(dir, "API: getVersion:2.3.2", 10000).contains("API: getVersion:2.3.2"));
        sdk.setLog(false);
        sdk.removeSDKLog();
        assertFalse(dir.exists());
    }
}
