/*
 * Holds the single Android USB link to a device. It finds an attached device by vendor and product
 * id, asks for permission once, and opens it either as a CDC ACM serial device or as a CP210X
 * bridge configured through vendor control transfers. It then runs a background thread that reads
 * bulk-in data and hands each chunk to USBManagerCallback. initialize must run before open,
 * because device lookup and the permission intent use the stored Context. open only acts while no
 * device is held, and any failed step clears usbDevice so that a later open retries from scratch.
 * sendData writes bulk-out synchronously, and close stops the reader thread, disables the bridge
 * and releases the connection.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.function.Function;

import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * USBManager.
 */
public class USBManager {
    /**
     * Lazily created by getInstance, so all callers share one connection, one set of endpoints and
     * one reader thread.
     */
    private static USBManager instance;
    private final String TAG = USBManager.class.getSimpleName();
    /**
     * Timeout in milliseconds for bulk sends and CP210X control transfers. The ACM control
     * transfer uses 5000 ms instead.
     */
    private final int TX_TIMEOUT = 100;
    private Context context;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbInterface usbInterface;
    private Thread rxThread;
    /**
     * Set true only at the end of a fully successful openUsbDevice. It doubles as the run flag of
     * the reader loop, so clearing it in close ends that loop.
     */
    private boolean isOpen = false;
    /**
     * Stops openUsbDevice from firing a second permission dialog while one is still pending. It is
     * cleared once permission is held, in close, or through isPermissionRequested.
     */
    private boolean isRequestPermission = false;

    private USBManagerCallback callback;

    public void setCallback(USBManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Broadcast action put in the PendingIntent passed to UsbManager.requestPermission. A receiver
     * registered for this action gets the permission result.
     */
    public static final String ACTION_USB_PERMISSION = "com.asreader.sdevice.action.USB_PERMISSION";

    /**
     * Any device with this vendor id is accepted regardless of its product id. Devices with
     * VIDM30S must also match PRODUCTIDM30S. Ids are compared as four-digit lowercase hex strings,
     * so vendor id 0x10C4 formats as "10c4".
     */
    public static final String VID = "10c4";

    public static final String VIDM30S = "339c";
    public static final String PRODUCTIDM30S = "2722";

    /**
     * 1 after opening an M30S device and 0 after opening any other device. It is static, so it
     * keeps the last opened type even after close.
     */
    public static int currentUSBType;


    /**
     * Not synchronized, so the first call should happen on one thread before others use the
     * instance.
     */
    public static USBManager getInstance() {
        if (instance == null) {
            instance = new USBManager();
        }
        return instance;
    }

    private USBManager() {
    }

    /**
     * True if the device is connected.
     *
     * @return True if the device is connected.
     */
    public boolean isOpen() {
        // Losing the device reference forces the flag false, so a manager whose open failed
        // part-way never reports itself open.
        if (this.usbDevice == null) {
            isOpen = false;
        }
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "isOpen : " + isOpen);
        return isOpen;
    }

    /**
     * Initialize the manager.
     *
     * @param context specify the application context
     */
    public void initialize(Context context) {
        // Must be called before open. Both getDevice and requestPermission read this context, and
        // close nulls usbManager so getDevice must fetch it again from here.
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the device.
     */
    public void open() {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "USB Open");
        // A held usbDevice means the device is already open, so repeated open calls are no-ops
        // until close clears it.
        if (this.usbDevice == null) {
            openUsbDevice();
        }
    }

    /**
     * Indicates whether the device is M30S.
     *
     * @return True if the device is M30S, false otherwise.
     */
    public boolean isM30SDevice() {
        // Reflects the type chosen during the most recent openUsbDevice.
        if (currentUSBType == 1) {
            return true;
        }
        return false;
    }

    /**
     * Opens the device using USB connection.
     */
    private void openUsbDevice() {
        int ret;
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "openUsbDevice");
        // Picks the first matching device from the system list, or returns null when none is
        // attached.
        this.usbDevice = getDevice();
        if (this.usbDevice == null) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "UsbDevice open fail.");
            return;
        }
        // Without permission the method requests it at most once and drops the device. The app
        // must call open again after the user grants access.
        if (!this.usbManager.hasPermission(this.usbDevice)) {
            if (!isRequestPermission) {
                SDKLog.getInstance().Log(TAG, LogLevel.Information, "UsbDevice permission request.");
                isRequestPermission = true;
                requestPermission();
            }
            // Clearing the reference makes the next open() repeat discovery and the permission
            // check instead of returning early.
            this.usbDevice = null;
            return;
        }
        // Permission is now held, so a later permission loss can trigger a fresh request.
        isRequestPermission = false;

        if (this.usbDevice.getInterfaceCount() == 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "UsbDevice interface count is zero.");
            this.usbDevice = null;
            return;
        }
        // The connection is opened before the type check because both paths below send control
        // transfers over it.
        this.usbDeviceConnection = this.usbManager.openDevice(this.usbDevice);
        if (this.usbDeviceConnection == null) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "UsbDevice openDevice fail.");
            this.usbDevice = null;
            return;
        }

        //M30S communicates through a CDC ACM interface; other devices use CP210X.
        if (String.format("%04x", this.usbDevice.getVendorId()).equalsIgnoreCase(VIDM30S)
                && String.format("%04x", this.usbDevice.getProductId()).equalsIgnoreCase(PRODUCTIDM30S)) {
            // The M30S path raises the control lines and then claims the control and data
            // interfaces, picking its endpoints from the CDC data interface.
            currentUSBType = 1;
            try {
                // Each of these sends SET_CONTROL_LINE_STATE as a separate request with the whole
                // line state, so the second sends value 3: DTR and RTS both raised.
                this.setDTR(true);
                this.setRTS(true);
                this.openInterface();
            } catch (Exception ex) {
            }
        } else {
            // The CP210X path uses interface 0 for both control and bulk data.
            currentUSBType = 0;
            this.usbInterface = this.usbDevice.getInterface(0);
            SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getInterface : " + this.usbInterface);
            // The claim is forced, detaching any kernel driver, so the app gets exclusive use of
            // the interface.
            if (!this.usbDeviceConnection.claimInterface(this.usbInterface, true)) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "USBInterface not found.");
                this.close();
                return;
            }

            // The UART must be enabled before the baud rate is set. A negative result means the
            // control transfer failed or there is no connection.
            ret = cp210xUsbEnable();
            if (ret < 0) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Init Fail.");
                this.close();
                return;
            }

            // Only the 115200 baud rate is actually applied. The other arguments are ignored by
            // setUART.
            setUART(115200, 8, 0, 1, false, false);

            // getEndPoint returns the first bulk endpoint in the given direction.
            this.endpointIn = getEndPoint(UsbConstants.USB_DIR_IN);

            this.endpointOut = getEndPoint(UsbConstants.USB_DIR_OUT);

        }
        // This check covers both device paths. Without both bulk endpoints, neither reading nor
        // sending can work, so the device is dropped and its connection closed.
        if (this.endpointIn == null || this.endpointOut == null) {
            this.close();
            return;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "USB Open");

        // Must be set before the thread starts, because the read loop exits at once while the flag
        // is false.
        this.isOpen = true;

        // A thread left over from a previous session is not duplicated. close nulls this field,
        // and the thread nulls it itself when it exits.
        if (this.rxThread == null) {
            this.rxThread = new Thread(this.inputProcessor);
            this.rxThread.start();
        }
    }

    private boolean dtr;
    private boolean rts;

    /**
     * DTR is bit 0 of the SET_CONTROL_LINE_STATE value; RTS keeps its last setting in bit 1.
     */
    private void setDTR(boolean bOn) {
        dtr = bOn;
        int value = (dtr ? 1 : 0) | (rts ? 2 : 0);

        this.sendAcmControlMessage(SET_CONTROL_LINE_STATE, value, null);

    }

    /**
     * RTS is bit 1. The request replaces the whole line state, so DTR's last setting is sent with it.
     */
    private void setRTS(boolean bOn) {
        rts = bOn;
        int value = (dtr ? 1 : 0) | (rts ? 2 : 0);

        this.sendAcmControlMessage(SET_CONTROL_LINE_STATE, value, null);

    }

    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int USB_RECIP_INTERFACE = 0x01;
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;

    /**
     * Sends a class request addressed to interface 0. A non-null buf supplies its own length, and
     * it returns the transferred count, a negative value on failure, or -1 when no connection is
     * open.
     */
    private int sendAcmControlMessage(int request, int value, byte[] buf) {
        if (this.usbDeviceConnection == null) return -1;
        return this.usbDeviceConnection.controlTransfer(
                USB_RT_ACM,
                request,
                value,
                0,
                buf,
                buf != null ? buf.length : 0,
                5000);
    }

    /**
     * Claims interface 0 first, then the first interface whose class is CDC data. Either claim
     * failing returns early and leaves the endpoints unset for the null check in openUsbDevice.
     */
    private void openInterface() {
        this.usbInterface = this.usbDevice.getInterface(0);
        if (!this.usbDeviceConnection.claimInterface(this.usbInterface, true)) {
            return;
        }

        UsbInterface dataInterface = null;
        for (int i = 0; i < this.usbDevice.getInterfaceCount(); i++) {
            if (this.usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = this.usbDevice.getInterface(i);
                break;
            }
        }

        if (!this.usbDeviceConnection.claimInterface(dataInterface, true)) {
            return;
        }

        // There is no break in this loop, so if several bulk endpoints share a direction, the last
        // one listed is used.
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            if (dataInterface.getEndpoint(i).getType()
                    == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (dataInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    // from host to serial device
                    this.endpointOut = dataInterface.getEndpoint(i);
                }
                if (dataInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    // from serial device to host
                    this.endpointIn = dataInterface.getEndpoint(i);
                }
            }
        }
    }

    /**
     * Acquires the permission to access the device.
     */
    private void requestPermission() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "Start request permission. ");
        // setPackage limits delivery of the result broadcast to this app's own package.
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the device and the grant result as extras to the intent
        // before broadcasting it.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Lets outside code reset the one-request guard, for example after the permission broadcast is
     * handled, so a later open can ask again.
     */
    public void isPermissionRequested(boolean isRequested) {
        this.isRequestPermission = isRequested;
    }

    /**
     * Read the data from the buffer of the device.
     */
    private final Runnable inputProcessor = () -> {
        // Each completed transfer is copied out of this 5000-byte buffer, so a single callback
        // never carries more than 5000 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(5000);
        UsbRequest request = new UsbRequest();
        // Bound to the connection and IN endpoint that exist when the thread starts. It does not
        // follow later reconnects.
        request.initialize(USBManager.this.usbDeviceConnection, USBManager.this.endpointIn);

        while (USBManager.this.isOpen) {
            request.queue(buffer);
            // Blocks until the queued request completes. A null result means an error and ends the
            // loop even while isOpen is still true.
            UsbRequest response = USBManager.this.usbDeviceConnection.requestWait();
            if (response == null) {
                break;
            }
            // The buffer position has advanced by the number of bytes received. Empty completions
            // skip the callback, but the buffer is still cleared and requeued.
            int pos = buffer.position();
            if (pos > 0) {
                byte[] array = new byte[buffer.position()];
                buffer.flip();
                buffer.get(array);
                StringBuilder sb = new StringBuilder();
                // Builds a log line of two-digit hex bytes separated by spaces, so the bytes 0x0A
                // and 0xFF log as "0A FF ".
                for (int i = 0; i < pos; i++) {
                    sb.append(String.format("%02X ", array[i]));
                }
                SDKLog.getInstance().Log(TAG, LogLevel.Information, "Receive data read: [RX] " + sb.toString());
                // Runs on the reader thread, not the caller's thread. callback is used without a
                // null check, so setCallback must run before data can arrive.
                callback.onReceivedData(array);
            }
            buffer.clear();
        }
        request.close();
        // Clearing the field lets a later openUsbDevice start a new thread.
        rxThread = null;
        // Inside the lambda, this is the USBManager itself, so any code waiting on the manager's
        // monitor is woken when the thread ends.
        synchronized (this) {
            this.notifyAll();
        }
        Log.d(TAG, "RX Thread Finish");
    };

    /**
     * Sends data to the device.
     *
     * @param b data to be sent.
     * @return True if the device is open; false otherwise.
     */
    public boolean sendData(byte[] b) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "sendData");
        // Returns false only when the manager is not open. A bulk transfer that fails or times out
        // is logged, and the method still returns true.
        if (!this.isOpen) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "sendData: isOpen is false.");
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02X ", b[i]));
        }

        // Sends the whole array in one synchronous call that waits up to TX_TIMEOUT ms. A result
        // above zero counts as sent.
        if (usbDeviceConnection.bulkTransfer(endpointOut, b, b.length, TX_TIMEOUT) > 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Information, "bulkTransfer send :\u3000" + sb.toString());
        } else {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "bulkTransfer failed :  " + sb.toString());
        }
        return true;
    }

    /**
     * Close the device.
     */
    public void close() {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "USB Close");
        // Clearing the flag stops the read loop only after its pending requestWait returns. join
        // then waits at most 50 ms, and rxThread is nulled either way.
        this.isOpen = false;
        isRequestPermission = false;

        if (this.rxThread != null) {
            try {
                this.rxThread.join(50);
            } catch (InterruptedException ex) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "rxThread has not finished.");
                this.rxThread.interrupt();
            }
            this.rxThread = null;
        }

        // Runs for both device types. It is a no-op only when no connection exists.
        this.cp210xUSBDisable();

        if (this.usbDeviceConnection != null) {
            this.usbDeviceConnection.releaseInterface(this.usbInterface);
            this.usbDeviceConnection.close();
            this.usbDeviceConnection = null;
        }

        this.usbDevice = null;
        // Dropping usbManager is recoverable because getDevice re-fetches it from the stored
        // context on the next open.
        this.usbManager = null;
        this.usbInterface = null;
        // A later open that cannot claim its interfaces then finds no endpoints of this session.
        this.endpointIn = null;
        this.endpointOut = null;
    }

    /**
     * get the device for USB.
     *
     * @return the device for USB.
     */
    private UsbDevice getDevice() {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getDevice");

        // With a device already held, the lookup is skipped and that device is returned unchanged.
        if (this.usbDevice == null) {

            if (this.usbManager == null) {
                this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            }

            if (this.usbManager.getDeviceList().isEmpty()) {
                return null;
            }

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice mDevice : deviceList.values()) {
                // Accepts either any product from VID, or the exact M30S vendor and product pair.
                // HashMap iteration order decides which match wins when several are attached.
                if (String.format("%04x", mDevice.getVendorId()).equalsIgnoreCase(VID)
                        || (String.format("%04x", mDevice.getVendorId()).equalsIgnoreCase(VIDM30S)
                        && String.format("%04x", mDevice.getProductId()).equalsIgnoreCase(PRODUCTIDM30S))) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission mDevice count" + mDevice.getInterfaceCount());
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission check vid: " + String.format("%04x", mDevice.getVendorId()));
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission check pid: " + String.format("%04x", mDevice.getProductId()));
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission DeviceID: " + mDevice.getDeviceId());
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission DeviceName: " + mDevice.getDeviceName());
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission DeviceClass: " + mDevice.getDeviceClass());
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission DeviceSubClass: " + mDevice.getDeviceSubclass());
                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Permission Permission: " + usbManager.hasPermission(mDevice));
                    return mDevice;
                }
            }
        }

        return this.usbDevice;
    }

    /**
     * Sends the enable request with value 1 to port 0. The caller treats any negative return as an
     * initialization failure.
     */
    private int cp210xUsbEnable() {
        if (this.usbDeviceConnection == null) return -1;
        return this.usbDeviceConnection.controlTransfer(
                0x41,   //Set(&H41)
                0,     //IFC_ENABLE
                1,     //UART_ENABLE(&H1)
                0,     //Set:portnum=0
                null,  //Set:NONE
                0,     //Set:bytes=0
                TX_TIMEOUT);
    }

    /**
     * Sends the same request as cp210xUsbEnable with value 0. Its result is ignored because close
     * proceeds regardless.
     */
    private void cp210xUSBDisable() {
        if (this.usbDeviceConnection != null) {
            this.usbDeviceConnection.controlTransfer(
                    0x41,           //Set(&H41)
                    0,              //IFC_ENABLE
                    0,              //UART_ENABLE(&H0)
                    0,              //Set:portnum=0
                    null,           //Set:NONE
                    0,              //Set:bytes=0
                    TX_TIMEOUT);
        }
    }

    /**
     * Initialize the serial port. Only the baudrate is applied.
     *
     * @param baudRate Baudrate
     * @param dataBits Data bit length
     * @param parity Parity bit value
     * @param stopBits Stop bits value
     * @param dtr True if DTR line ON
     * @param rts True if RTS line ON
     * @return True if succeeded, False otherwise
     */
    private boolean setUART(int baudRate, int dataBits, int parity, int stopBits, boolean dtr, boolean rts) {
        // result starts true and is ANDed with each step, so it stays false once any applied
        // setting has failed.
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "setUART");
        boolean result = true;
        boolean res;

        res = this.setBaudrate(baudRate);
        result = result && res;
        return result;
    }

    /**
     * Set the serial port baudrate.
     *
     * @param baudRate Baudrate
     * @return True if succeeded, False otherwise
     */
    public boolean setBaudrate(int baudRate) {

        // Rounds the requested rate up to the nearest rate in this table, using thresholds a
        // little above each standard value. For example, 115200 and 100000 both map to 115200, and
        // 1200 stays 1200.
        Function<Integer, Integer> getBaudrate = (val) -> {
            if (val <= 300) return 300;
            if (val <= 600) return 600;
            if (val <= 1200) return 1200;
            if (val <= 1800) return 1800;
            if (val <= 2400) return 2400;
            if (val <= 4000) return 4000;
            if (val <= 4803) return 4800;
            if (val <= 7207) return 7200;
            if (val <= 9612) return 9600;
            if (val <= 14428) return 14400;
            if (val <= 16062) return 16000;
            if (val <= 19250) return 19200;
            if (val <= 28912) return 28800;
            if (val <= 38601) return 38400;
            if (val <= 51558) return 51200;
            if (val <= 56280) return 56000;
            if (val <= 58053) return 57600;
            if (val <= 64111) return 64000;
            if (val <= 77608) return 76800;
            if (val <= 117028) return 115200;
            if (val <= 129347) return 128000;
            if (val <= 156868) return 153600;
            if (val <= 237832) return 230400;
            if (val <= 254234) return 250000;
            if (val <= 273066) return 256000;
            if (val <= 491520) return 460800;
            if (val <= 567138) return 500000;
            if (val <= 670254) return 576000;
            if (val < 1000000) return 921600;
            // Requests above 2000000 are capped at 2000000.
            if (val > 2000000) return 2000000;
            return 0;
        };

        byte[] buf = new byte[4];
        // The chosen rate is sent as four little-endian bytes. For 115200 (0x1C200) that is 00 C2
        // 01 00.
        intToLittleEndianBytes(getBaudrate.apply(baudRate), buf);
        int ret = this.cp210xSetConfig(0x1e, buf, 4);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setBaudrate");
            return false;
        }
        return true;
    }

    /**
     * Sets the data bit length of the serial port.
     *
     * @param dataBits The data bit length to be set
     * @return True if succeeded, False otherwise
     */
    public boolean setDataBits(int dataBits) {
        byte[] buf = new byte[2];

        int ret = this.cp210xGetConfig(0x04, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setDataBits cp210xGetConfig");
            return false;
        }

        int bits = littleEndianBytesToInt(buf);
        // Read-modify-write on the two-byte word from request 0x04: bits 8 to 11 hold the data bit
        // count. 7 writes 0x700, and every other value falls back to 0x800.
        bits &= ~0xf00;
        switch (dataBits) {
            case 7:
                bits |= 0x700;
                break;
            default:
                bits |= 0x800;
                break;
        }

        // Writes back the modified word with its stop-bit and parity fields unchanged. For
        // example, 0x0801 with 7 data bits becomes 0x0701.
        intToLittleEndianBytes(bits, buf);
        ret = this.cp210xSetConfig(0x04, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setDataBits");
            return false;
        }
        return true;
    }

    /**
     * Set the parity bit of the serial port.
     *
     * @param parity The parity bit value set
     * @return True if succeeded, False otherwise
     */
    public boolean setParity(int parity) {
        byte[] buf = new byte[2];

        int ret = this.cp210xGetConfig(0x04, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setParity cp210xGetConfig");
            return false;
        }

        int bits = littleEndianBytesToInt(buf);
        // Bits 4 to 7 hold parity. Values 1 to 4 become 0x10 to 0x40, and anything else clears the
        // field.
        bits &= ~0xf0;
        switch (parity) {
            case 1:
                bits |= 0x10;
                break;
            case 2:
                bits |= 0x20;
                break;
            case 3:
                bits |= 0x30;
                break;
            case 4:
                bits |= 0x40;
                break;
            default:
                bits |= 0x00;
                break;
        }

        intToLittleEndianBytes(bits, buf);
        ret = this.cp210xSetConfig(0x04, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setParity");
            return false;
        }
        return true;
    }

    /**
     * Set the stop bits of the serial port.
     *
     * @param stopBits The stop bits value set
     * @return True if succeeded, False otherwise
     */
    public boolean setStopBits(int stopBits) {
        byte[] buf = new byte[2];

        int ret = this.cp210xGetConfig(0x04, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setStopBits cp210xGetConfig");
            return false;
        }

        int bits = littleEndianBytesToInt(buf);
        // Bits 0 to 3 hold the stop setting. Inputs 1 and 2 are written as-is, and any other value
        // writes 0.
        bits &= ~0xf;
        switch (stopBits) {
            case 1:
                bits |= 0x1;
                break;
            case 2:
                bits |= 0x2;
                break;
            default:
                bits |= 0x0;
                break;
        }

        intToLittleEndianBytes(bits, buf);
        ret = this.cp210xSetConfig(0x04, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setStopBits");
            return false;
        }
        return true;

    }

    /**
     * Set the state on hardware flow control lines.
     *
     * @param dtr True if DTR line ON
     * @param rts True if RTS line ON
     * @return True if succeeded, False otherwise
     */
    public boolean setDtrRts(boolean dtr, boolean rts) {
        byte[] buf = new byte[4];
        int ctrlValue = 0x00000000;

        if (dtr) {
            ctrlValue |= 0x01;
        } else {
            ctrlValue &= ~0x01;
        }
        // The 0x100 and 0x200 bits are always set so both the DTR and RTS states are applied on
        // every call. dtr true with rts false gives 0x301.
        ctrlValue |= 0x100;

        if (rts) {
            ctrlValue |= 0x02;
        } else {
            ctrlValue &= ~0x02;
        }
        ctrlValue |= 0x200;

        intToLittleEndianBytes(ctrlValue, buf);
        int ret = this.cp210xSetConfig(0x07, buf, buf.length);
        if (ret < 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "CP210X Fail to setDtrRts");
            return false;
        }
        return true;
    }

    /**
     * Vendor OUT transfer to port 0 with value 0. It returns the transferred byte count, a
     * negative value on failure, or -1 when there is no connection.
     */
    private int cp210xSetConfig(int request, byte[] buf, int bytes) {
        if (this.usbDeviceConnection == null) return -1;
        return this.usbDeviceConnection.controlTransfer(
                0x41,
                request,
                0,
                0,
                buf,
                bytes,
                TX_TIMEOUT);
    }

    private int cp210xGetConfig(int request, byte[] buf, int bytes) {
        if (this.usbDeviceConnection == null) return -1;
        return this.usbDeviceConnection.controlTransfer(
                (byte) 0xC1,
                request,
                0,
                0,
                buf,
                bytes,
                TX_TIMEOUT);
    }

    private void intToLittleEndianBytes(int in, byte[] out) {
        // Writes only out.length bytes, least significant first, and extra high bytes are dropped.
        // Arrays longer than four bytes are left untouched.
        if (out == null || out.length > 4) return;
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((in >> (8 * i)) & 0xff);
        }
    }

    private int littleEndianBytesToInt(byte[] in) {
        if (in == null || in.length > 4) return 0;
        int ret = 0;
        for (int i = 0; i < in.length; i++) {
            // Masking with 0xff stops sign extension, so the bytes {0x00, 0x88} become 0x8800
            // rather than a negative number.
            ret |= (in[i] & 0xff) << (8 * i);
        }
        return ret;
    }

    /**
     * Reads usbInterface, so it must run after that field has been set and claimed. A null return
     * is caught by the endpoint check in openUsbDevice.
     */
    private UsbEndpoint getEndPoint(int direction) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getEndPoint");

        for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
            if (this.usbInterface.getEndpoint(i).getType() ==
                    UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (this.usbInterface.getEndpoint(i).getDirection()
                        == direction)
                    return this.usbInterface.getEndpoint(i);
            }
        }
        return null;
    }
}
