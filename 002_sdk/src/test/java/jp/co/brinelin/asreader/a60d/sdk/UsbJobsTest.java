package jp.co.brinelin.asreader.a60d.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.brinelin.asreader.a60d.sdk.device.DeviceSettingModel;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEConnect;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEScan;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.util.DataScrambler;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

/** Device jobs over USB, as an app calls them, with the USB reader stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStub.Connection.class)
public class UsbJobsTest {
    private final Recorder app = new Recorder();
    private UsbReaderStub reader;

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
        Singletons.reset(AsReaderSDK.class, DeviceManager.class, ASKManager.class, CommunicationManager.class,
                USBManager.class, BLEManager.class, BLEScan.class, BLEConnect.class, DeviceSettingModel.class,
                DataScrambler.class, SDKLog.class);
        reader = new UsbReaderStub(0x1FC9, 0x0001, true, 10000, true);
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        AsReaderSDK.getInstance().getDeviceManager().setDeviceManagerCallback(app);
        AsReaderSDK.getInstance().getASKManager().setAskManagerCallBack(app);
    }

    @Test
    public void usbOpensOnAttachAndReadsTheModuleVersion() {
        reader.attach();
        assertEquals("connect true", app.next());
        assertTrue(AsReaderSDK.getInstance().getDeviceManager().isConnected());

        AsReaderSDK.getInstance().getDeviceManager().getModuleVersion();
        assertArrayEquals(hex("02 56 00 04 00 FF FF 03 07"), reader.nextFrame(5000));
        reader.reply(hex("02 56 00 05 00 01 02 0A 03 0F"));
        assertEquals("version 01020A", app.next());
    }
}
