/*
 * Example of an app using the a24d SDK with a barcode reader over USB: it initializes the SDK for
 * USB, and once the reader's barcode engine is ready (the SDK has read its Code ID and data format
 * settings) it starts one decode and prints the barcode text that arrives, with the prefix and
 * Code ID the SDK split off it. The SDK's callbacks come on the main thread.
 */
package a24d;

import android.content.Context;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.a24d.utility.AsReaderError;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManagerCallback;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.devicemanager.DeviceConst;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.devicemanager.DeviceManagerCallback;

public class BarcodeExample implements DeviceManagerCallback, BarcodeManagerCallback {
    private final PrintStream out;

    public BarcodeExample(PrintStream out) {
        this.out = out;
    }

    /** Call from Application.onCreate or the first Activity's onCreate, before an activity starts. */
    public void start(Context context) {
        AsReader.getInstance().initialize(context, ConnectionType.USB);
        DeviceManager deviceManager = AsReader.getInstance().getDeviceManager();
        // USB opens only for the package named here.
        deviceManager.setPackageName(context.getPackageName());
        deviceManager.setCallback(this);
        AsReader.getInstance().getBarcodeManager().setCallback(this);
    }

    @Override
    public void onBarcodeManagerStandByReady() {
        out.println("barcode engine ready");
        AsReader.getInstance().getBarcodeManager().startDecode();
    }

    @Override
    public void onConnect(boolean isConnected) {
        out.println("reader connected: " + isConnected);
    }

    @Override
    public void onReceivedBarcodeDecodeData(String barcode, Map<String, String> parameters) {
        out.println("barcode: " + barcode + " " + new TreeMap<>(parameters));
    }

    @Override
    public void onBarcodeManagerError(BarcodeManagerError error) {
        out.println("barcode error: " + error);
    }

    @Override
    public void onDeviceManagerError(AsReaderError.ErrorCode error) {
        out.println("reader error: " + error);
    }

    @Override
    public void onReceivedBarcodeDecodeData(byte[] barcodeData) {
    }

    @Override
    public void onReceivedResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result) {
    }

    @Override
    public void onBatteryStateReceived(int battery) {
    }

    @Override
    public void onTriggerEventReceived(DeviceConst.DeviceTriggerEvent event) {
    }

    @Override
    public void onReaderInfoReceived(Map<String, String> info) {
    }

    @Override
    public void onSetReaderSettingSuccess() {
    }

    @Override
    public void onReaderSettingReceived(Map<String, Boolean> settings) {
    }

    @Override
    public void onHIDModeReceived(DeviceConst.HIDType type) {
    }

    @Override
    public void onSleepSettingReceived(Map<String, String> settings) {
    }

    @Override
    public void onSetChargeControlSuccess() {
    }
}
