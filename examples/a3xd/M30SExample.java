/*
 * Example of an app using the a3xd SDK with the M30S USB RFID reader: it initializes the SDK, and
 * once the reader is connected it asks for the reader's versions and region, powers the RFID
 * module on, runs one inventory with RSSI, then reads a temperature and prints what arrives. The
 * SDK's listeners are called on its USB reading thread; a real app would post to its UI thread.
 */
package a3xd;

import android.content.Context;

import java.io.PrintStream;
import java.util.Arrays;

import jp.co.brinelin.asreader.a3xd.sdk.AsReaderSDK;
import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManagerCallback;

public class M30SExample implements DeviceManagerCallback, RFIDManagerCallback {
    private final PrintStream out;

    public M30SExample(PrintStream out) {
        this.out = out;
    }

    /** Call from Application.onCreate or the first Activity's onCreate. */
    public void start(Context context) {
        AsReaderSDK.getInstance().initialize(context);
        DeviceManager.getInstance().setCallback(this);
        AsReaderSDK.getInstance().getRFIDManager().setCallback(this);
    }

    /** The tag's EPC: the bytes after its two-byte PC word. */
    private static String epc(int[] pcEpc) {
        return Convert.toStringHEX(Arrays.copyOfRange(pcEpc, 2, pcEpc.length));
    }

    @Override
    public void onConnect(boolean connected) {
        out.println("reader connected: " + connected + ", M30S: " + DeviceManager.getInstance().isM30SDevice());
        if (connected) {
            DeviceManager.getInstance().getReaderInfo(AsDeviceConst.INFO_TYPE_READER_ABOUT);
        }
    }

    @Override
    public void onReaderAboutInfo(String device, String hardware, String firmware, byte region) {
        out.println("hardware " + hardware + ", firmware " + firmware + ", region " + region);
        DeviceManager.getInstance().setPower(true);
    }

    @Override
    public void onCompletedPreparation(boolean powerOn) {
        out.println("RFID module on: " + powerOn);
        if (powerOn) {
            // No tag limit, at most 5 s, no repeat.
            RFIDManager.getInstance().startInventoryRSSI(0, 5, 0);
        }
    }

    @Override
    public void onTagWithRssiReceived(int[] pcEpc, int rssi) {
        out.println("tag: " + epc(pcEpc) + " at " + rssi + " dBm");
    }

    @Override
    public void onAutoInventoryFinished() {
        out.println("inventory finished");
        RFIDManager.getInstance().readTemperatureHumidity(1);
    }

    @Override
    public void onTemperatureHumidityDataReceived(int[] pcEpc, float temperature) {
        out.println("tag " + epc(pcEpc) + ": " + temperature + " C");
    }

    @Override
    public void onBatteryStateReceived(int level, int state) {
        out.println("battery: " + level);
    }

    @Override
    public void onDeviceManagerError(String errorMsg) {
        out.println("reader error: " + errorMsg);
    }

    @Override
    public void onRFIDManagerError(String message) {
        out.println("RFID error: " + message);
    }
}
