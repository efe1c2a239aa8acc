/*
 * Outcome codes shared by the USB and BLE permission and open paths. PermissionCheck returns only
 * ALL_PERMISSION_CLEAR and the five location or Bluetooth values, while ConnectionManager's
 * defaults return CONTEXT_NULL.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection;

public enum PermissionState {
    REQUEST,  // For open Usb device,Mark of requesting
    USB_MANAGER_NULL,  // For Usb, not yet connected
    USB_DEVICE_NULL,  // For Usb, not yet connected
    ALL_PERMISSION_CLEAR, // permission all clear
    DIFFERENT_DEVICE, // For Usb, connected to different device.
    CONTEXT_NULL, // interface is null.
    LOCATION_PERMISSION_REQUIRED,  // For BLE, location permission required
    LOCATION_PERMISSION_DENIED_FOREVER, // For BLE, location permission denied forever
    BLUETOOTH_PERMISSION_REQUIRED, // For BLE, bluetooth permission required
    BLUETOOTH_PERMISSION_DENIED_FOREVER, // For BLE, bluetooth permission denied forever
    LOCATION_DISABLED // For BLE, location setting switched off (Android 6 to 11)
}
