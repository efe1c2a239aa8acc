/*
 * Connection transport choice, with lookup by exact constant name.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection;

public enum ConnectionType {
    BLE,
    USB;

    public static ConnectionType checkConnectionType(String connectionType) {
        for (ConnectionType c : ConnectionType.values()) {
            // Case-sensitive: "ble" finds nothing and returns null.
            if (connectionType.equals(c.toString())) {
                return c;
            }
        }
        return null;
    }
}
