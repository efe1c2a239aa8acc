/*
 * Implements the device, barcode and BLE scan callbacks by turning each call into a short line of
 * text on a queue, so tests can assert events in arrival order. next() takes the next line and
 * runs the main looper while it waits. The result of the last barcode response is also kept for
 * tests that need more than its text.
 */
package jp.co.brinelin.asreader.a24d.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.brinelin.asreader.a24d.utility.AsReaderError;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManagerCallback;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.devicemanager.DeviceConst;
import jp.co.brinelin.asreader.devicemanager.DeviceManagerCallback;
import jp.co.brinelin.asreader.stubs.BleReaderStub;

/** Test helper: the app's a24d callbacks, each event kept as one line of text in arrival order. */
public class Recorder implements DeviceManagerCallback, BarcodeManagerCallback, BLEScanCallback {
    /**
     * The queue is unbounded, so add does not block the callback that calls it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** The result of the last onReceivedResponse. */
    public volatile BarcodeResult result;

    /** The next event, or "none" after the given time; runs the main looper meanwhile (not for 0). */
    public String next(long ms) {
        long end = System.currentTimeMillis() + ms;
        String event;
        // The queue is polled first and pumped only when empty, so a queued event returns at once.
        // With ms 0 the deadline has already passed and nothing is run.
        while ((event = events.poll()) == null && System.currentTimeMillis() < end) {
            BleReaderStub.pump(10);
        }
        // A timeout returns the text none, which tests compare against to show that nothing
        // happened.
        return event == null ? "none" : event;
    }

    public String next() {
        return next(5000);
    }

    @Override public void onConnect(boolean c) { events.add("connect " + c); }
    @Override public void onDeviceManagerError(AsReaderError.ErrorCode e) { events.add("deviceError " + e); }
    @Override public void onBatteryStateReceived(int b) { events.add("battery " + b); }
    @Override public void onTriggerEventReceived(DeviceConst.DeviceTriggerEvent e) { events.add("trigger " + e); }
    /**
     * The map is copied into a TreeMap so its keys print in sorted order and the line is the same
     * whatever order the SDK's map uses.
     */
    @Override public void onReaderInfoReceived(Map<String, String> m) { events.add("info " + new TreeMap<>(m)); }
    @Override public void onSetReaderSettingSuccess() { events.add("settingSet"); }
    @Override public void onReaderSettingReceived(Map<String, Boolean> m) { events.add("setting " + new TreeMap<>(m)); }
    @Override public void onHIDModeReceived(DeviceConst.HIDType t) { events.add("hid " + t); }
    @Override public void onSleepSettingReceived(Map<String, String> m) { events.add("sleep " + new TreeMap<>(m)); }
    @Override public void onSetChargeControlSuccess() { events.add("charge"); }
    @Override public void onBarcodeManagerStandByReady() { events.add("standBy"); }
    /**
     * Raw bytes are logged only by count; the text overload below carries the content.
     */
    @Override public void onReceivedBarcodeDecodeData(byte[] d) { events.add("bytes " + d.length); }
    @Override public void onReceivedBarcodeDecodeData(String s, Map<String, String> p) { events.add("text " + s + " " + new TreeMap<>(p)); }
    /**
     * The result is stored before the line is queued, so once a test has read this event, result
     * holds the same response.
     */
    @Override public void onReceivedResponse(BarcodeConst.BarcodeCommandAction a, BarcodeResult r) { result = r; events.add(a + " " + r.getResult()); }
    @Override public void onBarcodeManagerError(BarcodeManagerError e) { events.add("barcodeError " + e); }
    @Override public void onBLEScanResult(BluetoothDevice d, String name, String a) { events.add("scan " + name); }
    @Override public void onBLEScanError(String m) { events.add("scanError " + m); }
}
