/*
 * Drives the ASK commands end to end over a simulated USB reader and checks both the bytes the
 * reader receives and the events the app gets. Every command opens with a handshake: the SDK sends
 * the password text, the reader answers ACK 02, then the SDK sends a command text whose scrambled
 * code byte names the command. Collect commands then read DATA texts and ACK each one. Set
 * commands send a DATA text and report only that text's ACK. Clear commands are followed by a
 * confirmation that the SDK starts by itself. setUp fixes the setting code and password that
 * PASSWORD_TEXT encodes.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import static jp.co.brinelin.asreader.a60d.sdk.UsbJobsTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMACommand;
import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMADataId;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;

/** ASK commands as an app runs them over USB, with the reader stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderStub.Connection.class, UsbReaderStub.Request.class})
public class AskJobsTest {
    /** Scramble pattern of the password 0123456789. */
    private static final byte[] PATTERN = hex("77 DD DD BB 33");
    /** Password text for setting code 1234567890 and password 0123456789 (BCD length, scrambled, BCC). */
    private static final byte[] PASSWORD_TEXT =
            hex("02 50 00 22 00 7A D6 DD BD 23 06 9B 84 D9 55 7A D0 DD BD 23 76 FE 98 DC BA 03 C4");
    // Event text expected after collect(): the two records built from its two DATA texts, then
    // packet type 6 and ACK status 3 in the format that Recorder uses.
    private static final String RECORDS = "result 0BA0[2024, 0102, 1530, 0003];0BC3[000120, 000150]; 6/3";
    private static final String CLEARED = "result 0AA1[02]; 6/3";

    private final Recorder app = new Recorder();
    private UsbReaderStub reader;
    private ASKManager ask;

    /** A DATA text from the reader: records XOR the pattern, BCD length, ETB or ETX, BCC. */
    static byte[] text(int seq, boolean last, String records) {
        byte[] r = hex(records);
        // n counts the sequence byte, the records and the terminator, which is the span the length
        // field covers.
        int n = r.length + 2;
        byte[] f = new byte[n + 5];
        f[0] = 2;
        f[1] = 0x44;
        f[2] = (byte) ((n / 1000) << 4 | (n / 100) % 10);
        f[3] = (byte) ((n / 10) % 10 << 4 | n % 10);
        f[4] = (byte) seq;
        for (int i = 0; i < r.length; i++) {
            // The pattern restarts every 5 bytes, counted from the first record byte and not from
            // the start of the frame.
            f[5 + i] = (byte) (r[i] ^ PATTERN[i % 5]);
        }
        // 0x17 tells the SDK that another DATA text follows; 0x03 marks the last one.
        f[n + 3] = (byte) (last ? 0x03 : 0x17);
        // The BCC XORs every byte from the length field through the terminator, skipping the first
        // two header bytes; it starts from the zero the new array holds.
        for (int i = 2; i < n + 4; i++) {
            f[n + 4] ^= f[i];
        }
        return f;
    }

    // Lets one reply carry an ACK and a DATA text together, so the SDK has to split a single read
    // into two messages.
    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Before
    public void setUp() {
        Recorder.resetSdk();
        reader = new UsbReaderStub(0x339C, 0x0001, true, 10000, true);
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        AsReaderSDK.getInstance().getDeviceManager().setDeviceManagerCallback(app);
        ask = AsReaderSDK.getInstance().getASKManager();
        ask.setAskManagerCallBack(app);
        // These exact values are the ones PASSWORD_TEXT was built from; a test that changes them
        // restores them before sending a command.
        ask.setTerminalSettingCode("1234567890");
        ask.setTerminalPassword("0123456789");
    }

    private void connect() {
        reader.attach();
        // Commands are only valid after this connect event; before it they fail with an error and
        // send nothing.
        assertEquals("connect true", app.next());
    }

    /** Password text answered with ACK 02, then the command text carrying the code. */
    private void handshake(int code) {
        // The password text is the same for every command code, so one constant checks them all.
        assertArrayEquals(PASSWORD_TEXT, reader.nextFrame(5000));
        reader.reply(hex("06 02"));
        byte[] command = reader.nextFrame(5000);
        // 0x43 in the second byte marks a command text, just as 0x44 marks a DATA text in text().
        assertEquals(0x43, command[1]);
        // Offset 10 is the sixth byte after the five header bytes, so text() would XOR it with
        // PATTERN[5 % 5] = PATTERN[0]; XOR-ing again recovers the plain code.
        assertEquals(code, (command[10] ^ PATTERN[0]) & 0xFF);
    }

    /** Data collect: ACK 03 and the first DATA text in one read, then the last; the SDK ACKs each. */
    private void collect(Runnable request, int code) {
        request.run();
        handshake(code);
        // Sequence 0 and not last, so the SDK must ACK this text and then wait for more.
        reader.reply(concat(hex("06 03"), text(0, false, "0B A0 00 09 04 20 24 01 02 15 30 00 03")));
        // The SDK answers every DATA text with 06 00, whichever sequence number it carried.
        assertArrayEquals(hex("06 00"), reader.nextFrame(5000));
        // The ETX in this second text ends the collection, and only then does the records event
        // reach the app.
        reader.reply(text(1, true, "0B C3 00 07 06 00 01 20 00 01 50"));
        assertArrayEquals(hex("06 00"), reader.nextFrame(5000));
    }

    /** A set command: after ACK 03 the SDK sends the DATA text; its ACK 00 is the one result. */
    private void set(Runnable request, int code) {
        request.run();
        handshake(code);
        reader.reply(hex("06 03"));
        // With the single ColumnCashPrice value "000130", the SDK's DATA text must match byte for
        // byte what text() builds with sequence 0 and the last flag set.
        assertArrayEquals(text(0, true, "0B C3 00 04 06 00 01 30"), reader.nextFrame(5000));
        reader.reply(hex("06 00"));
        // The event carries no records, packet type 6 and ACK status 0.
        assertEquals("result null 6/0", app.next());
    }

    /** The confirmation the SDK starts by itself: its clear state answered with the given state. */
    private void confirm(int code, int state) {
        handshake(code);
        // "0" + state gives the state byte, so state 1 becomes 01 and that byte is scrambled like
        // any other record.
        reader.reply(concat(hex("06 03"), text(0, true, "0A A1 00 02 02 0" + state)));
        assertArrayEquals(hex("06 00"), reader.nextFrame(5000));
        assertEquals("result 0AA1[0" + state + "]; 6/3", app.next());
    }

    @Test
    public void collectCommands() {
        ask.collectOnlineSettingData(false);
        // Before any connection the command fails at once with an error event.
        assertEquals("askError AsReaderが接続されていません", app.next());
        connect();
        collect(() -> ask.getVmData(false, null), 0x01);
        assertEquals(RECORDS, app.next());
        collect(() -> ask.collectSettingData(false), 0x03);
        assertEquals(RECORDS, app.next());
        // Unlike clearVmData in the next test, no confirmation handshake follows this command.
        collect(() -> ask.clearVmDataWithoutConfirmation(false, null), 0x02);
        assertEquals(RECORDS, app.next());
        collect(() -> ask.collectOnlineSettingData(false), 0x06);
        assertEquals(RECORDS, app.next());
        collect(() -> ask.collectTcpIpData(false), 0x08);
        assertEquals(RECORDS, app.next());
        // Setting the code and calling startCommunication directly must give the same code 0x03
        // that collectSettingData sends.
        collect(() -> {
            ask.setCommandCode(JVMACommand.SettingDataCollect);
            ask.startCommunication();
        }, 0x03);
        assertEquals(RECORDS, app.next());
    }

    @Test
    public void setCommandsReportOnlyTheAckOfTheirDataText() {
        connect();
        Map<JVMADataId, List<String>> settings = new LinkedHashMap<>();
        settings.put(JVMADataId.ColumnCashPrice, Collections.singletonList("000130"));
        // All six set commands below share this list, so each of them sends the same DATA text and
        // set() can check it against one expected frame.
        ask.setSettingDataList(settings);
        set(() -> ask.sendSettingData(false), 0x41);
        set(() -> ask.sendSettingData2(false), 0x49);
        set(() -> ask.sendOnlineSettingData(false), 0x46);
        set(() -> ask.sendOnlineWorkingSettingData(false), 0x47);
        set(() -> ask.sendTcpIpSettingData(false), 0x48);
        set(ask::setCenterPassword, 0x92);

        // Two DATA texts: the second goes out only after the reader ACKs the first.
        settings.put(JVMADataId.ColumnCashPrice, Collections.nCopies(200, "000120"));
        // Two ids with 200 values each overflow one DATA text, which forces the two-text path.
        settings.put(JVMADataId.VmTime, Collections.nCopies(200, "000120"));
        ask.sendSettingData(false);
        handshake(0x41);
        reader.reply(hex("06 03"));
        // In text() the terminator sits at n + 3, so index 610 means n = 607 and 605 record bytes;
        // 0x17 here says a second text follows.
        assertEquals(0x17, reader.nextFrame(5000)[610]);
        // While the reader holds back its ACK, nothing more goes out for 300 ms.
        assertNull(reader.nextFrame(300));
        reader.reply(hex("06 00"));
        assertEquals(0x03, reader.nextFrame(5000)[610]);
        reader.reply(hex("06 00"));
        // The whole two-text send produces exactly one result, and the poll checks that no second
        // event appears.
        assertEquals("result null 6/0", app.next());
        assertNull(app.poll(300));
    }

    @Test
    public void clearCommandsConfirmAndRetryByClearState() {
        connect();
        // After the collect, the SDK starts the clear confirmation with code 0x87 without any
        // further call.
        collect(() -> ask.clearVmData(false, null), 0x02);
        assertEquals(RECORDS, app.next());
        // Two retries are used up below by one repeated confirmation and one restart, so the third
        // clearing state ends in the error.
        ask.setRetryTime(2);
        confirm(0x87, 1);                   // clearing: the confirmation is repeated
        confirm(0x87, 3);                   // not cleared: the collect + clear starts again
        collect(() -> { }, 0x02);
        assertEquals(RECORDS, app.next());
        confirm(0x87, 1);                   // no retry left
        assertEquals("askError \r\nエラー : 自販機データ収集クリア失敗", app.next());

        ask.resetStat();
        ask.confirmClear();
        confirm(0x87, 2);
        ask.confirmAllClear();
        confirm(0x88, 2);
        ask.confirmAllClearOnline();
        confirm(0x89, 2);
        // allClear sends 0x81 and, after ACK 03, confirms by itself with 0x88, the same code that
        // confirmAllClear uses.
        ask.allClear(false);
        handshake(0x81);
        reader.reply(hex("06 03"));
        confirm(0x88, 2);
        ask.allClearOnline(false);
        handshake(0x86);
        reader.reply(hex("06 03"));
        // State 3 restarts the online all clear, with handshake 0x86 again, before the final
        // confirmation.
        confirm(0x89, 3);                   // not cleared: the online all clear starts again
        handshake(0x86);
        reader.reply(hex("06 03"));
        confirm(0x89, 2);
    }

    @Test
    public void checksNakTimeoutTestDataAndRawData() {
        connect();
        // Raw data goes out as given; before any command, an ACK to it is taken and a NAK reported.
        ask.sendData(hex("06 00"));
        assertArrayEquals(hex("06 00"), reader.nextFrame(5000));
        reader.reply(hex("06 00"));
        reader.reply(hex("15 01"));
        assertEquals("result null 21/1", app.next());

        // A nine-digit setting code, and at 270 an eleven-digit password, are rejected with an
        // error before anything is sent.
        ask.setTerminalSettingCode("123456789");
        ask.getVmData(false, null);
        assertEquals("askError Setting Code is incorrect.", app.next());
        ask.setTerminalSettingCode("1234567890");
        ask.setTerminalPassword("01234567890");
        ask.getVmData(false, null);
        assertEquals("askError Password is incorrect.", app.next());
        ask.setTerminalPassword("0123456789");

        ask.getVmData(false, null);
        assertArrayEquals(PASSWORD_TEXT, reader.nextFrame(5000));
        // While the first command is still waiting on its password ACK, a second command is
        // refused as busy; the NAK at 279 then ends the first session.
        ask.collectSettingData(false);
        assertEquals("askError JVMA モジュールがビジー状態であることを表す。", app.next());
        reader.reply(hex("15 01"));
        assertEquals("result null 21/1", app.next());

        ask.setTimeOut(6);
        ask.getVmData(false, null);
        assertArrayEquals(PASSWORD_TEXT, reader.nextFrame(5000));
        // With a 6 s timeout, 7 s of looper time pass without an answer, so the SDK sends NAK 15
        // 93 and reports 21/147 (0x93 = 147) before the timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertArrayEquals(hex("15 93"), reader.nextFrame(5000));
        assertEquals("result null 21/147", app.next());
        assertEquals("askError SDKがAsReaderからの応答を受け取れなく、タイムアウトが発生したことを表す。\r\n通信セッションは中止される。",
                app.next());

        // Test data goes out unscrambled, without a handshake.
        ask.sendTestData(Collections.singletonMap(JVMADataId.ColumnCashPrice, Collections.singletonList("000130")));
        // Bytes 5 to 13 are the eight record bytes and the ETX; text() would have XOR-ed the
        // records, so this checks that test data goes out plain.
        assertArrayEquals(hex("0B C3 00 04 06 00 01 30 03"), Arrays.copyOfRange(reader.nextFrame(5000), 5, 14));
    }
}
