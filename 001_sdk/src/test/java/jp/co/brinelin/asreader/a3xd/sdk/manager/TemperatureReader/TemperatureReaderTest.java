/*
 * Runs TemperatureReader's logger flows against a simulated tag and checks the traffic and the
 * callbacks. Each test seeds tag memory with tag() or logger() and starts a flow. run() or steps()
 * then answer every memory request from the memory map and return the step log, while expect() and
 * last() check the callbacks. memory lasts for the whole test, so words written by one flow are
 * what the next flow reads. Each flow ends with settle(), so the next one never starts while the
 * reader thread is still handling the previous replies.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jp.co.brinelin.asreader.a3xd.sdk.AsReaderSDK;
import jp.co.brinelin.asreader.a3xd.sdk.PacketParser;
import jp.co.brinelin.asreader.a3xd.sdk.SharedPreferencesHelper;
import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;
import jp.co.brinelin.asreader.stubs.UsbReaderStub;
import jp.co.brinelin.asreader.testing.Singletons;

/**
 * The temperature-logger jobs through TemperatureReader and RFIDManager on the CP210x reader
 * stand-in. The test plays the tag: it answers each tag-memory request from the words it holds
 * (bank 1 EPC, 2 TID, 3 USER), keeps what is written, and writes down each step as text:
 * "R2.08x20" reads 20 words of bank 2 from word 08, "W2.40=0000" writes one word, "W2.08x24" 24.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderStub.Connection.class)
public class TemperatureReaderTest {
    private static final String EPC = "E2001234";
    /** Bound of each wait for the SDK's reader thread, which shares the CPU with other builds. */
    private static final int WAIT_MS = 5000;
    /**
     * Filled by the SDK's thread through the callback proxy and polled by the test thread, so it
     * must be a concurrent queue.
     */
    private final BlockingDeque<String> events = new LinkedBlockingDeque<>();
    /**
     * Key is bank << 16 | address, value is a 16-bit word. Addresses never written read as 0.
     */
    private final Map<Integer, Integer> memory = new HashMap<>();
    /**
     * Gains one permit per reader-settings callback, and settle() takes it.
     */
    private final Semaphore settled = new Semaphore(0);
    private UsbReaderStub reader;
    private TemperatureReader tr;
    /**
     * The last request read, kept so the password test can inspect its bytes.
     */
    private byte[] request;
    /** The arguments of the last TemperatureReader callback, kept as the app receives them. */
    private volatile Object[] lastArgs;

    @Before
    public void setUp() {
        Singletons.reset(AsReaderSDK.class, PacketParser.class, SharedPreferencesHelper.class, DeviceManager.class,
                RFIDManager.class, USBManager.class, CommunicationManager.class, TemperatureReader.class);
        reader = new UsbReaderStub(0x10C4, 0xEA60, false, 5000, false);
        // The stub is created before initialize and attached after it, so the link is open before
        // the assertion.
        AsReaderSDK.getInstance().initialize(RuntimeEnvironment.getApplication());
        reader.attach();
        assertTrue(CommunicationManager.getInstance().isOpen());
        // Drops the frames sent while connecting, so that a test's first next() sees the flow's
        // first request.
        reader.clearFrames();
        tr = TemperatureReader.getInstance();
        tr.setup();
        tr.setCallback((TemperatureReaderCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TemperatureReaderCallback.class}, (proxy, method, args) -> {
                    // Kept so the test can check that the list passed to onReadLogs still holds
                    // its record after the flow has ended.
                    lastArgs = args;
                    events.add(method.getName() + "(" + Arrays.stream(args)
                            .map(TemperatureReaderTest::text).collect(Collectors.joining(", ")) + ")");
                    return null;
                }));
        DeviceManager.getInstance().setCallback((DeviceManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DeviceManagerCallback.class}, (proxy, method, args) -> {
                    // Only this callback matters, for settle(); every other device callback is
                    // ignored.
                    if (method.getName().equals("onSetReaderSettingSuccess")) {
                        settled.release();
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        CommunicationManager.getInstance().close();
    }

    private static String text(Object o) {
        // TagStatus gives its state and two flags. LogConfig gives count, interval, utc and
        // finger-touch time. LogRecord gives seq:temperature@seconds. A list longer than 5 shrinks
        // to its size plus its first and last entries, for example "60 records
        // 1:1.0@65596..60:60.0@69136".
        if (o instanceof TagStatus) {
            TagStatus s = (TagStatus) o;
            return s.getCurrentTagLoggerState() + " battery " + s.isBatteryInstalled() + " rtc " + s.isRTCPowered();
        } else if (o instanceof LogConfig) {
            LogConfig c = (LogConfig) o;
            return c.getSampleCount() + " " + c.getLogInterval() + " utc " + c.getUtcTimestamp()
                    + " ft " + c.getFingerTouchTimestamp();
        } else if (o instanceof LogRecord) {
            LogRecord r = (LogRecord) o;
            return r.getSequenceNumber() + ":" + r.getTemperature() + "@" + r.getRecordTime().getTime() / 1000;
        } else if (o instanceof BAPConfig) {
            return "duration " + ((BAPConfig) o).getDuration();
        } else if (o instanceof TemperatureReaderError) {
            return "error " + ((TemperatureReaderError) o).getCode().getCode();
        } else if (o instanceof List) {
            List<?> l = (List<?>) o;
            return l.size() > 5 ? l.size() + " records " + text(l.get(0)) + ".." + text(l.get(l.size() - 1))
                    : l.stream().map(TemperatureReaderTest::text).collect(Collectors.joining(" ", "[", "]"));
        }
        return String.valueOf(o);
    }

    /** Gives the tag these words from the address on. */
    private void tag(int bank, int address, int... words) {
        for (int i = 0; i < words.length; i++) {
            // + binds tighter than |, so the key is (bank << 16) | (address + i). Addresses
            // therefore have to stay below 0x10000.
            memory.put(bank << 16 | address + i, words[i]);
        }
    }

    private String words(int bank, int... addresses) {
        StringBuilder sb = new StringBuilder();
        for (int a : addresses) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%04X", memory.getOrDefault(bank << 16 | a, 0)));
        }
        return sb.toString();
    }

    /** The logger configuration words: TID08, TID0F, TID11-12 (UTC), TID1A, TID1B (log_addr). */
    private void logger(int tid08, int tid0f, long utc, int tid1a, int tid1b) {
        tag(2, 0x08, tid08);
        tag(2, 0x0F, tid0f);
        // The UTC value is split into a high word at 0x11 and a low word at 0x12. For example,
        // 65536 is stored as 0001 0000.
        tag(2, 0x11, (int) (utc >> 16), (int) (utc & 0xFFFF));
        tag(2, 0x1A, tid1a, tid1b);
    }

    private static int u16(byte[] f, int i) {
        // Masking each byte with 0xFF stops sign extension, so 0x90 0xAB gives 0x90AB and not a
        // negative number.
        return (f[i] & 0xFF) << 8 | f[i + 1] & 0xFF;
    }

    private byte[] next() {
        request = reader.nextFrame(WAIT_MS);
        assertNotNull("no request", request);
        return request;
    }

    /** Answers the request with these payload bytes (hex) under its own code. */
    private void reply(byte[] f, String hex) {
        PacketModel reply = new PacketModel((byte) 1, f[2]);
        for (byte b : Convert.toBytes(hex.replace(" ", ""))) {
            reply.addPayloadData(b);
        }
        reader.reply(reply.toFrame());
    }

    /** Answers the request from the tag's words, or with the given bytes, and returns its step. */
    private String answer(byte[] f, String hex) {
        // The payload starts at index 5: a 4-byte password (5 to 8), the EPC length (9 to 10) and
        // the EPC from 11. So p points at the bank, with the start at p+1, the count at p+3 and
        // any write data from p+5.
        int p = 11 + u16(f, 9);
        int bank = f[p], address = u16(f, p + 1), count = u16(f, p + 3);
        // 0x46 is the normal write code. Any other code is answered as a read.
        boolean write = f[2] == 0x46;
        StringBuilder data = new StringBuilder();
        for (int w = 0; w < count; w++) {
            if (write) {
                // The word is stored before being read back, so data holds the written value for
                // the step text.
                tag(bank, address + w, u16(f, p + 5 + 2 * w));
            }
            data.append(words(bank, address + w));
        }
        // A given hex string replaces the computed answer and is used to force malformed replies.
        // Otherwise a write is answered with status 00 and a read with its words.
        reply(f, hex != null ? hex : write ? "00" : data.toString());
        // For example, a read of 20 words of bank 2 from 0x08 gives "R2.08x20", and a one-word
        // write of 0000 at 0x40 gives "W2.40=0000".
        return (write ? "W" : "R") + bank + "." + String.format("%02X", address)
                + (write && count == 1 ? "=" + data : "x" + count);
    }

    /** Answers the next n requests. */
    private String steps(int n) {
        // Answers exactly n requests, failing if one fails to arrive within WAIT_MS. It lets a
        // test change tag words mid-flow, such as the state word between the steps of
        // activateTagLogger.
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < n; i++) {
            log.append(i > 0 ? " " : "").append(answer(next(), null));
        }
        return log.toString();
    }

    /** Answers every request until the flow reports its end (any callback but onUpdateLogs). */
    private String run() {
        StringBuilder log = new StringBuilder();
        long end = System.currentTimeMillis() + 2 * WAIT_MS;
        // Also true while events is empty. The loop polls in 20 ms steps and fails after 10 s in
        // total.
        while (events.stream().allMatch(e -> e.startsWith("onUpdateLogs"))) {
            assertTrue("the flow does not end", System.currentTimeMillis() < end);
            byte[] f = reader.nextFrame(20);
            if (f != null) {
                request = f;
                log.append(log.length() > 0 ? " " : "").append(answer(f, null));
            }
        }
        return log.toString();
    }

    /**
     * Waits until the reader thread is done with the replies so far (TemperatureReader clears its
     * state after its callback): it handles a reader-settings reply sent after them.
     */
    private void settle() throws InterruptedException {
        // Replies are handled in order, so once this empty 0xAB reply has raised its callback, all
        // earlier replies have been handled.
        reader.reply(new PacketModel((byte) 1, (byte) 0xAB).toFrame());
        assertTrue(settled.tryAcquire(WAIT_MS, TimeUnit.MILLISECONDS));
    }

    private void expect(String event) throws InterruptedException {
        // Settling after the check keeps a later flow from starting while TemperatureReader still
        // holds state from this one.
        assertEquals(event, events.poll(WAIT_MS, TimeUnit.MILLISECONDS));
        settle();
    }

    /** The flow's last callback, once run() has seen it. */
    private String last() throws InterruptedException {
        // Settles first so that every callback is in, then drains the queue and keeps the newest
        // entry. Returns null if none was recorded.
        settle();
        String e = null;
        while (!events.isEmpty()) {
            e = events.poll();
        }
        return e;
    }

    @Test
    public void activateBAPModeWakesATagWithABattery() throws Exception {
        tag(1, 0x01, 0x0030);
        tag(1, 0x21, 0x0080);
        tr.activateBAPMode(EPC, 0);
        // State word 0x0030: read state, write 0000 to TID 0x40, read the BAP word. With 0x0020,
        // the flow stops after the first read with error 10004.
        assertEquals("R1.01x1 W2.40=0000 R1.21x1", run());
        expect("onActivateBAPMode(true, E2001234)");
        tag(1, 0x01, 0x0020);
        tr.activateBAPMode(EPC, 0);
        assertEquals("R1.01x1", run());
        expect("onResultError(error 10004)");
    }

    @Test
    public void tagStatusBAPStatusAndBAPConfigAreOneWordEach() throws Exception {
        tag(1, 0x01, 0x0038);
        tag(1, 0x21, 0x0880);
        tag(2, 0x1F, 0x016A);
        tr.readTagStatus(EPC, 0);
        assertEquals("R1.01x1", run());
        expect("onReadTagStatus(CONFIGURABLE battery true rtc true, E2001234)");
        tr.readBAPStatus(EPC, 0);
        assertEquals("R1.21x1", run());
        expect("onReadBAPStatus(true, E2001234)");
        tr.readBAPConfig(EPC, 0);
        assertEquals("R2.1Fx1", run());
        expect("onReadBAPConfig(duration 10, E2001234)");

        tr.readTagStatus(EPC, 0);
        // A three-byte reply to a one-word read gives 20002. An empty EPC fails with 30001 before
        // any request is sent.
        answer(next(), "003800");
        expect("onResultError(error 20002)");
        tr.readBAPStatus("", 0);
        expect("onResultError(error 30001)");
        tr.readBAPConfig(EPC, 0);
        answer(next(), "0000 0000");
        expect("onResultError(error 50002)");
    }

    @Test
    public void readLogConfigGivesCountIntervalUtcAndFingerTouchTime() throws Exception {
        logger(0x0100, 0x0038, 65536, 0x0C00, 150);
        // The finger-touch time keeps the low byte of 0xAB12 above 0x3456: 0x123456, which is
        // 1193046. The UTC words 0001 0000 give 65536.
        tag(2, 0x0D, 0xAB12, 0x3456);
        tr.readLogConfig(EPC, 0);
        assertEquals("R2.08x20", run());
        expect("onReadLogConfig(COUNT_2048 INTERVAL_1MIN utc 65536 ft 1193046, E2001234)");
        tr.readLogConfig(EPC, 0);
        // 21 words instead of the 20 requested give 40002.
        answer(next(), "0000".repeat(21));
        expect("onResultError(error 40002)");
    }

    @Test
    public void intervalSampleCountAndTemperatureCodesAreDecoded() throws Exception {
        int[][] codes = {{0xFEFF, 0xFFFF, 0xE3FF}, {0x0100, 0x0060, 0x0400}, {0x0100, 0x0068, 0x0000}};
        StringBuilder got = new StringBuilder();
        for (int[] c : codes) {
            logger(c[0], c[1], 0, c[2], 0);
            tr.readLogConfig(EPC, 0);
            run();
            got.append(last().replace("onReadLogConfig(", "").replace(" utc 0 ft 0, E2001234)", "; "));
        }
        assertEquals("COUNT_512 INTERVAL_8H; COUNT_1024 INTERVAL_7MIN; COUNT_512 INTERVAL_30S; ", got.toString());

        // bits 4-15 of a log word: signed 12 bits in sixteenths of a degree
        logger(0x0100, 0x0038, 0, 0, 2);
        // Bits 4 to 15 of 0x7FFF give 2047/16 = 127.9375, and those of 0x8000 give -2048/16 =
        // -128.0. Records 1 and 2 fall at 60 and 120 s after UTC 0, one interval each.
        tag(3, 160, 0x7FFF, 0x8000);
        tr.readLogs(EPC, 0, false);
        run();
        assertEquals("onReadLogs([1:127.9375@60 2:-128.0@120], OFF_OR_DEEP_SLEEP, E2001234)", last());
    }

    @Test
    public void activateTagLoggerWritesTheConfigurationAndBAPDuration() throws Exception {
        // State 0 with HWSL set: BAP trigger, HWSL cleared, then the configuration
        tag(1, 0x01, 0x0010);
        tag(2, 0x1F, 0x0085);
        logger(0x0100, 0x0077, 0, 0xE000, 0xE096);
        tag(2, 0x10, 0x1234);
        long before = System.currentTimeMillis() / 1000;
        tr.activateTagLogger(EPC, 0, new LogConfig(LogSampleCount.COUNT_1024, LogInterval.INTERVAL_5MIN),
                new BAPConfig(20), true);
        // The state word changes after the trigger write, so the next state read in the flow sees
        // 0x0030.
        assertEquals("R1.01x1 W2.40=0000", steps(2));
        tag(1, 0x01, 0x0030);
        // 0x0085 at TID 0x1F is written back as 0005, then the 24-word configuration block from
        // 0x08 is read and written whole.
        assertEquals("R1.01x1 R2.1Fx1 W2.1F=0005 R2.08x24 W2.08x24", steps(5));
        tag(1, 0x01, 0x0070);
        assertEquals("R1.01x1", run());
        expect("onActivateTagLogger(WAIT_FINGER_TOUCH, E2001234)");
        // TID 0x10 keeps its 0x1234, because the block write returns the words it read. The
        // written UTC must fall between the times taken before and after the call.
        assertEquals("0008 0007 1234 E400 E000 0114", words(2, 0x08, 0x0F, 0x10, 0x1A, 0x1B, 0x1F));
        long utc = Long.parseLong(words(2, 0x11, 0x12).replace(" ", ""), 16);
        assertTrue(utc >= before && utc <= System.currentTimeMillis() / 1000);

        // State 1, HWSL clear, no BAPConfig: the default duration
        tag(1, 0x01, 0x0030);
        tag(2, 0x1F, 0x0000);
        logger(0x0008, 0x0000, 0, 0x0000, 0x0000);
        tr.activateTagLogger(EPC, 0, new LogConfig(LogSampleCount.COUNT_4096, LogInterval.INTERVAL_1MIN), null, false);
        // No BAP trigger step this time, and TID 0x1F becomes 010A without a BAPConfig.
        assertEquals("R1.01x1 R2.1Fx1 R2.08x24 W2.08x24 R1.01x1", run());
        expect("onActivateTagLogger(CONFIGURABLE, E2001234)");
        assertEquals("0100 0038 1C00 010A", words(2, 0x08, 0x0F, 0x1A, 0x1F));

        tag(1, 0x01, 0x00D0);
        tr.activateTagLogger(EPC, 0, new LogConfig(), null, false);
        assertEquals("R1.01x1", run());
        // State 0x00D0 gives 60004 after one read. BAPConfig(32) is rejected with 60008 before any
        // request.
        expect("onResultError(error 60004)");
        tr.activateTagLogger(EPC, 0, new LogConfig(), new BAPConfig(32), false);
        expect("onResultError(error 60008)");
    }

    @Test
    public void resetTagLoggerClearsTheLogAndReturnsToState1() throws Exception {
        tag(1, 0x01, 0x02E5);
        tag(1, 0x21, 0x0880);
        tag(2, 0x09, 0xF123, 0xFFFF, 0xFFFF, 0x1234, 0xABCD, 0x5555, 0x0038, 0xFFFF, 0x0001);
        tag(2, 0x1B, 0xF096);
        tr.resetTagLogger(EPC, 0);
        // The writes are kept in memory, so the final state read sees the 0020 just written and
        // reports CONFIGURABLE.
        assertEquals("R1.01x1 R2.09x19 W2.09x19 R1.01x1 W1.01=02E0 R1.21x1 W1.21=0080 W2.40=0000 W1.01=0020"
                + " R1.01x1", run());
        expect("onResetTagLogger(CONFIGURABLE, E2001234)");
        // For example, F123 becomes 0123, 1234 becomes 1000, and the log_addr word F096 becomes
        // E000.
        assertEquals("0123 0FFF F000 1000 AB00 0000 0038 FFE0 0001 E000",
                words(2, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1B));

        tag(1, 0x01, 0x00C0);
        tr.resetTagLogger(EPC, 0);
        assertEquals("R1.01x1", run());
        expect("onResultError(error 70003)");
    }

    @Test
    public void readLogsReadsTheUserBankInBatchesOrOnlyTheNewest() throws Exception {
        logger(0x0100, 0x0038, 65536, 0x0C00, 61);
        for (int i = 0; i < 61; i++) {
            // (i + 1) << 8 places i + 1 sixteenths-of-a-degree units × 16 in bits 4 to 15, so
            // record i+1 reads i+1 degrees. UTC 65536 plus 60 s per record gives 65596 for record
            // 1.
            tag(3, 160 + i, (i + 1) << 8);
        }
        tag(1, 0x01, 0x00D8);
        tr.readLogs(EPC, 0, false);
        // The first 60 words are read from 0xA0, and the 61st alone at 0xDC (160 + 60). Each batch
        // raises onUpdateLogs with the records read, the count so far and the total.
        assertEquals("R2.08x20 R3.A0x60 R3.DCx1 R1.01x1", run());
        expect("onUpdateLogs([], 0, 61)");
        expect("onUpdateLogs(60 records 1:1.0@65596..60:60.0@69136, 60, 61)");
        expect("onUpdateLogs([61:61.0@69196], 61, 61)");
        expect("onReadLogs(61 records 1:1.0@65596..61:61.0@69196, TEMP_LOGGING, E2001234)");

        tr.readLogs(EPC, 0, true);
        // With newest only, just the last word at 0xDC is read.
        assertEquals("R2.08x20 R3.DCx1 R1.01x1", run());
        expect("onUpdateLogs([], 0, 1)");
        expect("onUpdateLogs([61:61.0@69196], 1, 1)");
        expect("onReadLogs([61:61.0@69196], TEMP_LOGGING, E2001234)");
        assertEquals("[61:61.0@69196]", text(lastArgs[0]));  // the list is the app's to keep

        tag(2, 0x1B, 0xE000);
        tr.readLogs(EPC, 0, false);
        // log_addr 0xE000 gives 90003 after the configuration read.
        assertEquals("R2.08x20", run());
        expect("onResultError(error 90003)");
    }

    @Test
    public void readLogsByIdRangeClampsTheIdsToTheLog() throws Exception {
        logger(0x0100, 0x0038, 0, 0, 4);
        tag(3, 160, 0x0100, 0x0200, 0x0300, 0x0400);
        tag(1, 0x01, 0x00C0);
        int[][] ranges = {{9, 0}, {0, 2}, {2, 3}, {0, 9}, {3, 9}, {3, 2}};
        StringBuilder got = new StringBuilder();
        for (int[] r : ranges) {
            // The id pairs map to the reads shown below. The pair {3, 2} reads no log words.
            tr.readLogs(EPC, 0, r[0], r[1]);
            got.append(run()).append(' ').append(last().replace(", TEMP_LOGGING, E2001234)", "\n"));
        }
        assertEquals("R2.08x20 R3.A0x4 R1.01x1 onReadLogs([1:1.0@60 2:2.0@120 3:3.0@180 4:4.0@240]\n"
                + "R2.08x20 R3.A2x2 R1.01x1 onReadLogs([3:3.0@180 4:4.0@240]\n"
                + "R2.08x20 R3.A1x2 R1.01x1 onReadLogs([2:2.0@120 3:3.0@180]\n"
                + "R2.08x20 R3.A0x4 R1.01x1 onReadLogs([1:1.0@60 2:2.0@120 3:3.0@180 4:4.0@240]\n"
                + "R2.08x20 R3.A2x2 R1.01x1 onReadLogs([3:3.0@180 4:4.0@240]\n"
                + "R2.08x20 R1.01x1 onReadLogs([]\n", got.toString());

        tr.readLogs(EPC, 0, 0, 0);
        // The pair {0, 0} fails with 90002 before any request is sent.
        expect("onResultError(error 90002)");
        assertNull(reader.nextFrame(0));
    }

    @Test
    public void readLogTotalCountGivesLogAddrWithoutTheStopBit() throws Exception {
        tag(2, 0x1B, 0x1096);
        tag(1, 0x01, 0x00E0);
        tr.readLogTotalCount(EPC, 0);
        // 0x1096 is reported as 150 (0x096), without 0x1000.
        assertEquals("R2.1Bx1 R1.01x1", run());
        expect("onReadLogTotalCount(150, LOGGING_ENDED, E2001234)");

        tr.readLogTotalCount("", 0);
        expect("onResultError(error 90007)");
        tr.readLogTotalCount(EPC, 0);
        // A two-word reply to a one-word read gives 90008.
        answer(next(), "1096 0000");
        expect("onResultError(error 90008)");
    }

    @Test
    public void stopLoggingSetsTheStopBitOfALoggingTag() throws Exception {
        tag(1, 0x01, 0x00C0);
        tag(2, 0x1B, 0x0096);
        tr.stopLogging(EPC, 0);
        // The stop write sets 0x1000 over 0x0096, giving 1096.
        assertEquals("R1.01x1 R2.1Bx1 W2.1B=1096", steps(3));
        tag(1, 0x01, 0x00E0);
        assertEquals("R1.01x1", run());
        expect("onStopLogging(LOGGING_ENDED, E2001234)");

        tr.stopLogging("", 0);
        expect("onResultError(error 98001)");
        tr.stopLogging(EPC, 0);
        // Empty EPC gives 98001 and a malformed state reply 98002. A state read of 00E0 gives
        // 98003 after one read, and a malformed final state reply 98004.
        answer(next(), "00C000");
        expect("onResultError(error 98002)");
        tr.stopLogging(EPC, 0);
        assertEquals("R1.01x1", run());
        expect("onResultError(error 98003)");
        tag(1, 0x01, 0x00C0);
        tr.stopLogging(EPC, 0);
        steps(3);
        answer(next(), "00E000");
        expect("onResultError(error 98004)");
    }

    @Test
    public void aPasswordOfTheHighHalfIsSentUnsigned() throws Exception {
        tag(1, 0x01, 0x0038);
        tr.readTagStatus(EPC, 0x90ABCDEF);
        assertEquals("R1.01x1", run());
        // 0x90ABCDEF is a negative int, but the request bytes 5 to 8 must still be 90 AB CD EF,
        // rebuilt from two u16 halves.
        assertEquals(0x90ABCDEF, u16(request, 5) << 16 | u16(request, 7));
        expect("onReadTagStatus(CONFIGURABLE battery true rtc true, E2001234)");
    }
}
