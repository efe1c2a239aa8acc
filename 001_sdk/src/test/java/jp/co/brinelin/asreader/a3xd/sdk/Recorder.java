package jp.co.brinelin.asreader.a3xd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.testing.Singletons;

/**
 * Test helper: the app's DeviceManagerCallback and RFIDManagerCallback in one, recording each call
 * as text such as "onTagReceived(3000E2)" (int arrays as hex), from whichever thread it comes.
 */
final class Recorder implements InvocationHandler {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Clears the SDK's singletons and the USB type it found, so that a test starts from a fresh SDK. */
    static void resetSdk() {
        Singletons.reset(AsReaderSDK.class, PacketParser.class, SharedPreferencesHelper.class, DeviceManager.class,
                RFIDManager.class, USBManager.class, CommunicationManager.class);
        USBManager.currentUSBType = 0;
    }

    /** Sets a new recorder as both listeners of the SDK. */
    static Recorder attach() {
        Recorder recorder = new Recorder();
        Object proxy = Proxy.newProxyInstance(Recorder.class.getClassLoader(),
                new Class<?>[]{DeviceManagerCallback.class, RFIDManagerCallback.class}, recorder);
        DeviceManager.getInstance().setCallback((DeviceManagerCallback) proxy);
        RFIDManager.getInstance().setCallback((RFIDManagerCallback) proxy);
        return recorder;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Recorder";
        }
        StringBuilder sb = new StringBuilder(method.getName()).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(i > 0 ? "," : "");
            if (args[i] instanceof int[]) {
                sb.append(Convert.toStringHEX((int[]) args[i]));
            } else {
                sb.append(args[i]);
            }
        }
        events.add(sb.append(')').toString());
        return null;
    }

    /** Asserts the next call, waiting at most 5 s for it. */
    void expect(String event) throws InterruptedException {
        assertEquals(event, events.poll(5, TimeUnit.SECONDS));
    }

    /** Asserts that no call is left. */
    void expectNothing() {
        assertNull(events.poll());
    }
}
