/*
 * Runs BarcodeExample on Robolectric with the USB reader stand-in as the barcode reader (vendor
 * 0x1FC9, CDC interfaces): an activity starts, the SDK opens the reader, and this launcher plays
 * the reader, answering each packet the SDK sends (frames as written at the top of PacketModel and
 * BarcodeCommandFactory): the engine's Code ID is Symbol, its data format <prefix><data>, and a
 * start decode gives one EAN-13 scan "#A4901234567894". Run with: mvn -Pexamples test
 */
package a24d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.a24d.utility.SDKSharedData;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManager;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderStub.Connection.class, UsbReaderStub.Request.class})
public class BarcodeExampleLauncher {
    private static byte[] hex(String text) {
        String[] parts = text.trim().split(" +");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** The next packet the SDK sends, running the main looper (where the SDK works) meanwhile. */
    private static byte[] next(UsbReaderStub reader) {
        long end = System.currentTimeMillis() + 3000;
        byte[] frame = reader.nextFrame(10);
        while (frame == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            frame = reader.nextFrame(10);
        }
        return frame;
    }

    @Test
    public void run() {
        // Another example may have run in this process: start from a fresh SDK.
        Singletons.reset(AsReader.class, DeviceManager.class, BarcodeManager.class, CommunicationManager.class,
                BarcodePacketParser.class, SDKSharedData.class, USBManager.class, SDKLog.class);
        UsbReaderStub reader = new UsbReaderStub(0x1FC9, 0x0001, true, 10000, true).plugIn(true);
        new BarcodeExample(System.out).start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();

        // The reader's side: an engine parameter request (SSI PARAM_REQUEST in the carrier 95) is
        // answered with the parameter's value, a start decode (90) with the scan.
        for (byte[] packet = next(reader); packet != null; packet = next(reader)) {
            int code = packet[2] & 0xFF;
            int parameter = packet[9] & 0xFF;
            if (code == 0x95 && parameter == 0x2D) {        // Code ID: Symbol
                reader.reply(hex("BB 01 95 00 09 07 C6 00 00 FF 2D 02 FE 05 7E E5 E9"));
            } else if (code == 0x95 && parameter == 0xEB) { // scan data format: <prefix><data>
                reader.reply(hex("BB 01 95 00 09 07 C6 00 00 FF EB 04 FD 45 7E 68 D1"));
            } else if (code == 0x90) {
                reader.reply(hex("BB 02 94 00 0F 23 41 34 39 30 31 32 33 34 35 36 37 38 39 34 7E AB 4C"));
            }
        }
        reader.detach();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
