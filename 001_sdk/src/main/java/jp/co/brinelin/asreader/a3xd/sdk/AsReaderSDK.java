/*
 * Entry point of the SDK. initialize prepares every part in order: the stored settings, the USB
 * link and its receiver, RFIDManager as the receiver of RFID frames, and last DeviceManager, from
 * which point attach, permission and activity-start events may open the link. Call it once, from
 * Application.onCreate or the first Activity's onCreate, before the first activity starts.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import android.content.Context;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;

/**
 * The SDK of the USB RFID readers.
 */
public class AsReaderSDK {
    private final String TAG = AsReaderSDK.class.getSimpleName();

    private static AsReaderSDK instance;

    private AsReaderSDK() {
    }

    public static AsReaderSDK getInstance() {
        if (instance == null) {
            instance = new AsReaderSDK();
        }
        return instance;
    }

    /**
     * Initializes the SDK.
     * @param context a context of the app; its application context is kept
     */
    public void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "SDK Version:" + AsDeviceConst.strLibVersion);
        SharedPreferencesHelper.getInstance().initialize(appContext);
        CommunicationManager.getInstance().initialize(appContext);
        RFIDManager.getInstance().initialize();
        DeviceManager.getInstance().initialize(appContext);
    }

    /**
     * @return the manager of the RFID commands
     */
    public RFIDManager getRFIDManager() {
        return RFIDManager.getInstance();
    }
}
