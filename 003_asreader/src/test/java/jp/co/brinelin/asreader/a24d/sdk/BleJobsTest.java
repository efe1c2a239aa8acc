/*
 * Runs one BLE session from start to end: scan, open, the barcode setup chain, one decode and
 * close, with BleReaderStub answering through a shadowed GATT. The test calls the SDK as an app
 * would, reads each frame the SDK writes through sent(), answers with notify, and reads the
 * callbacks in order from Recorder.
 */
package jp.co.brinelin.asreader.a24d.sdk;

import static jp.co.brinelin.asreader.a24d.communicationmanager.PacketModelTest.packet;
import static jp.co.brinelin.asreader.a24d.sdk.UsbJobsTest.ssi;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManager;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.stubs.BleReaderStub;

/** a24d jobs over BLE, as an app calls them, with the BLE reader stand-in (the a60d transport's service) answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleReaderStub.Gatt.class)
public class BleJobsTest {
    private final Recorder app = new Recorder();
    private BleReaderStub reader;

    /**
     * Waits up to five seconds for the next write and formats it as the USB tests do: the code,
     * then the payload in hex.
     */
    private String sent() {
        return UsbJobsTest.sent(reader.nextWrite(5000));
    }

    @Test
    public void scanConnectThroughSetupDecodeAndClose() {
        // Reuses the USB tests' reset of the SDK singletons.
        UsbJobsTest.resetAll();
        Application context = RuntimeEnvironment.getApplication();
        // Both Bluetooth permissions are granted before the scan and the open.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The three UUIDs share this suffix and differ only in their first eight hex digits.
        String uuid = "-3B5B-4654-85FE-E998B123ADEA";
        reader = new BleReaderStub("ASR-M60D-0001", "00:11:22:33:44:55", UUID.fromString("BA821000" + uuid),
                UUID.fromString("BA821001" + uuid), UUID.fromString("BA821002" + uuid));
        AsReader sdk = AsReader.getInstance();
        sdk.setBLEScanCallback(app);
        sdk.initialize(context, ConnectionType.BLE);
        DeviceManager device = sdk.getDeviceManager();
        BarcodeManager barcode = sdk.getBarcodeManager();
        device.setCallback(app);
        barcode.setCallback(app);

        reader.advertise(-60);
        sdk.startScanBleDevice();
        assertEquals("scan ASR-M60D-0001", app.next());
        sdk.stopScanBleDevice();

        device.open(reader.device());
        reader.connect();
        assertEquals("connect false", app.next());          // not ready yet when open returns
        assertEquals("connect true", app.next());           // the link is ready: the setup starts
        // This is the same chain as UsbJobsTest.setupChain: Code ID query, format query, then the
        // Code ID query again, each answered with value 00.
        assertEquals("95 05 C7 04 00 2D FF 03", sent());
        reader.notify(ssi(0xC6, 0xFF, 0x2D, 0x00));
        assertEquals("95 05 C7 04 00 EB FE 45", sent());
        reader.notify(ssi(0xC6, 0xFF, 0xEB, 0x00));
        assertEquals("95 05 C7 04 00 2D FF 03", sent());
        reader.notify(ssi(0xC6, 0xFF, 0x2D, 0x00));
        assertEquals("standBy", app.next());
        assertEquals("connect true", app.next());

        barcode.startDecode();
        assertEquals("90 02 01 00 00 00", sent());
        reader.notify(packet(0x94, 'A', 'B', 'C'));
        assertEquals("bytes 3", app.next());
        // Both setup answers were 00, so no prefix, suffix or Code ID is split off and the whole
        // data is the text.
        assertEquals("text ABC {}", app.next());

        // Closing from the app side reports the link as down.
        device.close();
        assertEquals("connect false", app.next());
    }
}
