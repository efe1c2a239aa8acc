/*
 * Runs M30SExample on Robolectric with the USB reader stand-in as the M30S reader (vendor 0x339C,
 * product 0x2722, CDC interfaces): an activity starts, the SDK opens the reader, and this launcher
 * plays the reader, answering each request the SDK sends in the reply format written at the top
 * of PacketParser. Run with: mvn -Pexamples test
 */
package a3xd;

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

import jp.co.brinelin.asreader.a3xd.sdk.AsReaderSDK;
import jp.co.brinelin.asreader.a3xd.sdk.PacketParser;
import jp.co.brinelin.asreader.a3xd.sdk.SharedPreferencesHelper;
import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStub.Connection.class)
public class M30SExampleLauncher {
    private static final String TAG_1 = "30 00 E2 00 00 17 22 10 01 23 45 67 89 AB";
    private static final String TAG_2 = "30 00 E2 00 00 17 22 10 01 23 45 67 89 AC";

    private static byte[] hex(String text) {
        return Convert.toBytes(text.replace(" ", ""));
    }

    /** A get reply: 7E 72 param, the value as ASCII text, 0D 0A. */
    private static String text(String param, String value) {
        StringBuilder sb = new StringBuilder(" 7E 72 " + param);
        for (char c : value.toCharArray()) {
            sb.append(String.format(" %02X", (int) c));
        }
        return sb.append(" 0D 0A").toString();
    }

    @Test
    public void run() {
        // Another example may have run in this process: start from a fresh SDK.
        Singletons.reset(AsReaderSDK.class, PacketParser.class, SharedPreferencesHelper.class, DeviceManager.class,
                RFIDManager.class, USBManager.class, CommunicationManager.class);
        UsbReaderStub reader = new UsbReaderStub(UsbReaderStub.VID_M30S, UsbReaderStub.PID_M30S, true, 5000, false)
                .plugIn(true);
        new M30SExample(System.out).start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The reader's side: answer each request by its command and parameter until the SDK sends
        // no more.
        StringBuilder pending = new StringBuilder();
        for (byte[] request = reader.nextFrame(3000); request != null; request = reader.nextFrame(3000)) {
            switch (String.format("%c%02X", request[1], request[2])) {
                case "wA3": // keep-alive: done
                    reader.reply(hex("7E 77 A3 00 0D 0A"));
                    break;
                case "r76": // the versions and the region come back together after the last request
                    pending.append(text("76", "1.2.3"));
                    break;
                case "r48":
                    pending.append(text("48", "HW-1"));
                    break;
                case "r67":
                    reader.reply(hex(pending + text("67", "33")));
                    break;
                case "a66": // inventory with RSSI: two tags, then its end
                    reader.reply(hex("7E 61 66 0F 01 " + TAG_1 + " C3 0D 0A 7E 61 66 0F 01 " + TAG_2 + " BA 0D 0A"
                            + " 7E 61 66 00 1F 0D 0A"));
                    break;
                case "a6D": // temperature: the tag and 25.50
                    reader.reply(hex("7E 61 6D 10 00 " + TAG_1 + " 09 F6 0D 0A"));
                    break;
                default:
                    break;
            }
        }
        reader.detach();
    }
}
