/*
 * Decides whether the app may scan for and connect to BLE devices, and asks the user when it may
 * not. checkPermission chooses the permission set by API level: from Marshmallow up to Android 11
 * it needs fine location, and from Android 12 it needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
 * requestPermission calls checkPermission and, for a REQUIRED result, opens the system dialog with
 * REQUEST_PERMISSION. Flags in the default SharedPreferences remember that a rationale was due, so
 * the DeniedForever checks can later tell a permanent refusal from a first request. The user's
 * answer arrives in the Activity's onRequestPermissionsResult, not here.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Every member is static; the only state is the set of flags kept in the app's default
 * SharedPreferences.
 */
public class PermissionCheck {
    /**
     * スキャンに必要な権限
     * Android 11以下に必要な権限
     */
    public static final String[] BLE_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * スキャンに必要な権限
     * Android 12以上に必要な権限
     */
    public static final String[] BLE_PERMISSIONS_API_31_HIGHER = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * 権限要求のリクエストコード
     */
    public static final int REQUEST_PERMISSION = 101;

    /**
     * Returns the state found before any dialog, so a REQUIRED result means a request was just
     * started, not that it was refused. The requested flag is stored only when the system says a
     * rationale should be shown, which happens after one refusal. A later refusal with no
     * rationale then reads as denied forever.
     */
    public static PermissionState requestPermission(Activity activity) {
        PermissionState state;
        state = checkPermission(activity);
        switch (state) {
            case LOCATION_PERMISSION_REQUIRED:
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    markLocationPermissionRequested(activity);
                }
                // Coarse and fine location are requested together under REQUEST_PERMISSION.
                ActivityCompat.requestPermissions(activity, PermissionCheck.BLE_PERMISSIONS, REQUEST_PERMISSION);
                break;
            case BLUETOOTH_PERMISSION_REQUIRED:
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {
                    markBluetoothScanPermissionRequested(activity);
                }
                // Scan and connect are requested together, even when only one of them is missing.
                ActivityCompat.requestPermissions(activity, PermissionCheck.BLE_PERMISSIONS_API_31_HIGHER, REQUEST_PERMISSION);
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * Each inner branch returns early only when its key permission is missing. When that
     * permission is granted, or below Marshmallow where neither branch applies, control falls
     * through to the end and the result is ALL_PERMISSION_CLEAR, or LOCATION_DISABLED where a scan
     * needs the location setting and it is switched off.
     */
    public static PermissionState checkPermission(Activity activity) {
        if (PermissionCheck.isLocationPermissionRequired()) {
            if (!PermissionCheck.isLocationPermissionGranted(activity)) {
                // Denied forever needs three things at once: the permission is not granted, the
                // requested flag is stored, and no rationale is due now.
                boolean locationPermissionDeniedForever = PermissionCheck.isLocationPermissionDeniedForever(activity);
                boolean bleLocationPermission = PermissionCheck.isLocationPermissionGranted(activity);
                if (locationPermissionDeniedForever) {
                    // 位置情報が2回以上拒否の場合、 NG
                    return PermissionState.LOCATION_PERMISSION_DENIED_FOREVER;
                } else if (!bleLocationPermission) {
                    // 最初の位置情報の権限は拒否されていない場合、アクセス許可する
                    return PermissionState.LOCATION_PERMISSION_REQUIRED;
                } else {
                    // 位置情報のアクセス許可された場合、 OK
                    return PermissionState.ALL_PERMISSION_CLEAR;
                }
            }
        } else {
            // The branch is entered only when BLUETOOTH_SCAN is missing. CONNECT is then checked
            // too, so a missing scan permission yields BLUETOOTH_PERMISSION_REQUIRED unless it is
            // denied forever.
            if (PermissionCheck.isSorAbove()) {
                if (!PermissionCheck.isBluetoothScanPermissionGranted(activity)) {
                    boolean bluetoothScanPermissionDeniedForever = PermissionCheck.isBluetoothScanPermissionDeniedForever(activity);
                    boolean bluetoothConnectAccess = PermissionCheck.isBluetoothConnectPermissionGranted(activity);
                    boolean bluetoothScanAccess = PermissionCheck.isBluetoothScanPermissionGranted(activity);

                    if (bluetoothScanPermissionDeniedForever) {
                        // Bluetooth Scanは2回以上拒否の場合、 NG
                        return PermissionState.BLUETOOTH_PERMISSION_DENIED_FOREVER;
                    } else if (!(bluetoothConnectAccess && bluetoothScanAccess)) {
                        // Bluetoothスキャンと接続のアクセスが許可されていない場合、アクセス許可を要求する
                        return PermissionState.BLUETOOTH_PERMISSION_REQUIRED;
                    } else {
                        // Bluetoothアクセス許可された場合、 OK
                        return PermissionState.ALL_PERMISSION_CLEAR;
                    }
                }
            }
        }

        if (PermissionCheck.isLocationRequired(activity) && !PermissionCheck.isLocationEnabled(activity)) {
            return PermissionState.LOCATION_DISABLED;
        }

        // 全許可
        return PermissionState.ALL_PERMISSION_CLEAR;
    }

    /**
     * Bluetoothスキャンアクセス許可された場合、権限をチェックする
     *
     * @param context context from {@link Context}
     * @return アクセス許可された場合、true,それ以外の場合、false
     */
    public static boolean isBluetoothScanPermissionGranted(@NonNull final Context context) {
        // BLUETOOTH_SCAN exists only from Android 12, so on older versions it counts as granted,
        // and the Bluetooth checks pass there.
        if (!isSorAbove()) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Bluetooth接続アクセス許可された場合、権限をチェックする
     *
     * @param context context from {@link Context}
     * @return アクセス許可された場合、true,それ以外の場合、false
     */
    public static boolean isBluetoothConnectPermissionGranted(@NonNull final Context context) {
        if (!isSorAbove()) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True for API 23 through 30, where runtime location permission applies and the Bluetooth
     * runtime permissions do not yet exist.
     */
    public static boolean isLocationPermissionRequired() {
        return isMarshmallowOrAbove() && !isSorAbove();
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so coarse location alone counts as not granted.
     */
    public static boolean isLocationPermissionGranted(@NonNull final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Example: an earlier rationale stored the flag, and the user then blocked further prompts, so
     * no rationale is due and the permission is missing; the result is true. On a fresh install no
     * flag exists, so the same state reads as false, meaning not yet asked.
     */
    public static boolean isBluetoothScanPermissionDeniedForever(@NonNull final Activity activity) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        return !isBluetoothScanPermissionGranted(activity) &&
                prefs.getBoolean(PREFS_BLUETOOTH_PERMISSION_REQUESTED, false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Same rule as the Bluetooth variant, using the location flag and ACCESS_FINE_LOCATION.
     */
    public static boolean isLocationPermissionDeniedForever(@NonNull final Activity activity) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        return !isLocationPermissionGranted(activity) &&
                prefs.getBoolean(PREFS_PERMISSION_REQUESTED, false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Reports whether the device-wide location setting is switched on, which is separate from the
     * app's permission.
     */
    public static boolean isLocationEnabled(@NonNull final Context context) {
        if (isMarshmallowOrAbove()) {
            final LocationManager lm = context.getSystemService(LocationManager.class);
            return LocationManagerCompat.isLocationEnabled(lm);
        } else {
            // we assume that for versions before M, location services are always switched on
            return true;
        }
    }

    /**
     * Keys in the default SharedPreferences, so the flags survive app restarts.
     */
    private static final String PREFS_LOCATION_REQUIRED = "location_required";
    private static final String PREFS_PERMISSION_REQUESTED = "permission_requested";
    private static final String PREFS_BLUETOOTH_PERMISSION_REQUESTED = "bluetooth_permission_requested";

    // Whether we should ask for location permission or not.
    public static boolean isLocationRequired(@NonNull final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default follows the API level: true for API 23 to 30 and false
        // otherwise. markLocationNotRequired stores false to override it.
        return prefs.getBoolean(PREFS_LOCATION_REQUIRED, isMarshmallowOrAbove() && !isSorAbove());
    }

    public static void markLocationNotRequired(@NonNull final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFS_LOCATION_REQUIRED, false).apply();
    }

    public static void markBluetoothScanPermissionRequested(@NonNull final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFS_BLUETOOTH_PERMISSION_REQUESTED, true).apply();
    }

    /**
     * The clear methods reset a flag, so the next refusal with no rationale is read again as not
     * yet asked instead of denied forever.
     */
    public static void clearBluetoothPermissionRequested(@NonNull final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFS_BLUETOOTH_PERMISSION_REQUESTED, false).apply();
    }

    public static void markLocationPermissionRequested(@NonNull final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFS_PERMISSION_REQUESTED, true).apply();
    }

    public static void clearLocationPermissionRequested(@NonNull final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREFS_PERMISSION_REQUESTED, false).apply();
    }

    /**
     * Checks if device runs Android Marshmallow or newer.
     *
     * @return true if device runs Android Marshmallow or newer, false otherwise.
     */
    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Checks if device runs Android 12 or newer.
     *
     * @return true if device runs Android 12 or newer, false otherwise.
     */
    public static boolean isSorAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
