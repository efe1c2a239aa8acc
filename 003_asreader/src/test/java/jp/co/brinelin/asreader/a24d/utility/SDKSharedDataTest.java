package jp.co.brinelin.asreader.a24d.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.brinelin.asreader.devicemanager.DeviceConst.TriggerMode;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.testing.Singletons;

/** Settings answer their defaults until initialize, then persist in the named file. */
@RunWith(RobolectricTestRunner.class)
public class SDKSharedDataTest {
    @Before
    public void reset() {
        Singletons.reset(SDKSharedData.class, DeviceManager.class);
    }

    @Test
    public void defaultsBeforeInitializeThenStoredValues() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.setTriggerMode(TriggerMode.MANUAL);
        assertFalse(deviceManager.getBackgroundRead());
        assertEquals(TriggerMode.AUTO, deviceManager.getTriggerMode());

        SDKSharedData.getInstance().initialize("test.A24D_SDK_DATA", RuntimeEnvironment.getApplication());
        deviceManager.setTriggerMode(TriggerMode.MANUAL);
        Singletons.reset(SDKSharedData.class);
        SDKSharedData.getInstance().initialize("test.A24D_SDK_DATA", RuntimeEnvironment.getApplication());
        assertEquals(TriggerMode.MANUAL, deviceManager.getTriggerMode());
    }
}
