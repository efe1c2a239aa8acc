/*
 * Checks that initializing the SDK with only an application context prepares USB monitoring
 * without connecting. A registered broadcast receiver must cover device attach, device detach and
 * the SDK's USB permission action. Because no device was ever attached, the device manager must
 * report no connection and the communication manager must stay closed.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;

@RunWith(RobolectricTestRunner.class)
public class AsReaderSDKInitializeTest {
    @Before
    public void resetSingletons() {
        // Resets the SDK singletons so that an earlier test's initialize cannot leave a receiver
        // registered or a connection open.
        Recorder.resetSdk();
    }

    @Test
    public void initializeOverUsbRegistersTheUsbReceiverAndOpensNothingWithoutADevice() {
        Application app = RuntimeEnvironment.getApplication();

        AsReaderSDK.getInstance().initialize(app);

        boolean found = false;
        // Walks every registered receiver; only the one whose filter has the attach action must
        // also carry detach and the permission action, and the flag fails the test if no receiver
        // has attach.
        for (ShadowApplication.Wrapper wrapper : org.robolectric.Shadows.shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            if (filter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                found = true;
                assertTrue(filter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED));
                assertTrue(filter.hasAction(
                        "jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION"));
            }
        }
        assertTrue(found);
        assertFalse(AsReaderSDK.getInstance().getDeviceManager().isConnected());
        assertFalse(CommunicationManager.getInstance().isOpen());
    }
}
