/*
 * Drives a USB CDC serial link to the reader. It finds an attached device matching either of two
 * vendor IDs, asks the user for USB permission, opens the device, claims its communication and
 * data interfaces, sets the line to 115200 bps 8N1 and picks bulk endpoints. One shared instance
 * holds the device, connection and endpoints, and callers go initialize, open, requestPermission,
 * connection, then sendData, with close or destroy ending the session. Once connected, a
 * background thread loops over blocking reads and hands every non-empty chunk to the registered
 * callback, while sendData writes on the caller's thread.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionState;
import jp.co.brinelin.asreader.a60d.sdk.device.event.ConnectionManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

public class USBManager implements ConnectionManager {
	private static final String TAG = USBManager.class.getSimpleName();
	/**
	 * Used for both the permission PendingIntent and the receiver's filter; the two must match for
	 * the grant result to reach mPermissionResultReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION";

	// Supported vendor IDs
	private static final int VENDOR_ID1 = 0x1fc9;
	private static final int VENDOR_ID2 = 0x339C;

	// Constant value
	private static final int TX_TIMEOUT = 50; // Timeout to send data
	private static final int RX_TIMEOUT = 0; // Timeout for receiving data
	/**
	 * Sizes both the per-read ByteBuffer and readbuf, so one read returns at most this many bytes.
	 */
	private static final int RX_BUF_MAX = 10000; // Maximum number of bytes received

	// private
	private ConnectionManagerCallBack connectionManagerCallBack;

	/**
	 * Set only by connection() when both endpoints are found, and cleared by close(); the receive
	 * thread keeps looping while it is true, and sendData writes nothing while it is false.
	 */
	private boolean isConnect = false;
	private UsbManager mUSBManager;
	private Context mContext;
	/**
	 * Null until open() or getConnectDevice finds a device; isOpen() reports only whether this is
	 * non-null, not whether the link is up.
	 */
	public UsbDevice usbDevice;

	private UsbDeviceConnection connection;
	/**
	 * Staging copy of the last read; read() copies from here into a fresh array sized to the data,
	 * so callers never see unused tail bytes.
	 */
	private byte readbuf[] = new byte[RX_BUF_MAX];

	private UsbEndpoint epIN = null; // Read receive endpoint
	private UsbEndpoint epOUT = null; // Data send endpoint

	/**
	 * Created once per connection by startReceiveThread and dropped by close(), so a later
	 * connection() starts a new thread.
	 */
	private Thread rxThread = null;
	/**
	 * Set by the permission receiver when a grant arrives and reset by close().
	 */
	private boolean isPermissionAllowed = false;

	// Instance variable
	@SuppressLint("StaticFieldLeak")
	private static USBManager instance;

	// Constructor
	private USBManager() {
	}

	/**
	 * Lazily creates the shared instance; after destroy() clears it, the next call builds a new
	 * one with empty state, so initialize must be called again.
	 */
	public static USBManager getInstance() {
		if (instance == null) {
			instance = new USBManager();
		}
		return instance;
	}

	// Method
	@Override
	public void destroy() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBManager destroy");
		// close() runs before the reference is dropped so the old instance's receive thread and
		// connection are released.
		close();
		instance = null;
	}

	@Override
	public void initialize(Context context) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBManager initialize");
		mContext = context;
		// The context is kept for the permission broadcast and for reopening, since close() drops
		// mUSBManager and open() fetches it again from here.
		mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public boolean isOpen() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBManager isOpen");
		if (usbDevice == null)
			return false;
		else
			return true;
	}

	@Override
	public boolean isConnected() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBManager isConnected");
		return isConnect;
	}

	@Override
	public boolean open() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBManager open");
		// Needs initialize() to have stored a context; after close() this path re-fetches the
		// system service.
		if (mUSBManager == null)
			mUSBManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// An already found device is reused; a search runs only when none is held.
		if (usbDevice == null)
			usbDevice = getConnectDevice();
		if (mUSBManager == null || usbDevice == null) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "Object is null. (USBManager = "
					+ mUSBManager + " USBDevice = " + usbDevice + ")");
			return false;
		}
		return true;
	}

	@Override
	public boolean connection() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBManager connection");
		// Cleared first so a failed attempt leaves the instance reporting disconnected.
		isConnect = false;
		connection = getUsbConnection(usbDevice);
		if (connection == null) {
			return false;
		}

		// Control is the CDC communication interface that takes the line settings; data is the CDC
		// data interface that carries the bulk endpoints.
		UsbInterface control = getUsbInterface(UsbConstants.USB_CLASS_COMM);
		UsbInterface data = getUsbInterface(UsbConstants.USB_CLASS_CDC_DATA);
		requestConnection(connection, control);
		requestConnection(connection, data);

		// Line settings go to the control interface only after both interfaces are claimed.
		prepareConnect(connection, control);

		epIN = getUsbEndpoint(data, UsbConstants.USB_DIR_IN);
		epOUT = getUsbEndpoint(data, UsbConstants.USB_DIR_OUT);
		// On failure the device and service are cleared, so the caller must run open() again
		// before another connection().
		if (epIN == null || epOUT == null) {
			isConnect = false;
			mUSBManager = null;
			usbDevice = null;
			connection = null;
			return false;
		} else {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USB Open");
			// isConnect must be true before the thread starts, otherwise its loop would exit at
			// once.
			isConnect = true;
			startReceiveThread();
			return true;
		}
	}

	@Override
	public void close() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "USBManager close");
		// Clearing the flag first lets the receive loop stop at its next check.
		isConnect = false;
		isPermissionAllowed = false;

		// Close the thread
		if (rxThread != null) {
			try {
				// Waits up to 500 ms for the receive thread to finish; the connection is closed
				// afterwards whether or not it has.
				rxThread.join(500);
			} catch (InterruptedException ex) {
				SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
						"rxThread has not finished.");
				rxThread.interrupt();
			}
			rxThread = null;
		}

		if (connection != null) {
			connection.close();
			connection = null;
		}

		// Both are cleared, so the next session must begin with open(), which reloads them.
		usbDevice = null;
		mUSBManager = null;
	}

	@Override
	public void setConnectionManagerCallBack(
			ConnectionManagerCallBack connectionManagerCallBack) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"USBManager setUsbManagerCallBack");
		this.connectionManagerCallBack = connectionManagerCallBack;
	}

	@Override
	public PermissionState requestPermission() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"USBManager Start request permission.");
		// Checks run in order and the first missing piece decides the result; for example, with no
		// device found the result is USB_DEVICE_NULL even if the context is set.
		if (mUSBManager == null) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
					"USBManager instance is null");
			return PermissionState.USB_MANAGER_NULL;
		} else if (usbDevice == null) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "USBDevice instance is null");
			return PermissionState.USB_DEVICE_NULL;
		} else if (mContext == null) {
			return PermissionState.CONTEXT_NULL;
		} else if (checkVenderID(VENDOR_ID1) == null || checkVenderID(VENDOR_ID2) == null) {
			return PermissionState.DIFFERENT_DEVICE;
		}

		// Without permission the request is asynchronous: this returns REQUEST at once, and the
		// answer arrives later in mPermissionResultReceiver. With permission already held it
		// returns ALL_PERMISSION_CLEAR and registers nothing.
		if (!mUSBManager.hasPermission(usbDevice)) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
					"USB not have permission.");
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

			// From API 34 a runtime receiver has to declare whether it is exported; marking it not
			// exported limits it to broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				mContext.registerReceiver(mPermissionResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mPermissionResultReceiver, filter);
			}

			PendingIntent pendingIntent;
			// On API 31 and later the intent is pinned to this package, so only this app receives
			// the broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				Intent intent;
				intent = new Intent(ACTION_USB_PERMISSION);
				intent.setPackage(mContext.getPackageName());

				// FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent before
				// delivering it.
				pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0,
						intent, PendingIntent.FLAG_MUTABLE);
			} else {
				pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0,
						new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
			}
			mUSBManager.requestPermission(usbDevice, pendingIntent);

			return PermissionState.REQUEST;
		} else {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
					"Already have USB permission.");
			return PermissionState.ALL_PERMISSION_CLEAR;
		}
	}

	// Returns the first attached device of any supported vendor
	private UsbDevice checkVenderID(int venderID) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"USBManager checkVenderID " + venderID);

		// Returns null when the service is missing or no device is attached.
		if (mUSBManager == null || mUSBManager.getDeviceList().isEmpty())
			return null;

		// Returns the first device in the service's list whose vendor ID equals either supported
		// constant.
		for (UsbDevice ud : mUSBManager.getDeviceList().values()) {
			if (ud != null) {
				if (ud.getVendorId() == VENDOR_ID1 || ud.getVendorId() == VENDOR_ID2)
					return ud;
			}
		}
		return null;
	}

	private UsbDevice getConnectDevice() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
				"USBManager getConnectDevice");// Device acquisition

		// With the service missing or no device attached, the cached device is cleared and null is
		// returned.
		if (mUSBManager == null || mUSBManager.getDeviceList().isEmpty()) {
			usbDevice = null;
			return usbDevice;
		}

		// When several supported devices are attached, the first one in the device list's
		// iteration order is taken.
		if (usbDevice == null) {
			for (UsbDevice ud : mUSBManager.getDeviceList().values()) {
				if (ud != null) {
					if (ud.getVendorId() == VENDOR_ID1 || ud.getVendorId() == VENDOR_ID2) {
						usbDevice = ud;
						break;
					}
				}
			}

			// The details are only logged; a failure while reading them, such as being refused the
			// serial number, is logged and does not stop the capture.
			if (usbDevice != null) {
				try {
					SDKLog.getInstance().Log(TAG,
							SDKLog.LogLevel.Information,
							" DeviceName : " + usbDevice.getDeviceName() +
									" getProductName : " + usbDevice.getProductName() +
									" getDeviceId : " + usbDevice.getDeviceId() +
									" getVendorId : " + usbDevice.getVendorId() +
									" getSerialNumber : " + usbDevice.getSerialNumber() +
									" getProductId : " + usbDevice.getProductId() +
									" getDeviceProtocol : " + usbDevice.getDeviceProtocol() +
									" getVersion : " + usbDevice.getVersion() +
									"") // Build.VERSION_CODES.M
					;
				} catch (Exception e) {
					Log.e(TAG, " Exception = " + e.getMessage());
				}
				SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
						"Device capture succeed !!");
			}
		}
		return usbDevice;
	}

	private UsbInterface getUsbInterface(int classType) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
				"USBManager getUsbInterface"); // Interface acquisition

		UsbInterface ui = null;
		// Requires usbDevice to be set; returns the first interface whose class matches, or null
		// when none does.
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			if (usbDevice.getInterface(i).getInterfaceClass() == classType) {
				ui = usbDevice.getInterface(i);
				SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
						"InterfaceClass() =" + usbDevice.getInterface(i).getInterfaceClass());
				break;
			}
		}

		return ui;
	}

	private UsbDeviceConnection getUsbConnection(UsbDevice device) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"USBManager getUsbConnection"); // Connection

		// Returns the opened connection or null, and connection() stops on null.
		UsbDeviceConnection connection = mUSBManager.openDevice(device);
		if (connection == null)
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "USB Connect fail.");

		return connection;
	}

	private final BroadcastReceiver mPermissionResultReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Other actions are ignored; a denial or a missing extra leaves isPermissionAllowed
			// unchanged.
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					isPermissionAllowed = true;
				}
			}
		}
	};

	private void requestConnection(UsbDeviceConnection connection, UsbInterface usbIf) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
				"USBManager requestConnection");
		// Passing true claims the interface even if a kernel driver holds it, detaching that
		// driver; a failure is only logged and setup continues.
		if (!connection.claimInterface(usbIf, true)) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
					"USB Connection claimInterface error.");
		}
	}

	private void startReceiveThread() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"USBManager startReceiveThread."); // Start receiving thread

		// The null check stops a second thread from starting while one is still referenced.
		if (rxThread == null) {
			rxThread = new Thread(receiveDataProcess);
			rxThread.start();
		}
	}

	// Transmission settings
	private void prepareConnect(UsbDeviceConnection connection, UsbInterface usbIf) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
				"USBManagerm preparationConnect");
		// Set the bit rate / parity of the CDC
		// Get the current settings first 7 bytes
		// bitrate(DWORD), stop bits(BYTE), parity(BYTE), data bits(BYTE)
		byte[] bytes = new byte[7];
		// requestType 0xA1 (1<<7 | 1<<5 | 1) is a device-to-host class request to an interface,
		// and request 0x21 is the CDC GET_LINE_CODING; the 7-byte reply is read only for logging.
		connection.controlTransfer(
				0x00000001 << 7 | 0x00000001 << 5 | 0x00000001, // requestType
				0x00000001 << 5 | 0x00000001, // RS32_REQ_GET_LINE_CODING
				0, usbIf.getId(), // index (interface number)
				bytes, bytes.length, // Response 7 bytes
				5000);

		// Currently set values appear here
		int bitRate = bytes[0] & 0xFF;
		// The bit rate is a little-endian DWORD: bytes 00 C2 01 00 give 0x0001C200, which is
		// 115200.
		bitRate |= (bytes[1] & 0xFF) << 8;
		bitRate |= (bytes[2] & 0xFF) << 16;
		bitRate |= (bytes[3] & 0xFF) << 24;
		int format = bytes[4];
		int parity = bytes[5];
		int bits = bytes[6];
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"  profile: " + bitRate + " bps," + format + "," + parity + "," + bits);

		// register control
		// Turn DTR and RTS on
		connection.controlTransfer(
				0x00000001 << 5 | 1, // requestType
				0x00000001 << 5 | 0x00000002, // RS32_REQ_SET_CONTROL_LINE_STATE
				3, // value
				usbIf.getId(), // index (interface number)
				null, 0, 5000);

		// Set 115200bps, None, 8bit
		byte[] lineCoding = {
				0x00,
				(byte) 0xC2,
				0x01,
				0x00,
				0x00,// stop bits
				0x00,// parity
				0x08,// dataBits
		};
		// requestType 0x21 (1<<5 | 1) is a host-to-device class request to an interface, and
		// request 0x20 is SET_LINE_CODING. It sends lineCoding in the same 7-byte layout as the reply
		// above, so its first four bytes 00 C2 01 00 read as 115200. It follows the DTR/RTS
		// request 0x22 with value 3, where bit 0 is DTR and bit 1 is RTS.
		connection.controlTransfer(
				0x00000001 << 5 | 1, // requestType
				0x00000001 << 5, // RS32_REQ_SET_LINE_CODING
				0, // value
				usbIf.getId(), // index (interface number)
				lineCoding, lineCoding.length, 5000);
	}

	private UsbEndpoint getUsbEndpoint(UsbInterface ui, int direction) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
				"USBManager getUsbEndpoint " + direction);
		// A missing data interface yields no endpoint, which connection() treats as failure.
		if (ui == null) {
			return null;
		}

		UsbEndpoint ep = null;
		// Stops at the first bulk endpoint in the wanted direction; USB_DIR_IN picks the read side
		// and USB_DIR_OUT the write side.
		for (int i = 0; i < ui.getEndpointCount(); i++) {
			ep = ui.getEndpoint(i);
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
					"USB Endpoint getType : " +ep.getType());
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
					"USB Endpoint getDirection : " +ep.getDirection());
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
					ep.getDirection() == direction)
				break;
		}

		if (ep == null)
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "UsbDevice Endpoint NULL");
		else
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
					"UsbDevice endpoint : " + ep.toString());

		return ep;
	}

	@Override
	public void sendData(byte[] data) {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "USBManager sendData");
        // The hex string is built even when not connected but is logged only after a send; for
        // example, {0x02, 0xFF} becomes "02 FF ".
        StringBuilder sb = new StringBuilder();
        int len = data.length;

        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
		// While disconnected the data is dropped without notice; when connected the write runs on
		// the caller's thread with the 50 ms TX_TIMEOUT.
		if (isConnect) {
			connection.bulkTransfer(epOUT, data, len, TX_TIMEOUT); // Send data
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
					"bulkTransfer send :\u3000" + sb.toString());
		}
	}

	private Runnable receiveDataProcess = new Runnable() {
		@Override
		public void run() {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "receiveDataProcess start.");
			byte[] rData = null;
			// Each pass blocks in read() until data or a failure arrives; once isConnect turns
			// false the loop ends after the current read returns.
			while (isConnect) {
				try {
					// Receive data (blocks until it is received)
					rData = read();
					if (rData != null) {
						SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
								"UsbManager onReceivedData callback ");
						// The callback runs on this receive thread. If none was set, the exception
						// is caught below and the chunk is lost, so set the callback before
						// connection().
						connectionManagerCallBack.onReceivedData(rData);
					}
				} catch (Exception e) {
					SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Fatal,
							"bulkTransfer receive Exception :\u3000" + e.toString());
				}
			}
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
					"receiveDataProcess finished. ");
		}
	};

	/**
	 * Synchronized so only one read waits on the connection's request queue at a time.
	 */
	private synchronized byte[] read() {
		SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "USBManager read");

		boolean received = true;
		// A new buffer and request are made for each call, so no state carries over between reads.
		final ByteBuffer buff = ByteBuffer.allocate(RX_BUF_MAX);
		final UsbRequest request = new UsbRequest();

		// Receiving processing
		request.initialize(connection, epIN);
		request.queue(buff);

		try {
			// requestWait blocks until any queued request on the connection completes. Completions
			// of other requests are skipped and the wait repeats, while null marks an error and
			// ends the loop.
			while (true) {
				UsbRequest finish = connection.requestWait();
				if (finish == request) {/* ok */break;}
				 else if (finish == null) {
					 SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Fatal,
							 "request failed.");
					 received = false;
					 break;
				 } else {Thread.sleep(0);}
			}
		} catch (Exception ex) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Fatal, ex.toString());
			received = false;
		}

		if (!received) {
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
					"UsbRequest receive fail. ");
		}

		((Buffer) buff).flip();
		// After the flip, remaining() is the count received: 12 bytes arriving gives len 12 and a
		// 12-byte result, while 0 bytes returns null, which the receive loop skips.
		int len = buff.remaining();
		buff.get(readbuf, 0, buff.remaining());
		if (len > 0) {
			byte[] rxData;
			SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
					"Receiveed data length: " + len);
			// The copy into rxData and its hex dump are made while holding the lock on readbuf.
			synchronized (readbuf){
				rxData = new byte[len];
				System.arraycopy(readbuf, 0, rxData, 0,len); // Copy only the bytes actually received
				StringBuilder sb = new StringBuilder();
				for(int i=0;i < rxData.length; i++) {
					sb.append(String.format("%02X ",rxData[i]));
				}
				SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information,
						"Receive data read: [RX] " + sb.toString());
			}
			return rxData;
		}
		return null;
	}
}
