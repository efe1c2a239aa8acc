package jp.co.brinelin.asreader.a60d.sdk;

import static jp.co.brinelin.asreader.a60d.sdk.UsbJobsTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

import jp.co.brinelin.asreader.a60d.sdk.device.DeviceSettingModel;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEConnect;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEScan;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.util.DataScrambler;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.stubs.BleReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

/** BLE jobs as an app calls them, with the BLE reader stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleReaderStub.Gatt.class)
public class BleJobsTest {
    private final Recorder app = new Recorder();
    private BleReaderStub reader;

    @Before
    public void setUp() {
        Singletons.reset(AsReaderSDK.class, DeviceManager.class, ASKManager.class, CommunicationManager.class,
                USBManager.class, BLEManager.class, BLEScan.class, BLEConnect.class, DeviceSettingModel.class,
                DataScrambler.class, SDKLog.class);
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        reader = new BleReaderStub("ASR-M60D-0001", "00:11:22:33:44:55",
                UUID.fromString("BA821000-3B5B-4654-85FE-E998B123ADEA"),
                UUID.fromString("BA821001-3B5B-4654-85FE-E998B123ADEA"),
                UUID.fromString("BA821002-3B5B-4654-85FE-E998B123ADEA"));
        AsReaderSDK.getInstance().initialize(context, ConnectionType.BLE);
        AsReaderSDK.getInstance().getDeviceManager().setDeviceManagerCallback(app);
        AsReaderSDK.getInstance().getASKManager().setAskManagerCallBack(app);
        AsReaderSDK.getInstance().setBLEScanCallback(app);
    }

    @Test
    public void scanOpenReadVersionAndClose() {
        reader.advertise(-60);
        AsReaderSDK.getInstance().startBLEScanDevice();
        assertEquals("scan ASR-M60D-0001 -60", app.next());
        AsReaderSDK.getInstance().stopBLEScanDevice();

        AsReaderSDK.getInstance().open(reader.device());
        reader.connect();
        assertEquals("connect true", app.next());

        AsReaderSDK.getInstance().getDeviceManager().getModuleVersion();
        assertArrayEquals(hex("02 56 00 04 00 FF FF 03 07"), reader.nextWrite(5000));
        reader.notify(hex("02 56 00 05 00 01 02 0A 03 0F"));
        assertEquals("version 01020A", app.next());

        AsReaderSDK.getInstance().closeBle();
        assertEquals("connect false", app.next());
    }
}
