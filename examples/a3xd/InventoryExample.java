/*
 * Example of an app using the a3xd SDK with a CP210x USB RFID reader: it initializes the SDK, and
 * once the reader is connected it powers the RFID module on, runs one inventory, reads the TID of
 * the first tag found and prints what arrives. The SDK's listeners are called on its USB reading
 * thread; a real app would post to its UI thread there.
 */
package a3xd;

import android.content.Context;

import java.io.PrintStream;
import java.util.Arrays;

import jp.co.brinelin.asreader.a3xd.sdk.AsReaderSDK;
import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManagerCallback;

public class InventoryExample implements DeviceManagerCallback, RFIDManagerCallback {
    private final PrintStream out;
    /** EPC of the first tag found, as hex text. */
    private String firstEpc;

    public InventoryExample(PrintStream out) {
        this.out = out;
    }

    /** Call from Application.onCreate or the first Activity's onCreate. */
    public void start(Context context) {
        AsReaderSDK.getInstance().initialize(context);
        DeviceManager.getInstance().setCallback(this);
        AsReaderSDK.getInstance().getRFIDManager().setCallback(this);
    }

    @Override
    public void onConnect(boolean connected) {
        out.println("reader connected: " + connected);
        if (connected) {
            DeviceManager.getInstance().setPower(true);
        }
    }

    @Override
    public void onCompletedPreparation(boolean powerOn) {
        out.println("RFID module on: " + powerOn);
        if (powerOn) {
            // No tag limit, at most 5 s, no repeat.
            RFIDManager.getInstance().startInventory(0, 5, 0);
        }
    }

    @Override
    public void onTagReceived(int[] pcEpc) {
        // The first two bytes are the tag's PC word, the rest its EPC.
        String epc = Convert.toStringHEX(Arrays.copyOfRange(pcEpc, 2, pcEpc.length));
        out.println("tag: " + epc);
        if (firstEpc == null) {
            firstEpc = epc;
        }
    }

    @Override
    public void onAutoInventoryFinished() {
        out.println("inventory finished");
        if (firstEpc != null) {
            // Four words of the TID bank from word 0, no access password.
            RFIDManager.getInstance().readTagMemory(0L, firstEpc, RFIDConst.MemoryBank.TID,
                    RFIDConst.ReadMemoryType.NORMAL, 0, 4, 0);
        }
    }

    @Override
    public void onTagMemoryReceived(int[] data) {
        out.println("TID of " + firstEpc + ": " + Convert.toStringHEX(data));
    }

    @Override
    public void onBatteryStateReceived(int level, int state) {
        out.println("battery: " + level + "%");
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
