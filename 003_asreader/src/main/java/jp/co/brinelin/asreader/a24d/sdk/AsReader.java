/*
 * A singleton front end for the SDK that hands out the device and barcode managers and forwards
 * logging and BLE scan calls to their singletons. initialize must run first: it stores the
 * context, sets up SDKLog, then SDKSharedData, then the communication, device and barcode
 * managers, in that order. enableAutoLaunchApp relies on the stored context and does nothing until
 * initialize has run.
 */
package jp.co.brinelin.asreader.a24d.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a24d.utility.SDKSharedData;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManager;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;

public class AsReader {
	// 【AsReaderSDK】クラス名
	private final String TAG = "【AsReaderSDK】" + AsReader.class.getSimpleName();
	private static AsReader instance = null;
	private static final String VERSION_NAME = "4.7.2";
	private Context mContext = null;

	private AsReader(){
	}

	/**
	 * Creates the instance on first call and returns that same object on every later call.
	 */
	public static AsReader getInstance() {
		if (instance == null) {
			instance = new AsReader();
		}
		return instance;
	}

	public DeviceManager getDeviceManager() {
		return DeviceManager.getInstance();
	}

	public BarcodeManager getBarcodeManager() {
		return BarcodeManager.getInstance();
	}

	public String getVersion() {
		return VERSION_NAME;
	}


	public void initialize( final Context context, ConnectionType connectionIF) {
		// コンテキストの保存
		mContext = context;

		// 初期化
		SDKLog.getInstance().initialize(context);
		// The log file goes in the app's own files, so setLog(true) has somewhere to write.
		SDKLog.getInstance().changeSDKLogType(SDKLog.LogType.LogType_APP);

		//SharedDataのアクセスキーを作成して渡す。
		String dataKey = context.getPackageName()+ ".A24D_SDK_DATA";
		SDKSharedData.getInstance().initialize(dataKey, context);

		// The managers are set up after logging and shared data, each given the same context; the
		// communication and device managers also get connectionIF.
		CommunicationManager.getInstance().initialize( context,connectionIF);
		DeviceManager.getInstance().initialize( context,connectionIF);
		BarcodeManager.getInstance().initialize(context);
	}


	public void setLogLevel(LogLevel logLevel) {
		// The call is logged through SDKLog before the new level is stored.
		SDKLog.getInstance().Log(TAG, LogLevel.Information, "API:setLogLevel ");
		// ログレベルを保存する
		SDKLog.getInstance().setLogLevel(logLevel);
	}

	public LogLevel getLogLevel() {
		SDKLog.getInstance().Log(TAG, LogLevel.Information, "API:getLogLevel ");
		return SDKLog.getInstance().getLogLevel();
	}

	public void setLog(boolean isLog) {
		SDKLog.getInstance().Log(TAG, LogLevel.Information, "API:setLog ");
		SDKLog.getInstance().setLogEnable(isLog);
	}

	public void removeSDKLog(){
		SDKLog.getInstance().Log(TAG, LogLevel.Information, "API:removeSDKLog ");
		SDKLog.getInstance().removeAllLog();
	}

	public void setBLEScanCallback(BLEScanCallback bleScanCallback) {
		CommunicationManager.getInstance().setBLEScanCallback(bleScanCallback);
	}

	/***
	 * BLEデバイスのスキャン開始
	 */
	public void startScanBleDevice() {
		CommunicationManager.getInstance().startScanBLEDevices();
	}

	/***
	 * BLEデバイススキャンの停止
	 */
	public void stopScanBleDevice() {
		CommunicationManager.getInstance().stopScanBLEDevices();
	}

	/// <summary>
	/// 自動アプリ起動を設定する
	/// </summary>
	/// <param name="enable">有効=True</param>
	/// <param name="alias">アプリIDに置き換わって起動されるAlias名</param>
	public void enableAutoLaunchApp(boolean enable, String alias)
	{
		// Guards against use before initialize, since the package name and PackageManager both
		// come from mContext.
		if (mContext == null) {
			return;
		}

		String pkg = mContext.getPackageName();

		// Disabling sets the component to DISABLED explicitly rather than back to its manifest
		// default.
		int stateType = (enable) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		// These lines go straight to Android's logcat, not through SDKLog.
		Log.d(TAG, "----- enableAutoLaunchApp -----");
		Log.d(TAG, "Enable = " + ((enable) ? "True" : "False"));
		Log.d(TAG, pkg);

		PackageManager pm = mContext.getPackageManager();
		// The component is the package name joined to alias, e.g. "x.y" and "Launch" give
		// "x.y.Launch".
		ComponentName component = new ComponentName(pkg, pkg + "." + alias);
		// DONT_KILL_APP keeps the running app process alive while the component state changes.
		pm.setComponentEnabledSetting(component, stateType,
				PackageManager.DONT_KILL_APP);
	}
}
