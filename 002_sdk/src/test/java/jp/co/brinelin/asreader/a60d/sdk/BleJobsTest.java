/*
 * Exercises the SDK in BLE mode against a simulated GATT reader. Scanning reports the reader by
 * name and address. Opening and then connecting raises a connect event. Module version answers may
 * arrive split over several notifications, and closeBle reports the disconnect. The other tests
 * cover scan failure and the permission check that asks an activity for what is missing. They also
 * cover the Android 11 path, where scanning works without the connect permission but location must
 * be enabled.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import static jp.co.brinelin.asreader.a60d.sdk.UsbJobsTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionState;
import jp.co.brinelin.asreader.stubs.BleReaderStub;

/** BLE jobs as an app calls them, with the BLE reader stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleReaderStub.Gatt.class)
public class BleJobsTest {
    private final Recorder app = new Recorder();
    private BleReaderStub reader;

    @Before
    public void setUp() {
        Recorder.resetSdk();
        Application context = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front; a test that needs a denial revokes one
        // afterwards.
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
        // A result with no name and no scan record is passed over without a crash.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on any thread while the nameless result is handled land in the list
        // instead of being lost; the handler is restored and the list is checked empty at the end.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(nameless, null, -70, 0));
        reader.advertise(-60);
        AsReaderSDK.getInstance().startBLEScanDevice();
        // The first scan event must be the named reader, so the nameless result must not have
        // produced an event ahead of it.
        assertEquals("scan ASR-M60D-0001 00:11:22:33:44:55", app.next());
        AsReaderSDK.getInstance().stopBLEScanDevice();

        AsReaderSDK.getInstance().open(reader.device());
        reader.connect();
        assertEquals("connect true", app.next());
        assertTrue(AsReaderSDK.getInstance().getDeviceManager().isConnected());

        AsReaderSDK.getInstance().getDeviceManager().getModuleVersion();
        // The exact bytes the SDK writes for the version query.
        assertArrayEquals(hex("02 56 00 04 00 FF FF 03 07"), reader.nextWrite(5000));
        // A frame split over notifications is joined; a partial frame is dropped after 500 ms.
        reader.notify(hex("02 56 00"));
        reader.notify(hex("05 00 01 02 0A 03 0F"));
        assertEquals("version 01020A", app.next());
        reader.notify(hex("02 56 00"));
        // Pumping 700 ms is longer than the 500 ms limit, so the stale header is dropped and the
        // full frame after it parses on its own.
        BleReaderStub.pump(700);
        reader.notify(hex("02 56 00 05 00 01 02 0B 03 0E"));
        assertEquals("version 01020B", app.next());
        // A middle piece that looks like an ACK stays part of the frame.
        reader.notify(hex("02 56 00 05 00"));
        // 06 01 arriving inside an unfinished frame is kept as version data rather than taken as
        // an ACK, which gives version 06010A.
        reader.notify(hex("06 01"));
        reader.notify(hex("0A 03 0B"));
        assertEquals("version 06010A", app.next());

        AsReaderSDK.getInstance().closeBle();
        assertEquals("connect false", app.next());
        assertFalse(AsReaderSDK.getInstance().getDeviceManager().isConnected());
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void scanErrorAndStop() {
        AsReaderSDK.getInstance().startBLEScanDevice();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Fires the failure on the SDK's own registered scan callback, as the platform would.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("scanError Scan failed : internal error", app.next());
        AsReaderSDK.getInstance().stopBLEScanDevice();
        // Stopping must unregister the SDK's scan callback from the scanner.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void checkBlePermissionAsksForWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With scan permission denied, the check returns the required state and asks the activity
        // for the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(PermissionState.BLUETOOTH_PERMISSION_REQUIRED, AsReaderSDK.getInstance().checkBlePermission(activity));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Once the permission is granted, the same check reports that everything is cleared.
        assertEquals(PermissionState.ALL_PERMISSION_CLEAR, AsReaderSDK.getInstance().checkBlePermission(activity));
    }

    @Test
    public void androidElevenScansWithoutConnectPermissionAndNeedsLocationOn() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the reported API level to R and restores it in finally, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            Application context = RuntimeEnvironment.getApplication();
            // Even with the connect permission denied, the scan still reports the reader at this
            // API level.
            shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            reader.advertise(-60);
            AsReaderSDK.getInstance().startBLEScanDevice();
            assertEquals("scan ASR-M60D-0001 00:11:22:33:44:55", app.next());
            AsReaderSDK.getInstance().stopBLEScanDevice();

            // Fine location is granted but location services are off, so the check must report
            // LOCATION_DISABLED.
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(false);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            assertEquals(PermissionState.LOCATION_DISABLED, AsReaderSDK.getInstance().checkBlePermission(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
