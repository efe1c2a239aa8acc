/*
 * Example: the a60d SDK used as an app uses it over USB. It initializes the SDK, sets the
 * callbacks, powers the reader on once it is connected, reads the module version, then runs one
 * ASK command (online setting collect) and prints what each callback delivers.
 */
package a60d;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.brinelin.asreader.a60d.sdk.ASKManager;
import jp.co.brinelin.asreader.a60d.sdk.AsReaderSDK;
import jp.co.brinelin.asreader.a60d.sdk.event.ASKManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.event.DeviceManagerCallback;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMAModel;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMARecord;
import jp.co.brinelin.asreader.a60d.sdk.type.ask.TriggerStatus;

public class UsbReaderExample implements DeviceManagerCallback, ASKManagerCallBack {
    private final CountDownLatch finished = new CountDownLatch(1);

    /** Initializes the SDK over USB and sets the callbacks; the rest follows the callbacks. */
    public void start(Context context) {
        AsReaderSDK sdk = AsReaderSDK.getInstance();
        sdk.initialize(context);
        System.out.println("SDK version " + sdk.getVersion());
        sdk.getDeviceManager().setDeviceManagerCallback(this);
        ASKManager ask = sdk.getASKManager();
        ask.setAskManagerCallBack(this);
        ask.setTerminalSettingCode("1234567890");
        ask.setTerminalPassword("0123456789");
    }

    /** Waits for the ASK command's result. */
    public boolean awaitResult(long seconds) throws InterruptedException {
        return finished.await(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void onConnect(boolean result) {
        System.out.println("onConnect " + result);
        if (result) {
            AsReaderSDK.getInstance().getDeviceManager().setPower(true);
        }
    }

    @Override
    public void onCompletedPreparation(boolean result) {
        System.out.println("onCompletedPreparation " + result);
        AsReaderSDK.getInstance().getDeviceManager().getModuleVersion();
    }

    @Override
    public void onReceiveModuleVersion(String version) {
        System.out.println("onReceiveModuleVersion " + version);
        AsReaderSDK.getInstance().getASKManager().collectOnlineSettingData(false);
    }

    @Override
    public void onReceivedJVMAResult(List<JVMARecord> records, JVMAModel model) {
        System.out.println("onReceivedJVMAResult packet type " + model.getPacketType() + ", ACK status "
                + model.getAckStatus());
        if (records != null) {
            for (JVMARecord record : records) {
                System.out.println("  record " + record.getIdentifyingCode() + " items " + record.getItems());
            }
        }
        finished.countDown();
    }

    @Override
    public void onReceiveASKCommandMessage(String message) {
        System.out.println("onReceiveASKCommandMessage " + message.trim());
    }

    @Override
    public void onASKManagerError(String message) {
        System.out.println("onASKManagerError " + message);
    }

    @Override
    public void onReceivedBattery(int value) {
        System.out.println("onReceivedBattery " + value);
    }

    @Override
    public void onReceivedTriggerState(TriggerStatus status) {
        System.out.println("onReceivedTriggerState " + status);
    }

    @Override
    public void onReceivedSettingParameter(Map<String, String> value) {
        System.out.println("onReceivedSettingParameter " + value);
    }

    @Override
    public void onDeviceManagerError(String msg) {
        System.out.println("onDeviceManagerError " + msg);
    }
}
