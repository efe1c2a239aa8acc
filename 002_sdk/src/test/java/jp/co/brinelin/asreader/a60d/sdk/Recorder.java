/*
 * Collects every SDK callback the tests receive into one queue as text lines, so a test can assert
 * events in arrival order with plain string compares. While it waits, it pumps queued BLE and
 * looper work, so callbacks posted there are delivered while the test thread polls. Each test's
 * setup calls resetSdk so that no singleton state carries over between tests.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.brinelin.asreader.a60d.sdk.device.DeviceSettingModel;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEConnect;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEScan;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.event.ASKManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;
import jp.co.brinelin.asreader.a60d.sdk.event.DeviceManagerCallback;
import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMAModel;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMARecord;
import jp.co.brinelin.asreader.a60d.sdk.type.ask.TriggerStatus;
import jp.co.brinelin.asreader.a60d.sdk.util.DataScrambler;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.stubs.BleReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

/** Test helper: the app's callbacks, each event kept as one line of text in arrival order. */
public class Recorder implements DeviceManagerCallback, ASKManagerCallBack, BLEScanCallback {
    /**
     * An unbounded blocking queue lets callbacks on any thread add events while the test thread
     * polls.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The next event, or "none" after 5 s; runs the main looper meanwhile. */
    public String next() {
        String event = poll(5000);
        // A missing event then fails an assertEquals with the text none instead of with a null.
        return event == null ? "none" : event;
    }

    /** The next event within the given time, or null; runs the main looper meanwhile. */
    public String poll(long ms) {
        // Pumps in 10 ms steps until the deadline; the body runs at least once even when ms is 0.
        long end = System.currentTimeMillis() + ms;
        do {
            String event = events.poll();
            if (event != null) {
                return event;
            }
            BleReaderStub.pump(10);
        } while (System.currentTimeMillis() < end);
        // One last poll catches an event that the final pump added after the deadline had passed.
        return events.poll();
    }

    /** Clears the SDK's singletons, so each test starts with a fresh SDK. */
    static void resetSdk() {
        // Only the listed classes are reset; a singleton missing from this list keeps its state
        // into the next test.
        Singletons.reset(AsReaderSDK.class, DeviceManager.class, ASKManager.class, CommunicationManager.class,
                USBManager.class, BLEManager.class, BLEScan.class, BLEConnect.class, DeviceSettingModel.class,
                DataScrambler.class, SDKLog.class);
    }

    /**
     * Each record becomes its code, its item list and a semicolon, such as 0BA0[2024, 0102, 1530,
     * 0003];. Null gives "null" and an empty list gives an empty string.
     */
    static String records(List<JVMARecord> records) {
        if (records == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (JVMARecord r : records) {
            sb.append(r.getIdentifyingCode()).append(r.getItems()).append(';');
        }
        return sb.toString();
    }

    @Override public void onConnect(boolean result) { events.add("connect " + result); }
    @Override public void onReceiveModuleVersion(String version) { events.add("version " + version); }
    @Override public void onReceivedBattery(int value) { events.add("battery " + value); }
    @Override public void onReceivedTriggerState(TriggerStatus status) { events.add("trigger " + status); }
    @Override public void onCompletedPreparation(boolean result) { events.add("power " + result); }
    @Override public void onReceivedSettingParameter(Map<String, String> value) { events.add("setting " + value); }
    @Override public void onDeviceManagerError(String msg) { events.add("error " + msg); }
    /** Not kept: one comes with every packet. */
    @Override public void onReceiveASKCommandMessage(String message) { }
    @Override public void onASKManagerError(String message) { events.add("askError " + message); }
    @Override public void onReceivedJVMAResult(List<JVMARecord> record, JVMAModel model) {
        // Formats as result, the records, then packet type/ACK status; a NAK 15 01, for example,
        // reads "result null 21/1".
        events.add("result " + records(record) + " " + model.getPacketType() + "/" + model.getAckStatus());
    }
    @Override public void onBLEScanResult(BluetoothDevice device, String name, String address) {
        events.add("scan " + name + " " + address);
    }
    @Override public void onBLEScanError(String message) { events.add("scanError " + message); }
}
