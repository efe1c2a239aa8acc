/*
 * Drives a battery-assisted temperature-logging tag through multi-step command sequences over
 * RFIDManager, with one tag-memory read or write per step. Each public entry point resets the
 * shared state, stores the EPC and password, and issues the first request. The reply comes back
 * through onTagMemoryReceived or onWriteToTagMemorySuccess, which dispatch on currentOp to a
 * handler. That handler parses the bytes and then either issues the next request or reports to
 * TemperatureReaderCallback. Because one singleton holds currentOp and all temp fields, only one
 * flow runs at a time, and starting another abandons the first. Every error path goes through
 * notifyError, whose reset ends the flow.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManagerCallback;

/**
 * Implements RFIDManagerCallback so that read data, write completion and device errors reach the
 * dispatch methods below; nothing arrives until setup has registered the instance.
 */
public class TemperatureReader implements RFIDManagerCallback {

    private static final String TAG = "TemperatureReader";

    // UserBank单次读取的最大字数
    private static final int READ_MAX_WORD = 60;

    // EPC
    private static final int EPC_STORED_PC_ADDR = 0x01;
    private static final int EPC_XPC_ADDR = 0x21;
    /**
     * One 16-bit word per EPC read. Handlers compare data.length with this value times 2 because
     * each reply holds one int per byte, high byte first.
     */
    private static final int EPC_MAIN_READ_WORD_COUNT = 1;
    //EPC XPC_W1 bit11 → Battery_alarm掩码
    private static final int EPC_XPC_INITIAL_BATTERY_ALARM_MASK = 0x800;


    // TID
    private static final int TID08_INTERVAL_CONFIG = 0x08;
    private static final int TID0F_TEMP_INTERVAL = 0x0F;
    private static final int TID11_UTC_H = 0x11;
    private static final int TID12_UTC_L = 0x12;
    private static final int TID1A_SAMPLE_COUNT = 0x1A;
    //TID0D bit0-7  ft_h  起始时间高位
    private static final int TID0D_FT_TIME_H = 0x0D;
    //TID0E bit0-15  ft_l  起始时间  最低 16 位
    private static final int TID0E_FT_TIME_L = 0x0E;
    /**
     * Twenty words starting at TID 0x08 end exactly at TID 0x1B. One request therefore covers the
     * interval, FT time, UTC, sample count and log_addr, and the reply has 40 byte values.
     */
    private static final int TID_CONFIG_READ_WORD_COUNT = 20;
    private static final int TID1F_BAP_CONFIG = 0x1F;
    private static final int TID40_BAP_TRIGGER = 0x40;
    private static final int TID1B_LOG_ADDR = 0x1B;
    //TID1B bit0-12  log_addr  末尾地址
    private static final int TID1B_LOG_ADDR_MASK = 0x1FFF;

    // TID清空（用于Reset）
    private static final int TID09_CLEAR_START = 0x09;
    private static final int TID1B_CLEAR_END = 0x1B;
    /**
     * 0x1B - 0x09 + 1 = 19 words, so the rearm read returns 38 byte values and cleanTID09To1BData
     * walks idx 0 to 18, where idx 18 is TID1B.
     */
    private static final int TID_RESET_READ_WORD_COUNT = TID1B_CLEAR_END - TID09_CLEAR_START + 1;

    // UserBank日志起始地址（0xA0），第n条日志位于起始地址+n-1，log_addr从TID1B读取
    private static final int USER_A0_LOG_START = 160;

    // BAP Trigger Register (0x40)
    private static final int TID40_BAP_TRIGGER_ADDR = 0x40;

    // 合并读取TID08-TID1F的总字数（8~31）
    private static final int TID_INTEGRATE_READ_WORD_COUNT = 24;

    //掩码定义
    //PCState (bit5-7) → 0xE0
    private static final int EPC_STATE_MASK = 0xE0;
    //电池状态 (bit4) → 0x10
    private static final int EPC_BATTERY_MASK = 0x10;
    //电池报警 (bit0-2) → 0x07
    private static final int EPC_ALARM_MASK = 0x07;
    //BAP状态 (xpc_w1 bit7) → 0x80
    private static final int EPC_XPC_BAP_MASK = 0x80;
    // BAP相关掩码
    private static final int BAP_DURATION_MASK = 0x1F;
    //HWSL标志 bit7 (0x80)
    private static final int TID1F_HWSL_MASK = 0x80;
    //log_addr bit0-12 (0x1FFF)
    private static final int LOG_ADDR_VALID_MASK = 0x1FFF;
    //09
    private static final int TID09_ALARM_DELAY_MASK = 0xF000;
    //0A
    private static final int TID0A_ALARM_DELAY_MASK = 0xF000;
    //0B
    private static final int TID0B11_BIT_MASK =0x0FFF;
    //0C
    private static final int TID0C11_BIT_MASK = 0x0FFF;
    //0D
    private static final int TID0D_BIT07_MASK = 0x00FF;
    //10
    private static final int TID10_ALARM_MASK = 0x1F;
    //xpc_w1 bit9 → 0x200
    private static final int EPC_SSWL_BIT_MASK = 0x200;


    // 协议固定值
    private static final int TID40_BAP_WRITE_VALUE = 0x0000;
    // 以下为相对TID08的字节偏移
    private static final int TID08_OFFSET = 0;
    /**
     * Index of a TID word inside a reply that starts at TID08, with two array entries per word.
     * TID0F is (0x0F - 0x08) * 2 = 14, so its value is entries 14 and 15.
     */
    private static final int TID0F_OFFSET = (TID0F_TEMP_INTERVAL - TID08_INTERVAL_CONFIG) * 2;
    /**
     * TID1A sits at index (0x1A - 0x08) * 2 = 36, which both the 20-word and the 24-word reads
     * contain.
     */
    private static final int TID1A_OFFSET = (TID1A_SAMPLE_COUNT - TID08_INTERVAL_CONFIG) * 2;
    /**
     * TID1B sits at index 38, the last word of the 20-word config read.
     */
    private static final int TID1B_OFFSET = (TID1B_LOG_ADDR - TID08_INTERVAL_CONFIG) * 2;
    /**
     * TID1F sits at index 46. That index exists only in the 24-word integrated read (48 values),
     * not in the 20-word config read.
     */
    private static final int TID1F_OFFSET = (TID1F_BAP_CONFIG - TID08_INTERVAL_CONFIG) * 2;

    // 温度间隔配置码表
    private static final int[] LOW_INTERVALS = {1, 5, 10, 15, 20, 25, 30, 60, 120, 180, 240, 360, 420};
    /**
     * HIGH_INTERVALS has 16 entries, so any 4-bit interval code from TID0F indexes it.
     * LOW_INTERVALS has only 13, and the readers map low-mode codes 13 to 15 to 0 seconds instead
     * of indexing past its end.
     */
    private static final int[] HIGH_INTERVALS = {300, 600, 900, 1200, 1500, 1800, 2100, 2400, 3600, 7200, 10800, 14400, 18000, 21600, 25200, 28800};

    // 操作类型枚举（统一定义所有操作）
    private enum OpusOpType {
        /**
         * None means no flow is in progress. A reply arriving while currentOp is None falls to the
         * default branch of either dispatch switch and is reported as an unknown operation.
         */
        None,
        // BAP模式
        BAP_ReadEPCCheckBattery,    // 读取EPC
        BAP_WriteTIDTrigger,        // 触发BAP模式
        BAP_ReadEPCConfirm,         // 确认BAP状态

        // 读取Tag状态
        ReadTagStatus_ReadEPC,      // 读取EPC

        // 读取BAP状态
        ReadBAPStatus_ReadEPCXPC,   // 读取EPC XPC字段

        // 读取温度日志配置
        ReadLogConfig_ReadTID,      // 读取TID08~TID1B
        // 读取BAP配置
        ReadBAPConfig_ReadTID,      // 读取TID1F

        // 激活温度日志
        Activate_ReadEPCState,      // 读取初始EPC状态
        /**
         * State0 goes through Activate_TriggerBAP and Activate_ReadEPCAfterBAP before
         * Activate_ReadHWSLStatus, while State1 starts at Activate_ReadHWSLStatus.
         * Activate_WriteHWSLDisable runs only when HWSL is set. Every branch then does the
         * integrated read, the single combined write tracked as Activate_WriteUTC, and the confirm
         * read.
         */
        Activate_TriggerBAP,        // 写入TID40触发BAP
        Activate_ReadEPCAfterBAP,   // 唤醒后读取EPC状态
        Activate_ReadHWSLStatus,    // 读取HWSL标志位
        Activate_WriteHWSLDisable,  // 取消HWSL激活（仅处理成功写入TID1F）
        Activate_ReadTIDIntegrate,  // 整合读取TID08~TID1F（24个字）
        Activate_WriteUTC,          // 写入UTC时间（仅处理成功写入TID）
        Activate_ReadEPCConfirm,    // 确认最终激活状态

        // 读取日志（适配整合读取 + 只读最新日志）
        ReadLogs_ReadTIDConfig,     // 读取TID08~TID1B
        /**
         * Repeats once per batch until all requested USER words have arrived.
         */
        ReadLogs_ReadUserData,      // 读取UserBank数据
        ReadLogs_ReadEPCState,      // 读取EPC状态

        ReadLogTotalCount_ReadTID1B,    // 读取TID1B
        ReadLogTotalCount_ReadEPCState, // 确认EPC状态

        // 停止日志
        StopLogging_ReadEPCState,   // 读取EPC状态
        StopLogging_ReadTID1B,      // 读取TID1B地址
        StopLogging_WriteTID1B,     // 写入TID1B
        StopLogging_ReadEPCConfirm, // 确认停止状态

        // 重置为初始状态
        Rearm_ReadEPCStateCheck,    // 确认State7
        /**
         * Rearm steps run strictly in this order: state check, TID09-1B read and write, EPC01 read
         * and write, EPC21 read and write, TID40 write, StoredPC write, confirm read. Each write
         * success names the next step.
         */
        Rearm_ReadTID09To1B,        // 读取TID09不变数据→清空→写入TID09-1B
        Rearm_WriteTID09To1B,       // 写入清空后的TID09-1B
        Rearm_ReadEPC01,            // 读取EPC01→清Reserved→写入EPC01
        Rearm_WriteEPC01,           // 写入清Reserved后的EPC01
        Rearm_ReadEPC21,            // 读取EPC21→清Battery_alarm→写入EPC21
        Rearm_WriteEPC21,           // 写入清Battery_alarm后的EPC21
        Rearm_WriteTID40StartBAP,   // 写入TID40启动BAP
        Rearm_WriteEPCSetState1,    // 写入EPC StoredPC→设置State1
        Rearm_ReadEPCStateConfirm   // 确认State1
    }

    // 状态变量
    private OpusOpType currentOp = OpusOpType.None;
    /**
     * EPC and access password of the tag the current flow targets. startRead and startWrite pass
     * both on every request, so they must be set before the first request goes out.
     */
    private String currentEPC;
    private int currentPwd;
    /**
     * Activation fills these from the caller's arguments. Log reading replaces tempLogConfig with
     * values parsed from the tag, and both log parsers read its start time and interval.
     */
    private BAPConfig tempBAPConfig;
    private LogConfig tempLogConfig;
    private boolean tempEnableFT;
    //日志地址（log_addr）
    private int tempLogAddr;
    //只读最新一条日志
    private boolean tempReadOnlyLatestLog;
    //读取到的日志缓存
    private final List<LogRecord> tempLogCache = new ArrayList<>();
    // 保存EPC 01数据用于重置时写回State1
    private int[] tempEPC01Data;
    // 多读临时变量
    private int tempTotalWordCount;
    /**
     * tempReadWordCount counts the words received so far against the target in tempTotalWordCount.
     * The batch loop stops once the count reaches the target.
     */
    private int tempReadWordCount;
    /**
     * All batches' byte values joined in read order, two entries per log word, so word n of the
     * whole read sits at index 2n.
     */
    private int[] tempAllUserData;
    /**
     * USER bank word address of the next batch. It advances by the number of words each batch
     * actually returned.
     */
    private int tempCurrentReadAddr;
    // 范围读取参数
    private int rangeStartParam;
    /**
     * In range mode rangeStartParam is overwritten with the clamped first log ID, and both parsers
     * number records from it.
     */
    private int rangeEndParam;
    /**
     * Selects range numbering over the readOnlyLatest and full-read numbering in both parsers.
     */
    private boolean isRangeReadMode;
    // 回调接口
    private TemperatureReaderCallback callback;
    /**
     * The single shared instance; every flow field lives on it, so a second flow started before
     * the first finishes replaces currentOp and the temp fields.
     */
    private static TemperatureReader instance;

    /**
     * Creates the instance on the first call and returns the same object afterwards. The private
     * constructor leaves this as the only way to obtain one.
     */
    public static TemperatureReader getInstance() {
        if (instance == null) {
            instance = new TemperatureReader();
        }
        return instance;
    }

    private TemperatureReader() {
    }

    /**
     * Registers this instance with RFIDManager so read, write and error events reach the dispatch
     * methods, then clears any leftover state. Call it before starting any flow.
     */
    public void setup() {
        RFIDManager.getInstance().setCallback(this);
        resetTempVariables();
    }

    /**
     * Returns every flow field to its idle value, including currentOp = None. It runs at the start
     * of each public flow, after each final callback and inside notifyError. The registered
     * callback is left in place.
     */
    public void resetTempVariables() {
        currentOp = OpusOpType.None;
        currentEPC = null;
        currentPwd = 0;
        tempBAPConfig = null;
        tempLogConfig = null;
        tempEnableFT = false;
        tempLogAddr = 0;
        tempReadOnlyLatestLog = false;
        tempLogCache.clear();
        tempEPC01Data = null;
        resetMultiReadTempVars();
        isRangeReadMode = false;
        rangeStartParam = 0;
        rangeEndParam = 0;
    }

    /**
     * Uses an empty array rather than null, so the next batch can be appended through
     * tempAllUserData.length without a null check.
     */
    private void resetMultiReadTempVars() {
        tempTotalWordCount = 0;
        tempReadWordCount = 0;
        tempAllUserData = new int[0];
        tempCurrentReadAddr = 0;
    }

    public void setCallback(TemperatureReaderCallback callback) {
        this.callback = callback;
    }

    // 核心工具：发起读取操作（统一入口）
    private void startRead(RFIDConst.MemoryBank memoryBank,
                           int startAddress,
                           int wordCount,
                           OpusOpType targetOp) {
        // currentOp is set before the request is sent because the reply handler dispatches on it.
        // targetOp therefore decides which handler receives the data.
        currentOp = targetOp;
        RFIDManager.getInstance().readTagMemory(
                currentPwd & 0xFFFFFFFFL, currentEPC, memoryBank,
                RFIDConst.ReadMemoryType.NORMAL,
                startAddress, wordCount, 0
        );
    }

    // 核心工具：发起写入操作（统一入口）
    private void startWrite(RFIDConst.MemoryBank memoryBank,
                            int startAddress,
                            byte[] writeData,
                            OpusOpType targetOp) {
        // Same ordering rule as startRead: onWriteToTagMemorySuccess picks the next step from the
        // currentOp set here, so each write names the step that follows it.
        currentOp = targetOp;
        RFIDManager.getInstance().writeTagMemory(
                currentPwd & 0xFFFFFFFFL, currentEPC, memoryBank,
                RFIDConst.WriteMemoryType.NORMAL,
                startAddress, writeData, 0
        );
    }

    /**
     * BAP模式激活
     *
     * <pre>
     * 流程：读取EPC->检查电池->写TID40触发->确认BAP状态
     * 注意：BAP触发写入成功后读取EPC XPC确认
     * </pre>
     *
     * @param epc 标签EPC
     * @param password 访问密码
     */
    public void activateBAPMode(String epc, int password) {
        // The reset abandons any flow still in progress. EPC and password are stored before the
        // empty check, and notifyError resets them again on that path, so the extra reset after it
        // leaves the same idle state.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        // A null or empty EPC ends the flow before any tag access. The error carries the
        // description of the step that would have run first.
        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.BAP_ReadEPCCheckBattery));
            resetTempVariables();
            return;
        }
        // 第一步：读取EPC第一个字（检查电池状态）
        startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1, OpusOpType.BAP_ReadEPCCheckBattery);
    }
    //ReadTagStatus_ReadEPC
    public void readTagStatus(String epc, int password) {
        // Single-step flow: one StoredPC read, after which handleReadTagStatus reports the state,
        // battery and RTC bits.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorTagStatusEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadTagStatus_ReadEPC));
            resetTempVariables();
            return;
        }

        // 读取EPC第一个字
        startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1, OpusOpType.ReadTagStatus_ReadEPC);
    }
    //ReadBAPStatus_ReadEPCXPC
    public void readBAPStatus(String epc, int password) {
        // Single-step flow reading XPC word 0x21; handleReadBAPStatusReadEPCXPC reports only its
        // bit7.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPStatusEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadBAPStatus_ReadEPCXPC));
            resetTempVariables();
            return;
        }

        // 读取XPC第一个字
        startRead(RFIDConst.MemoryBank.EPC, EPC_XPC_ADDR, 1, OpusOpType.ReadBAPStatus_ReadEPCXPC);
    }
    //ReadLogConfig_ReadTID
    public void readLogConfig(String epc, int password) {
        // Single-step flow reading TID08 to TID1B in one 20-word request, decoded by
        // handleReadLogConfig.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogConfigEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadLogConfig_ReadTID));
            resetTempVariables();
            return;
        }

        // 读取TID08~TID1B（20字）
        startRead(RFIDConst.MemoryBank.TID, TID08_INTERVAL_CONFIG,
                TID_CONFIG_READ_WORD_COUNT, OpusOpType.ReadLogConfig_ReadTID);
    }
    //ReadBAPConfig_ReadTID
    public void readBAPConfig(String epc, int password) {
        // Single-step flow reading only TID1F; bits 0-4 of that word are the BAP duration.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPConfigEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadBAPConfig_ReadTID));
            resetTempVariables();
            return;
        }

        // 读取TID1F
        startRead(RFIDConst.MemoryBank.TID, TID1F_BAP_CONFIG,
                1, OpusOpType.ReadBAPConfig_ReadTID);
    }
    //激活标签日志记录
    public void activateTagLogger(String epc, int password, LogConfig logConfig,
                                  BAPConfig bapConfig, boolean enableFT) {
        // Runs up to eight tag operations in sequence: a StoredPC read, an optional BAP trigger
        // and re-read, a TID1F read, an optional HWSL clear, the 24-word TID read, one combined
        // TID write, and a confirm read.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;
        // Null configs are replaced with default-constructed ones, so later getters have an object
        // to call. The interval, sample count and duration then come from those defaults.
        this.tempLogConfig = logConfig != null ? logConfig : new LogConfig();
        this.tempBAPConfig = bapConfig != null ? bapConfig : new BAPConfig();
        this.tempEnableFT = enableFT;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.Activate_ReadEPCState));
            resetTempVariables();
            return;
        }
        // BAP时长校验（0-31，必须）
        int duration = tempBAPConfig.getDuration();
        // The duration is ORed unshifted into TID1F bits 0-4 later, so it must fit
        // BAP_DURATION_MASK. For example, 40 (0x28) would also set bit5 and is rejected here.
        boolean isDurationValid = duration >= 0 && duration <= BAP_DURATION_MASK;

        if (!isDurationValid) {
            String errorMsg = String.format("BAP duration invalid (requires 0-31 seconds, current %d seconds)",
                    tempBAPConfig.getDuration());
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateBAPDurationInvalid,
                    errorMsg, getOpTypeDesc(OpusOpType.Activate_ReadEPCState));
            resetTempVariables();
            return;
        }
        // 第一步：读取EPC StoredPC（检查初始状态）
        startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1, OpusOpType.Activate_ReadEPCState);
    }
    //重置标签日志
    public void resetTagLogger(String epc, int password) {
        // Rearm flow; its first read checks that logging has ended before any memory is changed.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.Rearm_ReadEPCStateCheck));
            resetTempVariables();
            return;
        }

        // 第一步：读取EPC（确认当前是否为State7）
        startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1, OpusOpType.Rearm_ReadEPCStateCheck);
    }
    /**
     * 读取日志核心逻辑
     */
    public void readLogs(String epc, int password, boolean readOnlyLatest) {
        // 初始化临时变量
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;
        // true selects a one-word read of the newest entry; false reads every entry starting at
        // USER address 160.
        this.tempReadOnlyLatestLog = readOnlyLatest;
        //ReadLogs_ReadTIDConfig
        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadLogs_ReadTIDConfig));
            resetTempVariables();
            return;
        }

        // 第一步：读取TID08~TID1B
        startRead(RFIDConst.MemoryBank.TID, TID08_INTERVAL_CONFIG,
                TID_CONFIG_READ_WORD_COUNT, OpusOpType.ReadLogs_ReadTIDConfig);
    }
    // 范围读取重载接口
    /**
     * 按范围读取日志的核心方法
     * @param epc 标签EPC
     * @param password 访问密码
     * @param rangeStart 起始日志ID（见规则）
     * @param rangeEnd 结束日志ID或读取条数（见规则）
     * <pre>
     *                                规则：
     *                                1 rangeStart>0 && rangeEnd==0：读取ID1~rangeStart的所有历史日志（时间从早到晚）
     *                                2 rangeStart==0 && rangeEnd>0：读取最新的rangeEnd条数据（时间从早到晚）
     *                                3 rangeStart>0 && rangeEnd>0：读取ID rangeStart~rangeEnd的连续历史数据（时间从早到晚）
     *                            注：日志ID即buffer中顺序存储的顺序，日志ID越大，时间越晚（传ID1-N即可）
     *                                同时传0,0 → 返回错误，全量读取请使用另一重载方法
     *                            </pre>
     *
     */
    public void readLogs(String epc, int password, int rangeStart, int rangeEnd) {
        // 初始化临时变量
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;
        // Range mode is flagged before validation. The bounds are clamped later, once log_addr is
        // known from the tag.
        this.isRangeReadMode = true;
        this.rangeStartParam = rangeStart;
        this.rangeEndParam = rangeEnd;
        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadLogs_ReadTIDConfig));
            resetTempVariables();
            return;
        }
        // 同时传0,0无意义 → 返回错误
        if (rangeStart == 0 && rangeEnd == 0) {
            // Both zero is rejected before any tag access. Every other pair is accepted here and
            // resolved against log_addr in handleReadLogsTIDConfig.
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadInvalidRange,
                    "rangeStart and rangeEnd cannot both be 0." +
                            "Use readLogs(String epc, int password, boolean readOnlyLatest) for full read.",
                    getOpTypeDesc(OpusOpType.ReadLogs_ReadTIDConfig));
            return;
        }
        // 第一步：读取TID08~TID1B
        startRead(RFIDConst.MemoryBank.TID, TID08_INTERVAL_CONFIG,
                TID_CONFIG_READ_WORD_COUNT, OpusOpType.ReadLogs_ReadTIDConfig);
    }
    //读取日志总数（仅读取TID1B）ReadLogTotalCount_ReadTID1B ReadLogTotalCount_ReadEPCState
    public void readLogTotalCount(String epc, int password) {
        // Two-step flow: TID1B supplies log_addr, then StoredPC is read so the count is reported
        // together with the logger state.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadTotalCountEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.ReadLogTotalCount_ReadTID1B));
            resetTempVariables();
            return;
        }

        // 读取TID1B（log_addr）
        startRead(RFIDConst.MemoryBank.TID, TID1B_LOG_ADDR,
                1, OpusOpType.ReadLogTotalCount_ReadTID1B);
    }
    //停止日志记录StopLogging_ReadEPCState
    public void stopLogging(String epc, int password) {
        // Stop flow: require the logging state, read TID1B, set its bit12, then confirm the state.
        resetTempVariables();
        this.currentEPC = epc;
        this.currentPwd = password;

        if (epc == null || epc.isEmpty()) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogStopEmptyEPC,
                    "EPC is empty", getOpTypeDesc(OpusOpType.StopLogging_ReadEPCState));
            resetTempVariables();
            return;
        }

        // 第一步：读取EPC StoredPC（检查状态）
        startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                OpusOpType.StopLogging_ReadEPCState);
    }
    // =====================================
    // 回调方法（SDK标准）
    // =====================================
    @Override
    public void onTagMemoryReceived(int[] data) {
        // An empty reply ends whatever flow is pending, because notifyError also resets currentOp
        // to None.
        if (data == null || data.length == 0) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorEmptyReadData,
                    "Read data is empty", getOpTypeDesc(currentOp));
            return;
        }

        // 按操作类型分发读取后回调
        switch (currentOp) {
            // Only read steps appear here. A write step or None in currentOp lands in default,
            // which reports an unknown read and resets.
            case BAP_ReadEPCCheckBattery:
                handleBAPCheckBattery(data);
                break;
            case BAP_ReadEPCConfirm:
                handleBAPReadEPCConfirm(data);
                break;
            case ReadTagStatus_ReadEPC:
                handleReadTagStatus(data);
                break;
            case ReadBAPStatus_ReadEPCXPC:
                handleReadBAPStatusReadEPCXPC(data);
                break;
            case ReadLogConfig_ReadTID:
                handleReadLogConfig(data);
                break;
            case ReadBAPConfig_ReadTID:
                handleReadBAPConfig(data);
                break;
            case Activate_ReadEPCState:
                handleActivateReadEPCState(data);
                break;
            case Activate_ReadEPCAfterBAP:
                handleActivateReadEPCAfterBAP(data);
                break;
            case Activate_ReadHWSLStatus:
                handleActivateReadHWSLStatus(data);
                break;
            case Activate_ReadTIDIntegrate:
                handleActivateReadTIDIntegrate(data);
                break;
            case Activate_ReadEPCConfirm:
                handleActivateReadEPCConfirm(data);
                break;
            case ReadLogs_ReadTIDConfig:
                handleReadLogsTIDConfig(data);
                break;
            case ReadLogs_ReadUserData:
                handleReadLogsUserData(data);
                break;
            case ReadLogs_ReadEPCState:
                handleReadLogsEPCState(data);
                break;
            case ReadLogTotalCount_ReadTID1B:
                handleReadLogTotalCountReadTID1B(data);
                break;
            case ReadLogTotalCount_ReadEPCState:
                handleReadLogTotalCountEPCState(data);
                break;
            case StopLogging_ReadEPCState:
                handleStopLoggingReadEPCState(data);
                break;
            case StopLogging_ReadTID1B:
                handleStopLoggingReadTID1B(data);
                break;
            case StopLogging_ReadEPCConfirm:
                handleStopLoggingReadEPCConfirm(data);
                break;
            case Rearm_ReadEPCStateCheck:
                handleRearmReadEPCStateCheck(data);
                break;
            case Rearm_ReadTID09To1B:
                handleRearmReadTID09To1B(data);
                break;
            case Rearm_ReadEPC01:
                handleRearmReadEPC01(data);
                break;
            case Rearm_ReadEPC21:
                handleRearmReadEPC21(data);
                break;
            case Rearm_ReadEPCStateConfirm:
                handleRearmReadEPCStateConfirm(data);
                break;
            // Reached when a read reply arrives while a write step or no step is pending.
            default:
                notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorUnknownReadOp,
                        String.format("Unknown read operation: %s", currentOp.name()),
                        getOpTypeDesc(currentOp));
        }
    }

    @Override
    public void onWriteToTagMemorySuccess() {
        // 按操作类型分发写入后回调
        switch (currentOp) {
            // Each case issues the next request of its flow. Read steps and None fall to the
            // default error.
            case BAP_WriteTIDTrigger:
                // BAP触发写入成功→读取EPC XPC（确认BAP状态）
                startRead(RFIDConst.MemoryBank.EPC, EPC_XPC_ADDR, 1, OpusOpType.BAP_ReadEPCConfirm);
                break;
            case Activate_TriggerBAP:
                // BAP触发写入成功→读取EPC（唤醒后状态确认）
                startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1, OpusOpType.Activate_ReadEPCAfterBAP);
                break;
            case Activate_WriteHWSLDisable:
                // HWSL关闭写入成功→读取TID08-TID1F（整合配置）
                startRead(RFIDConst.MemoryBank.TID, TID08_INTERVAL_CONFIG,
                        TID_INTEGRATE_READ_WORD_COUNT, OpusOpType.Activate_ReadTIDIntegrate);
                break;
            case Activate_WriteUTC:
                // UTC时间写入成功→读取EPC StoredPC（确认激活状态）
                startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                        OpusOpType.Activate_ReadEPCConfirm);
                break;
            case StopLogging_WriteTID1B:
                // 停止记录写入成功→读取EPC StoredPC（确认状态）
                startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                        OpusOpType.StopLogging_ReadEPCConfirm);
                break;
            // Rearm continues with EPC word 0x01 once the cleaned TID block has been written.
            case Rearm_WriteTID09To1B: // TID09-1B写入成功 → 读取EPC01
                startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                        OpusOpType.Rearm_ReadEPC01);
                break;
            case Rearm_WriteEPC01: // EPC01写入成功 → 读取EPC21
                startRead(RFIDConst.MemoryBank.EPC, EPC_XPC_ADDR, 1,
                        OpusOpType.Rearm_ReadEPC21);
                break;
            // Writes 0x0000 to TID40 during rearm, the same value the BAP and activation flows
            // write to trigger BAP.
            case Rearm_WriteEPC21: // EPC21写入成功 → 写TID40（0x0000）
                startWrite(RFIDConst.MemoryBank.TID, TID40_BAP_TRIGGER_ADDR,
                        splitIntToByteArray(TID40_BAP_WRITE_VALUE), OpusOpType.Rearm_WriteTID40StartBAP);
                break;
            // Builds the new StoredPC from tempEPC01Data, which handleRearmReadEPC01 saved two
            // steps earlier.
            case Rearm_WriteTID40StartBAP: // TID40写入成功 → 写EPC01设置State1
                handleRearmWriteTID40StartBAP();
                break;
            case Rearm_WriteEPCSetState1: // 写入EPC01→读取EPC确认State1
                startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                        OpusOpType.Rearm_ReadEPCStateConfirm);
                break;
            default:
                notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorUnknownWriteOp,
                        String.format("Unknown write operation: %s", currentOp.name()), getOpTypeDesc(currentOp));
        }

    }

    @Override
    public void onRFIDManagerError(String message) {
        // Device errors are reported against whatever step was pending and end the flow through
        // notifyError's reset.
        notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorDeviceError,
                String.format("Device error: %s", message), getOpTypeDesc(currentOp));
    }

    // =================================PC==================================
    // 转换工具（大端序拼接与拆分）
    // =================================PC==================================

    /**
     * 将多个字节值（int 数组）拼接为一个 int 数值
     * 规则：按数组顺序，第一个元素为最高位字节，后续依次拼接（大端序）
     * @param data 输入的字节值数组，元素范围 0~255（对应 0x00~0xFF）
     * @return 拼接后的 int 数值
     * @throws IllegalArgumentException 当数组为 null 或长度不在 1~4 之间时抛出
     * @throws ArithmeticException 拼接结果超出 int 有效范围时抛出
     */
    private int combineBytesToInt(int[] data) {
        // The input holds one int per byte, as tag reads deliver it; every caller here passes
        // exactly two entries.
        if (data == null) {
            throw new IllegalArgumentException("字节数组不能为空");
        }
        int byteCount = data.length;
        if (byteCount < 1 || byteCount > 4) {
            throw new IllegalArgumentException("字节数组长度必须为1~4（int仅32位），当前长度：" + byteCount);
        }

        // Example: {0x12, 0x34} gives 0x12 first, then (0x12 << 8) | 0x34 = 0x1234.
        int result = 0;
        for (int i = 0; i < byteCount; i++) {
            // 取数组元素的低8位（屏蔽超出0~255的高位，避免误差）
            int byteVal = data[i] & 0xFF;

            // 计算当前字节的基准位数（大端序：i=0 为最高位，基准位数 8*(byteCount-1)）
            // 例如：3字节时，i=0 基准16位，i=1 基准8位，i=2 基准0位；2字节时，i=0 基准8位，i=1 基准0位
            int shiftBits = 8 * (byteCount - 1 - i);

            // 拼接前检查：如果左移后会超出int正数范围，抛出溢出异常
            if (shiftBits > 0 && byteVal > 0) {
                // 判断：result 左移后的值是否超出 int 最大值（Integer.MAX_VALUE）
                if (result > (Integer.MAX_VALUE >> shiftBits)) {
                    // Throws rather than letting result wrap to a negative value when the next
                    // shift would exceed Integer.MAX_VALUE.
                    throw new ArithmeticException(
                            "拼接过程中超出int范围，当前字节：" + data[i]
                    );
                }
            }

            // 核心拼接逻辑：先左移8位，再合并当前字节
            result = (result << 8) | byteVal;
        }
        return result;
    }

    /**
     * 将 int 的低16位拆分为 2 字节的字节数组（大端序）
     * 示例：20000（0x4E20）→ 拆分结果：new byte[]{(byte)0x4E, (byte)0x20}
     */
    private byte[] splitIntToByteArray(int value) {
        // Only the low 16 bits survive: 0x12345 yields {0x23, 0x45}. Callers must therefore keep
        // values within one word.
        byte[] bytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            // 从高位字节开始拆分：i=0 取高8位（20000>>8=78=0x4E），i=1 取低8位（20000&0xFF=32=0x20）
            int shiftBits = 8 * (1 - i); // i=0 移8位，i=1 移0位
            bytes[i] = (byte) ((value >> shiftBits) & 0xFF);
        }
        return bytes;
    }

    /**
     * 获取用户数据的实际温度值
     * @param raw16Data 16位原始数据（bit4-15为12位有符号温度值）
     * @return 换算后的实际温度值
     */
    private double tempFromRaw(int raw16Data) {
        // Bits 4-15 hold a 12-bit two's-complement reading in sixteenths. Raw 0x0190 gives 0x019 =
        // 25, and 25 / 16 = 1.5625.
        int temp12Bit = (raw16Data >> 4) & 0xFFF;
        // Codes 2048 and above are negative: raw 0xFF00 gives 0xFF0 = 4080, and 4080 - 4096 = -16,
        // so the result is -1.0.
        int totalTempValue = temp12Bit >= 2048 ? temp12Bit - 4096 : temp12Bit;
        return (totalTempValue / 16.0);
    }

    //====================================================================
    // 私有处理方法
    //====================================================================

    /**
     * 处理BAP触发前的电池状态
     * 逻辑与readTagStatus一致：检查电池是否安装，未安装则返回错误，已安装则继续写入触发码
     * @param data EPC数据（第一个字）
     */
    private void handleBAPCheckBattery(int[] data) {
        // EPC StoredPC字段为2字节（16位）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPInvalidEPCDataLength,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.BAP_ReadEPCCheckBattery));
            return;
        }

        // 拼接2字节（16位）
        int epcValue = combineBytesToInt(data);

        // 电池安装状态（bit4 → 0x10）：1=已安装
        boolean isBatteryInstalled = (epcValue & EPC_BATTERY_MASK) != 0;

        // 电池未安装时返回错误
        if (!isBatteryInstalled) {
            // Only bit4 gates the trigger; alarm bits 0-2 are not checked. StoredPC 0x0030
            // proceeds to the TID40 write, while 0x0020 ends the flow without writing.
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPBatteryNotInstalled,
                    "Battery not installed or battery failed (BAP mode depends on battery)",
                    getOpTypeDesc(OpusOpType.BAP_ReadEPCCheckBattery));
            return;
        }

        // 电池已安装，写入TID40触发BAP
        startWrite(RFIDConst.MemoryBank.TID, TID40_BAP_TRIGGER_ADDR,
                splitIntToByteArray(TID40_BAP_WRITE_VALUE), OpusOpType.BAP_WriteTIDTrigger);
    }

    /**
     * 处理BAP状态确认（读取XPC）
     * 提取xpc_w1的bit7（0x80）判断标签是否处于BAP状态
     * @param data EPC XPC数据
     */
    private void handleBAPReadEPCConfirm(int[] data) {
        // EPC XPC字段为2字节（16位）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPInvalidXPCDataLength,
                    "EPC XPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.BAP_ReadEPCConfirm));
            return;
        }

        // 拼接2字节（16位）
        int xpcValue = combineBytesToInt(data);

        // 提取bit7（0x80）
        boolean isBAPTag = (xpcValue & EPC_XPC_BAP_MASK) != 0;

        // 回调BAP状态
        if (callback != null) {
            // A clear bit7 after the trigger is reported as false through the callback, not as an
            // error.
            callback.onActivateBAPMode(isBAPTag, currentEPC);
        }
        resetTempVariables();
    }
    /**
     * 处理BAP状态读取（Read BAP Status）
     * 逻辑：读取EPC XPC字段 → 校验长度 → 提取bit7标识BAP状态 → 通过回调返回结果
     * 注：XPC字段为16位，bit7（0x80）标识是否处于BAP状态
     * @param data EPC XPC字段数据
     */
    private void handleReadBAPStatusReadEPCXPC(int[] data) {
        // 1. 校验数据长度（EPC XPC字段为2字节，必须严格匹配）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPStatusInvalidXPCData,
                    "EPC XPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.ReadBAPStatus_ReadEPCXPC));
            return;
        }
        // 2. 提取bit7，标识标签是否处于BAP状态
        boolean isBAPTag = (combineBytesToInt(data) & EPC_XPC_BAP_MASK) != 0;
        // 3. 通过回调返回结果给应用层
        if (callback != null) {
            // Only bit7 counts: XPC 0x0080 reports true, and 0x0800 reports false.
            callback.onReadBAPStatus(isBAPTag, currentEPC);
        }
        // 4. 重置临时变量，准备下一次操作
        resetTempVariables();
    }
    /**
     * 处理Tag状态解析
     * <pre>
     * EPC StoredPC数据格式(16bit)：
     *                                bit5-7：PC State
     *                                bit4：电池安装状态
     *                                bit3：RTC供电状态
     *                                bit0-2：电池报警标志位
     * </pre>
     * @param data EPC数据（第一个字）
     */
    private void handleReadTagStatus(int[] data) {
        // EPC StoredPC字段为2字节
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorTagStatusInvalidEPCData,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.ReadTagStatus_ReadEPC));
            return;
        }
        // 拼接2字节
        int epcValue = combineBytesToInt(data);

        // 提取PC state，直接取bit5-7
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;

        // 状态解析
        boolean isBatteryInstalled = (epcValue & EPC_BATTERY_MASK) != 0;
        // Bit3 of StoredPC is the RTC-powered flag. For example, 0x0038 gives PC State 1 with
        // battery installed and RTC powered.
        boolean isRTCPowered = (epcValue & 0x08) != 0;

        LoggerState state = LoggerState.fromValue(stateVal);

        if (callback != null) {
            callback.onReadTagStatus(new TagStatus(state, isBatteryInstalled, isRTCPowered), currentEPC);
        }
        resetTempVariables();
    }
    /**
     * 处理读取TagLogger配置信息
     * <pre>
     *                                 配置结构如下：
     *                                +--------------------+--------------------+--------------------+--------------------+
     *                                | TID08              | TID0F              | TID11              | TID12              |
     *                                | interval_config    | temp_interval      | UTC_H              | UTC_L              |
     *                                +--------------------+--------------------+--------------------+--------------------+
     *                                | TID1A              |
     *                                | sample_count       |
     *                                +--------------------+
     *                                温度间隔说明（TID08 bit8）：
     *                                0：高间隔模式（参考 HIGH_INTERVALS），单位（s）
     *                                1：低间隔模式（参考 LOW_INTERVALS），单位（s）
     * </pre>
     * @param data TID08~TID1B数据（20字）
     */
    private void handleReadLogConfig(int[] data) {
        // 严格校验返回数据长度（必须是40字节：20字×2字节/字）
        if (data.length != TID_CONFIG_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogConfigInvalidTIDData,
                    String.format("TID configuration data invalid (requires %d bytes, actual %d bytes)",
                            TID_CONFIG_READ_WORD_COUNT * 2, data.length),
                    getOpTypeDesc(OpusOpType.ReadLogConfig_ReadTID));
            return;
        }
        // 1. 解析TID1A（sample_count）
        int[] tid1aRaw = Arrays.copyOfRange(data, TID1A_OFFSET, TID1A_OFFSET + 2);
        // 拼接后取bit10-12（0x1C00），直接用int值运算
        int sampleCountVal = (combineBytesToInt(tid1aRaw) >> 10) & 0x07;
        // 最终采样数量 = (值+1) * 512
        LogSampleCount logSampleCount = LogSampleCount.fromValue(512 * (sampleCountVal + 1));

        // 2. 解析TID08+TID0F（interval_config + temp_interval）
        // 2.1 提取TID08、TID0F原始字节
        int[] tid08Raw = Arrays.copyOfRange(data, TID08_OFFSET, TID08_OFFSET + 2);
        int[] tid0fRaw = Arrays.copyOfRange(data, TID0F_OFFSET, TID0F_OFFSET + 2);

        // 2.2 提取间隔模式位与间隔码
        int intervalConfig = (combineBytesToInt(tid08Raw) >> 8) & 1;
        // TID08 bit8 picks the table and TID0F bits 3-6 give the index. With bit8 = 1 and TID0F
        // 0x0038, code 7 reads LOW_INTERVALS[7] = 60 seconds; with bit8 = 0 the same code reads
        // HIGH_INTERVALS[7] = 2400.
        int tempIntervalCode = (combineBytesToInt(tid0fRaw) >> 3) & 0xF;

        // 2.3 按数值取间隔秒数
        int intervalSeconds = 0;
        if (intervalConfig == 0) {
            intervalSeconds = HIGH_INTERVALS[tempIntervalCode];
        } else {
            // Low-mode codes 13 to 15 have no table entry, so intervalSeconds stays 0 when passed
            // to LogInterval.fromSeconds.
            if (tempIntervalCode <= 12) {
                intervalSeconds = LOW_INTERVALS[tempIntervalCode];
            }
        }
        LogInterval logInterval = LogInterval.fromSeconds(intervalSeconds);

        // 3. 解析TID11+TID12（UTC_H + UTC_L）
        // 提取TID11、TID12对应的字节数据
        int[] tid11Raw = Arrays.copyOfRange(data, (TID11_UTC_H - TID08_INTERVAL_CONFIG) * 2,
                (TID11_UTC_H - TID08_INTERVAL_CONFIG) * 2 + 2);
        int[] tid12Raw = Arrays.copyOfRange(data, (TID12_UTC_L - TID08_INTERVAL_CONFIG) * 2,
                (TID12_UTC_L - TID08_INTERVAL_CONFIG) * 2 + 2);
        // 拼接后直接用int值运算（无需字节转十六进制）
        int utcHVal = combineBytesToInt(tid11Raw);
        // UTC is split into a high word in TID11 and a low word in TID12. For example, 0x1234 and
        // 0x5678 join to 0x12345678 as a long.
        int utcLVal = combineBytesToInt(tid12Raw);
        // UTC时间戳计算
        long utcTimestamp = ((long) utcHVal << 16) | utcLVal;

        // 4. 解析FT时间戳（TID0D bit0-7 + TID0E bit0-15）
        // 提取TID0D、TID0E对应的字节数据（相对TID08的字偏移）
        int ftHIndex = TID0D_FT_TIME_H - TID08_INTERVAL_CONFIG;
        int ftLIndex = TID0E_FT_TIME_L - TID08_INTERVAL_CONFIG;
        int[] ftHRaw = Arrays.copyOfRange(data, ftHIndex * 2, ftHIndex * 2 + 2);
        int[] ftLRaw = Arrays.copyOfRange(data, ftLIndex  * 2, ftLIndex  * 2 + 2);
        // 拼接字节为int值
        int ftHVal = combineBytesToInt(ftHRaw);
        int ftLVal = combineBytesToInt(ftLRaw);
        // Only the low 8 bits of TID0D count, giving a 24-bit value. TID0D 0xAB12 with TID0E
        // 0x3456 yields 0x123456. The cast binds before the shift, and the OR applies last.
        long eftTimestamp = (long)(ftHVal & TID0D_BIT07_MASK) << 16 | ftLVal;
        // 回调返回配置
        if (callback != null) {
            LogConfig logConfig = new LogConfig(logSampleCount, logInterval, utcTimestamp, eftTimestamp);
            callback.onReadLogConfig(logConfig, currentEPC);
        }
        resetTempVariables();
    }

    /**
     * 处理读取BAP配置信息
     * TID1F bit0-4：BAP时长（0-31）
     * @param data TID1F数据（2字节）
     */
    private void handleReadBAPConfig(int[] data) {
        // 确保TID1F长度为2字节（16位）
        if (data.length != 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorBAPConfigInvalidTIDData,
                    "TID1F data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.ReadBAPConfig_ReadTID));
            return;
        }
        // 拼接2字节（16位）
        int tid1fVal = combineBytesToInt(data);
        // 提取BAP时长：bit0-4（0x1F）
        int duration = tid1fVal & BAP_DURATION_MASK;
        // 回调BAP配置解析结果
        if (callback != null) {
            // Bits 5-15 are ignored: TID1F 0x016A gives duration 0x0A = 10.
            BAPConfig bapConfig = new BAPConfig(duration);
            callback.onReadBAPConfig(bapConfig, currentEPC);
        }
        resetTempVariables();
    }
    /**
     * 处理激活流程-读取初始EPC状态
     * <pre>
     * EPC StoredPC数据格式(16bit)：
     *                                bit5-7：PC State
     * </pre>
     * State0时触发BAP（写TID40），State1时读取HWSL标志位，其他状态返回错误
     * @param data EPC数据（第一个字）
     */
    private void handleActivateReadEPCState(int[] data) {
        // 严格校验EPC数据长度（必须是16bit）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateInvalidEPCData,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.Activate_ReadEPCState));
            return;
        }
        // 拼接EPC StoredPC字段为16bit整数
        int storedPC = combineBytesToInt(data);
        // 提取PCState，仅保留bit5-7（掩码0xE0后右移5位）
        int stateValue = (storedPC & EPC_STATE_MASK) >> 5;
        // State0 gets a TID40 write and a re-read before the HWSL check, State1 goes straight to
        // the TID1F read, and any other state ends activation with an error.
        LoggerState state = LoggerState.fromValue(stateValue);
        // 仅允许State0/State1激活
        if (state == LoggerState.OFF_OR_DEEP_SLEEP) {
            // State0→写入TID40触发BAP唤醒
            startWrite(RFIDConst.MemoryBank.TID, TID40_BAP_TRIGGER_ADDR,
                    splitIntToByteArray(TID40_BAP_WRITE_VALUE), OpusOpType.Activate_TriggerBAP);
        } else if (state == LoggerState.CONFIGURABLE) {
            // State1→读取HWSL标志位
            startRead(RFIDConst.MemoryBank.TID, TID1F_BAP_CONFIG, 1, OpusOpType.Activate_ReadHWSLStatus);
        } else {
            // 其他状态→返回错误
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateInvalidState,
                    String.format("Only State0 (Off) / State1 (Configurable) can be activated, current: %s",
                            state.getDesc()), getOpTypeDesc(OpusOpType.Activate_ReadEPCState));
        }
    }
    /**
     * 处理激活流程-BAP唤醒后读取EPC（Activate_ReadEPCAfterBAP）
     * 核心逻辑：唤醒后读取EPC StoredPC → 解析PC State → 校验是否为State1（Configurable）→ 有效则读取HWSL，无效则返回错误
     * @param data EPC数据（第一个字）
     */
    private void handleActivateReadEPCAfterBAP(int[] data) {
        // 1. 校验EPC数据长度（必须是16位/2字节）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateInvalidEPCData,
                    "Check Logger state after BAP: EPC data invalid (requires 2 bytes)",
                    getOpTypeDesc(OpusOpType.Activate_ReadEPCAfterBAP));
            return;
        }
        // 2. 解析PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5; // 提取bit5-7
        LoggerState state = LoggerState.fromValue(stateVal);
        // 3. 校验是否为State1（CONFIGURABLE状态）
        if (state != LoggerState.CONFIGURABLE) {
            // After the trigger the tag must report CONFIGURABLE. Any other state ends activation
            // before any configuration is written.
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateNotConfigurable,
                    String.format("Failed to enter State1 after BAP wake-up, current: %s (cannot configure)",
                            state.getDesc()), getOpTypeDesc(OpusOpType.Activate_ReadEPCAfterBAP));
            return;
        }
        // 4. 读取HWSL标志
        startRead(RFIDConst.MemoryBank.TID, TID1F_BAP_CONFIG, 1, OpusOpType.Activate_ReadHWSLStatus);
    }
    //<editor-fold desc="ProcessActivateReadHWSLStatus">
    /**
     * 处理激活流程-读取HWSL标志位（Activate_ReadHWSLStatus）
     * 核心逻辑：读取TID1F寄存器 → 校验长度 → 解析HWSL标志（bit7）→ 已激活则写禁用HWSL，未激活则读整合TID
     * @param data TID1F寄存器原始数据（2字节）
     */
    private void handleActivateReadHWSLStatus(int[] data) {
        // 1. 校验数据长度（TID1F为16位寄存器，必须严格等于2字节）
        if (data.length != 2) {
            // A reply that is not one word ends activation. Otherwise bit7 decides the branch: if
            // set, TID1F is written back with only bit7 cleared (0x0085 becomes 0x0005) and the
            // flow continues after that write; if clear, the flow goes straight to the 24-word
            // read.
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateHWSLInvalidTIDData,
                    String.format("HWSL status data invalid (requires 2 bytes, actual %d bytes)", data.length),
                    getOpTypeDesc(OpusOpType.Activate_ReadHWSLStatus));
            return;
        }
        // 2. 拼接2字节→16位整数，解析HWSL标志（bit7，0x80）
        int tid1fValue = combineBytesToInt(data);
        // 提取bit7，判断HWSL是否激活（非0=激活，0=未激活）
        boolean isHWSLActivated = (tid1fValue & TID1F_HWSL_MASK) != 0;
        // 3. 分流逻辑：HWSL激活→写禁用指令；未激活→读整合TID
        if (isHWSLActivated) {
            // 取消HWSL激活：clear bit7（0x80），仅修改bit7，不改其他位
            int disabledHwslValue = tid1fValue & ~TID1F_HWSL_MASK;
            // 写入禁用后的TID1F，流程转向Activate_WriteHWSLDisable
            startWrite(RFIDConst.MemoryBank.TID, TID1F_BAP_CONFIG,
                    splitIntToByteArray(disabledHwslValue), OpusOpType.Activate_WriteHWSLDisable);
        } else {
            // HWSL未激活→读取整合TID（TID08~TID1F，共24字）
            startRead(RFIDConst.MemoryBank.TID, TID08_INTERVAL_CONFIG,
                    TID_INTEGRATE_READ_WORD_COUNT, OpusOpType.Activate_ReadTIDIntegrate);
        }
    }

    /**
     * 处理激活流程-读取整合TID08~TID1F（24字）
     * 目的：写入采样间隔、UTC时间、采样数量、BAP时长等配置
     * @param data TID08~TID1F数据（24字）
     */
    private void handleActivateReadTIDIntegrate(int[] data) {
        // 校验整合数据长度（48字节：24字×2字节/字）
        int expectedTIDLen = TID_INTEGRATE_READ_WORD_COUNT * 2;
        // All 48 values are needed because the write below reuses this buffer and edits indexes up
        // to 47 (TID1F).
        if (data.length != expectedTIDLen) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateTIDIntegrateInvalid,
                    String.format("TID integrated data invalid (requires %d bytes, actual %d bytes)",
                            expectedTIDLen, data.length), getOpTypeDesc(OpusOpType.Activate_ReadTIDIntegrate));
            return;
        }
        // 1. 构建待写入的TID数据（修改对应配置）
        byte[] writeData = convertIntArrayToByteArray(data);
        // 2. 修改TID08（interval_config）
        int[] tid08Raw = Arrays.copyOfRange(data, 0, 2);
        // writeData starts as a byte copy of the whole read, so words not edited below (TID09 to
        // 0E, 10, 13 to 19, 1C to 1E) are written back unchanged.
        int tid08Value = combineBytesToInt(tid08Raw);
        // 清空bit8（0x0100）
        tid08Value &= ~0x0100;
        // 获取当前配置的采样间隔秒数
        int currentIntervalSeconds = tempLogConfig.getLogInterval().getSeconds();
        // 300s或大于420s → bit8=0（高间隔），否则bit8=1（低间隔）
        tid08Value |= (currentIntervalSeconds != 300 && currentIntervalSeconds <= 420 ? 0x0100 : 0);
        // 若启用FT：bit3=1（0x0008）
        if (tempEnableFT) {
            // Before this point bit8 was set from the interval. 60 s is not 300 and is at most
            // 420, so bit8 = 1 (low table); 300 s and 600 s give bit8 = 0 (high table). Bit3 then
            // mirrors enableFT.
            tid08Value |= 0x0008;
        } else {
            // Disabling FT clears bit3 even if the tag had it set.
            tid08Value &= ~0x0008;
        }
        // 重新拆分tid08Value为2字节，写入writeData
        byte[] tid08Bytes = splitIntToByteArray(tid08Value);
        System.arraycopy(tid08Bytes, 0, writeData, 0, tid08Bytes.length);
        // 3. 修改TID0F（temp_interval）
        int[] tid0fRaw = Arrays.copyOfRange(data, TID0F_OFFSET, TID0F_OFFSET + 2);
        // The code is searched in HIGH_INTERVALS first, so 300 maps to high code 0. A value found
        // in neither table leaves intervalCode at -1.
        int tid0fValue = combineBytesToInt(tid0fRaw);
        // 清空bit3-6（0x0078）
        tid0fValue &= ~0x0078;
        // 换算时间间隔到编码
        int intervalCode = -1;
        // 先找高间隔模式
        for (int i = 0; i < HIGH_INTERVALS.length; i++) {
            if (HIGH_INTERVALS[i] == currentIntervalSeconds) {
                intervalCode = i;
                break;
            }
        }
        // 没找到则找低间隔模式
        if (intervalCode == -1) {
            // The low search runs only when no high entry matched. 60 s gives index 7, which is
            // placed as 7 << 3 = 0x38 into bits 3-6.
            for (int i = 0; i < LOW_INTERVALS.length; i++) {
                if (LOW_INTERVALS[i] == currentIntervalSeconds) {
                    intervalCode = i;
                    break;
                }
            }
        }
        // bit3-6 = intervalCode << 3 → 0 0 0 tempIntervalCode 0 0 0
        tid0fValue |= ((intervalCode << 3) & 0x0078);
        // 重新拆分tid0fValue为2字节，写入writeData
        byte[] tid0fBytes = splitIntToByteArray(tid0fValue);
        // The word goes back at bytes 14-15. Bits of TID0F outside 0x0078 keep their read values.
        System.arraycopy(tid0fBytes, 0, writeData, TID0F_OFFSET, tid0fBytes.length);
        // 4. 修改TID11（UTC_H）和TID12（UTC_L）
        long currentUtc = System.currentTimeMillis() / 1000;
        // Current Unix seconds are split into two words: 0x12345678 gives UTC_H 0x1234 and UTC_L
        // 0x5678. splitIntToByteArray keeps only 16 bits of each, and they land at byte indexes 18
        // and 20.
        int utcHVal = (int) (currentUtc >> 16);
        int utcLVal = (int) (currentUtc & 0xFFFF);
        // UTC_H写入TID11（字节偏移(0x11-0x08)*2=18）
        byte[] utcHBytes = splitIntToByteArray(utcHVal);
        System.arraycopy(utcHBytes, 0, writeData, (TID11_UTC_H - TID08_INTERVAL_CONFIG) * 2, utcHBytes.length);
        // UTC_L写入TID12（字节偏移(0x12-0x08)*2=20）
        byte[] utcLBytes = splitIntToByteArray(utcLVal);
        System.arraycopy(utcLBytes, 0, writeData, (TID12_UTC_L - TID08_INTERVAL_CONFIG) * 2, utcLBytes.length);
        // 5. 修改TID1A（sample_count）
        int[] tid1aRaw = Arrays.copyOfRange(data, TID1A_OFFSET, TID1A_OFFSET + 2);
        int tid1aValue = combineBytesToInt(tid1aRaw);
        // Inverse of the reader's 512 * (code + 1): 2048 samples give 2048 / 512 - 1 = 3. Counts
        // below 512 give -1 and are clamped to 0, and counts above 4096 are clamped to 7.
        int sampleCount = tempLogConfig.getSampleCount().getValue();
        // 实际写入值 = (目标值/512) - 1
        int sampleCountCode = (sampleCount / 512) - 1;
        // 保证在0-7范围
        sampleCountCode = Math.max(0, Math.min(7, sampleCountCode));
        // 清空bit10-12（0x1C00）
        tid1aValue &= 0xE3FF;
        // 移动到bit10-12
        tid1aValue |= (sampleCountCode <<10) & 0x1C00;
        // 重新拆分tid1aValue为2字节，写入writeData
        byte[] tid1aBytes = splitIntToByteArray(tid1aValue);
        // 0xE3FF cleared only bits 10-12, and code 3 was placed as 0x0C00. The word returns to
        // bytes 36-37.
        System.arraycopy(tid1aBytes, 0, writeData, TID1A_OFFSET, tid1aBytes.length);
        // 6. 修改TID1B（log_addr）→ 清零bit0-12（掩码0x1FFF）
        int[] tid1bRaw = Arrays.copyOfRange(data, TID1B_OFFSET, TID1B_OFFSET + 2);
        // log_addr (bits 0-12) is zeroed through 0xE000 so the new log starts from its first
        // entry; bits 13-15 are kept.
        int tid1bValue = combineBytesToInt(tid1bRaw);
        // 清零log_addr
        tid1bValue &= 0xE000;
        byte[] tid1bBytes = splitIntToByteArray(tid1bValue);
        System.arraycopy(tid1bBytes, 0, writeData, TID1B_OFFSET, tid1bBytes.length);
        // 7. 修改TID1F → 清除HWSL标志（bit7），更新BAP时长（bit0-4），置位bit8
        int[] tid1fRaw = Arrays.copyOfRange(data, TID1F_OFFSET, TID1F_OFFSET + 2);
        // TID1F edits: clear HWSL bit7 with 0xFF7F, replace bits 0-4 with the duration (0xFFE0,
        // then OR), and set bit8. A read value of 0x00FF with duration 10 becomes 0x007F, then
        // 0x0060, 0x006A, and finally 0x016A.
        int tid1fValue = combineBytesToInt(tid1fRaw);

        // 清除HWSL标志位（bit7 → 0x0080）
        tid1fValue &= 0xFF7F;
        tid1fValue &= 0xFFE0;
        tid1fValue |= tempBAPConfig.getDuration();
        tid1fValue |= 0x0100;
        byte[] tid1fBytes = splitIntToByteArray(tid1fValue);
        // TID1F goes to bytes 46-47. The whole 48-byte buffer is then written from TID08 in one
        // request, and its success continues with the confirm read.
        System.arraycopy(tid1fBytes, 0, writeData, TID1F_OFFSET, tid1fBytes.length);
        // 8. 一次性写入合并后的TID08~TID1F
        startWrite(RFIDConst.MemoryBank.TID, TID08_INTERVAL_CONFIG,
                writeData, OpusOpType.Activate_WriteUTC);
    }

    /**
     * 处理激活流程-确认最终EPC状态
     * @param data EPC数据（第一个字）
     */
    private void handleActivateReadEPCConfirm(int[] data) {
        // 1. 校验数据长度（EPC StoredPC字段为16bit，至少2字节）
        if (data.length < EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorActivateConfirmInvalidEPC,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.Activate_ReadEPCConfirm));
            return;
        }

        // 2. 解析PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;
        LoggerState state = LoggerState.fromValue(stateVal);

        // 3. 回调激活结果
        if (callback != null) {
            // No particular state is required; the callback receives whatever state the tag
            // reports after the write.
            callback.onActivateTagLogger(state, currentEPC);
        }
        resetTempVariables();
    }
    //</editor-fold>

    /**
     * 分「范围读取 / 全量读取 / 只读最新一条」处理
     * 处理读取日志流程-读取TID配置
     * 核心逻辑：解析TID数据→按模式计算总字数：
     * 1. 范围读取：按指定范围计算总字数，并校验范围有效性
     * 2. 全量读取：读取所有日志；只读最新：读取最后一条
     * @param data TID数据（TID08~TID1B，共20字）
     */
    private void handleReadLogsTIDConfig(int[] data) {
        // 校验TID配置数据长度
        int expectedTIDLen = TID_CONFIG_READ_WORD_COUNT * 2;
        // Uses < rather than !=, so a longer reply is accepted and only its first 40 values are
        // read.
        if (data.length < expectedTIDLen) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadInvalidTIDData,
                    String.format("TID configuration data invalid (requires %d bytes, actual %d bytes)",
                            expectedTIDLen, data.length), getOpTypeDesc(OpusOpType.ReadLogs_ReadTIDConfig));
            return;
        }

        // ========== 第一步：解析配置 ==========
        // 1. 解析log_addr
        int[] logAddrRaw = Arrays.copyOfRange(data, TID1B_OFFSET, TID1B_OFFSET + 2);
        // log_addr in TID1B bits 0-12 counts the stored entries. A value of 0 means nothing to
        // read and ends the flow with a no-data error.
        tempLogAddr = combineBytesToInt(logAddrRaw) & LOG_ADDR_VALID_MASK;

        // 无日志直接返回
        if (tempLogAddr == 0) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadNoData,
                    "No historical log data", getOpTypeDesc(OpusOpType.ReadLogs_ReadTIDConfig));
            return;
        }

        // 兜底：异常值处理
        if (tempLogAddr > 0x1000) {
            // Values above 0x1000 keep only bits 0-11, so 0x1005 becomes 5; exactly 0x1000 is left
            // unchanged.
            tempLogAddr &= 0xFFF;
        }

        // 2. 解析TID1A（sample_count）
        int[] tid1aRaw = Arrays.copyOfRange(data, TID1A_OFFSET, TID1A_OFFSET + 2);
        int sampleCountValue = (combineBytesToInt(tid1aRaw) >> 10) & 0x07;
        // Same decoding as handleReadLogConfig. The resulting tempLogConfig supplies the start
        // time and interval for every record timestamp.
        LogSampleCount logSampleCount = LogSampleCount.fromValue((sampleCountValue + 1) * 512);

        // 3. 解析TID08+TID0F
        int[] tid08Raw = Arrays.copyOfRange(data, TID08_OFFSET, TID08_OFFSET + 2);
        int[] tid0fRaw = Arrays.copyOfRange(data, TID0F_OFFSET, TID0F_OFFSET + 2);
        int intervalConfig = (combineBytesToInt(tid08Raw) >> 8) & 0x01;
        int tempIntervalCode = (combineBytesToInt(tid0fRaw) >> 3) & 0x0F;
        int intervalSeconds = 0;
        if (intervalConfig == 0) {
            intervalSeconds = HIGH_INTERVALS[tempIntervalCode];
        } else {
            if (tempIntervalCode <= 12) {
                intervalSeconds = LOW_INTERVALS[tempIntervalCode];
            }
        }
        LogInterval logInterval = LogInterval.fromSeconds(intervalSeconds);

        // 4. 解析TID11+TID12
        int[] tid11Raw = Arrays.copyOfRange(data, (TID11_UTC_H - TID08_INTERVAL_CONFIG) * 2,
                (TID11_UTC_H - TID08_INTERVAL_CONFIG) * 2 + 2);
        int[] tid12Raw = Arrays.copyOfRange(data, (TID12_UTC_L - TID08_INTERVAL_CONFIG) * 2,
                (TID12_UTC_L - TID08_INTERVAL_CONFIG) * 2 + 2);
        int utcHVal = combineBytesToInt(tid11Raw);
        int utcLVal = combineBytesToInt(tid12Raw);
        long utcTimestamp = ((long) utcHVal << 16) | utcLVal;

        // 5. 解析FT时间戳（TID0D bit0-7 + TID0E bit0-15）
        // 提取TID0D、TID0E对应的字节数据（相对TID08的字偏移）
        int ftHIndex = TID0D_FT_TIME_H - TID08_INTERVAL_CONFIG;
        int ftLIndex = TID0E_FT_TIME_L - TID08_INTERVAL_CONFIG;
        int[] ftHRaw = Arrays.copyOfRange(data, ftHIndex * 2, ftHIndex * 2 + 2);
        int[] ftLRaw = Arrays.copyOfRange(data, ftLIndex  * 2, ftLIndex  * 2 + 2);
        // 拼接字节为int值
        int ftHVal = combineBytesToInt(ftHRaw);
        int ftLVal = combineBytesToInt(ftLRaw);
        long eftTimestamp = (long)(ftHVal & TID0D_BIT07_MASK) << 16 | ftLVal;

        // 存储TagLogger配置
        tempLogConfig = new LogConfig(logSampleCount, logInterval, utcTimestamp, eftTimestamp);
        // Range mode clamps the caller's bounds to 1 through log_addr and reads the span as one
        // word per log ID.
        if (isRangeReadMode) {
            /*
             * 计算总字数（1 word=2字节）
             * 规则：通过 rangeStart/rangeEnd 确定实际读取的起始/结束ID，总字数=结束ID-起始ID+1
             * 日志ID即buffer中顺序存储的顺序，日志ID越大，时间越晚（传ID1-N即可）
             */
            // 步骤1：确定实际要读取的起始ID和结束ID
            int actualStartId = 1;
            // These defaults apply when none of the branches below match, such as a negative
            // parameter; all entries from 1 to log_addr are then read.
            int actualEndId = tempLogAddr; // 默认读取到最后一条
            /*
             * 范围读取参数规则
             * rangeStart=0,rangeEnd=x -> 读取最后x条
             * rangeStart=x,rangeEnd=0 -> 读取ID1-x
             * rangeStart=x,rangeEnd=y -> 读取ID x到ID y
             */
            if (rangeStartParam > 0 && rangeEndParam == 0) {
                // 读取ID1~rangeStart的所有历史日志
                actualStartId = 1;
                // Example: rangeStart 200 with log_addr 150 reads IDs 1 to 150.
                actualEndId = Math.min(rangeStartParam, tempLogAddr); // 不超过最大ID
            } else if (rangeStartParam == 0 && rangeEndParam > 0) {
                // 读取最后rangeEnd条数据
                int readCount = Math.min(rangeEndParam, tempLogAddr); // 不超过最大ID
                // Example: rangeEnd 10 with log_addr 150 gives readCount 10 and IDs 141 to 150.
                actualStartId = tempLogAddr - readCount + 1; // 最后N条的起始ID
                actualEndId = tempLogAddr;
            } else if (rangeStartParam > 0 && rangeEndParam > 0) {
                // 读取ID rangeStart~rangeEnd的数据
                actualStartId = Math.max(rangeStartParam, 1); // 起始ID不低于1
                // Example: 100 to 120 with log_addr 150 stays 100 to 120, while 100 to 90 leaves
                // the start above the end and takes the empty path below.
                actualEndId = Math.min(rangeEndParam, tempLogAddr); // 结束ID不超过最大ID
            }

            // 步骤2：校验ID范围有效性（起始ID≤结束ID才有读取意义）
            if (actualStartId > actualEndId) {
                // Empty range: progress reports 0 of 0, then the EPC state read finishes the flow,
                // so onReadLogs still fires, with an empty list.
                tempTotalWordCount = 0;
                if (callback != null) {
                    callback.onUpdateLogs(new ArrayList<>(), 0, 0);
                }
                startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                        OpusOpType.ReadLogs_ReadEPCState);
                return;
            }

            // 步骤3：计算总字数
            tempTotalWordCount = actualEndId - actualStartId + 1;

            // 步骤4：按实际起始ID计算起始读取地址
            tempCurrentReadAddr = USER_A0_LOG_START + (actualStartId - 1);

            // 步骤5：更新范围起始序号（供后续解析使用）
            rangeStartParam = actualStartId;
        } else {
            // 非范围读取
            if (tempReadOnlyLatestLog) {
                // 只读最新：读取Buffer最后一条
                tempCurrentReadAddr = USER_A0_LOG_START + tempLogAddr - 1;
                // The newest entry is at address 160 + log_addr - 1; with log_addr 150 that is
                // 309.
                tempTotalWordCount = 1;
            } else {
                // 全量读取：从 A0 开始 = 从 Buffer 第一条开始
                tempCurrentReadAddr = USER_A0_LOG_START;
                // Full read: every entry from address 160, one word per log.
                tempTotalWordCount = tempLogAddr;
            }
        }

        // 初始化多轮读取变量
        tempReadWordCount = 0;
        tempAllUserData = new int[0];
        // 回调初始化日志列表
        if (callback != null) {
            callback.onUpdateLogs(new ArrayList<>(), 0, tempTotalWordCount);
        }

        // 首次读取UserBank数据（读最新1条/全部数据，由tempTotalWordCount控制）
        int readTotal = Math.min(READ_MAX_WORD, tempTotalWordCount);
        // Batches are capped at READ_MAX_WORD words, so 150 words are read as 60, 60 and 30 at
        // addresses 160, 220 and 280.
        startRead(RFIDConst.MemoryBank.USER, tempCurrentReadAddr, readTotal, OpusOpType.ReadLogs_ReadUserData);
    }

    /**
     * 处理读取日志流程-分批次循环读取UserBank数据
     * 要点：
     * 1. true（只读最新）→ 1字（2字节），温度码值=Buffer最后一条
     * 2. false（全量）→ log_addr字，温度码值=1~log_addr
     * 3. 范围读取：按计算出的范围读取
     * @param data 当前批次UserBank数据
     */
    private void handleReadLogsUserData(int[] data) {
        // 校验当前批次数据有效性
        if (data == null || data.length == 0) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorEmptyReadData,
                    "Read data is empty", getOpTypeDesc(OpusOpType.ReadLogs_ReadUserData));
            return;
        }

        // 拼接总用户数据
        int[] newAllData = new int[tempAllUserData.length + data.length];
        // Batches are appended in arrival order, which keeps word n of the whole read at index 2n.
        System.arraycopy(tempAllUserData, 0, newAllData, 0, tempAllUserData.length);
        System.arraycopy(data, 0, newAllData, tempAllUserData.length, data.length);
        tempAllUserData = newAllData;

        // 当前批次实际读取的字数（每字2字节，data.length/2）
        int currentBatchReadCount = data.length / 2;
        // 累计已读字数
        int preReadCount = tempReadWordCount;
        // preReadCount is captured before the increment so the batch parser knows where this batch
        // starts. An odd trailing value is not counted as a word.
        tempReadWordCount += currentBatchReadCount;

        // 实时解析当前批次数据
        List<LogRecord> currentParsedLogs = parseBatchLogData(preReadCount, currentBatchReadCount);
        // 回调更新日志（只读最新返回1条，全量返回对应数量）
        if (callback != null) {
            // The progress callback gets only this batch's records, together with the running and
            // target word counts.
            callback.onUpdateLogs(currentParsedLogs, tempReadWordCount, tempTotalWordCount);
        }

        // 读取完成判断（只读最新1字后直接完成）
        if (tempReadWordCount >= tempTotalWordCount) {
            // parseLogData must run before resetMultiReadTempVars because it reads tempAllUserData
            // and tempTotalWordCount. The finished list then waits in tempLogCache for
            // handleReadLogsEPCState.
            parseLogData();
            startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1, OpusOpType.ReadLogs_ReadEPCState);
            resetMultiReadTempVars();
        } else {
            // Advances by the words actually received rather than the requested size, so a short
            // batch is continued from where it stopped.
            tempCurrentReadAddr += currentBatchReadCount;
            int remainingCount = tempTotalWordCount - tempReadWordCount;
            int nextBatchSize = Math.min(READ_MAX_WORD, remainingCount);
            startRead(RFIDConst.MemoryBank.USER, tempCurrentReadAddr, nextBatchSize, OpusOpType.ReadLogs_ReadUserData);
        }
    }

    /**
     * 解析批次日志数据
     * 序号规则：
     * 1. 范围读取：sequence=范围起始序号+偏移
     * 2. 非范围读取：
     *    - true（只读最新）：sequence=log_addr
     *    - false（全量）：sequence=字偏移+1
     * 时间戳 = UTC起始时间 + sequence × 采样间隔
     * @param preReadCount 已读字数
     * @param batchReadCount 当前批次读取字数
     * @return 当前批次解析的日志列表（只读最新返回1条）
     */
    private List<LogRecord> parseBatchLogData(int preReadCount, int batchReadCount) {
        List<LogRecord> batchLogList = new ArrayList<>();
        // A timestamp is the start UTC plus sequence times interval. With interval 60, sequence 3
        // is start + 180, so entry 1 already falls one interval after the start.
        long utcTimestamp = tempLogConfig.getUtcTimestamp();
        int intervalSeconds = tempLogConfig.getLogInterval().getSeconds();

        // 解析当前批次数据（适配范围读/只读最新/全量三种场景）
        for (int i = 0; i < batchReadCount; i++) {
            int sequence;
            // Range example: start ID 100, second batch (preReadCount 60), i = 0 gives sequence
            // 160. A full read in the same position gives 61, and latest-only always uses
            // log_addr.
            if (isRangeReadMode) {
                // 范围读取：序号=起始序号 + 批次偏移
                // 示例：rangeStart=100，第1条读→序号100，第2条读→序号101（按时间从早到晚）
                sequence = rangeStartParam + preReadCount + i;
            } else if (tempReadOnlyLatestLog) {
                // 只读最新：序号=log_addr
                sequence = tempLogAddr;
            } else {
                // 全量读取：
                sequence = preReadCount + i + 1;
            }

            // 提取当前条目的2字节原始数据（每字2字节，i*2是当前字的起始索引）
            int[] tempRawData = new int[2]; // 未符号扩展（存0~255）
            // preReadCount * 2 skips the bytes of earlier batches, and i * 2 selects the word
            // within this batch.
            tempRawData[0] = tempAllUserData[preReadCount * 2 + i * 2];     // 高字节
            tempRawData[1] = tempAllUserData[preReadCount * 2 + i * 2 + 1]; // 低字节

            int raw16Data = combineBytesToInt(tempRawData);
            // 换算温度（12位有符号值÷16）
            double temperature = tempFromRaw(raw16Data);

            // 时间戳按日志序号计算
            long curLogCount = sequence;
            long recordTimestamp = utcTimestamp + (curLogCount * intervalSeconds);

            // 生成日志记录
            LogRecord record = new LogRecord(temperature, tempRawData, recordTimestamp, sequence);
            batchLogList.add(record);
        }

        return batchLogList;
    }

    /**
     * 处理读取日志流程-确认EPC状态
     * @param data EPC数据（第一个字）
     */
    private void handleReadLogsEPCState(int[] data) {
        // 1. 校验EPC数据长度（必须是2字节/16bit）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadInvalidEPCData,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.ReadLogs_ReadEPCState));
            return;
        }

        // 2. 解析PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;
        LoggerState state = LoggerState.fromValue(stateVal);

        // 3. 回调：日志读取完成通知
        if (callback != null) {
            // A copy is passed, because resetTempVariables clears tempLogCache right afterwards.
            callback.onReadLogs(new ArrayList<>(tempLogCache), state, currentEPC);
        }
        resetTempVariables();
    }
    /**
     * 处理读取日志总数-读取TID1B
     * @param data TID1B数据
     */
    private void handleReadLogTotalCountReadTID1B(int[] data) {
        if (data.length != 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadTotalCountInvalidTIDData,
                    "TID1B data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.ReadLogTotalCount_ReadTID1B));
            return;
        }

        // 解析log_addr（最大日志序号）
        int tid1bVal = combineBytesToInt(data);
        tempLogAddr = tid1bVal & LOG_ADDR_VALID_MASK;

        // 兜底：异常值处理，随后读取EPC StoredPC（确认状态）
        if (tempLogAddr > 0x1000) {
            tempLogAddr &= 0xFFF;
        }
        // The count is reported only after this state read succeeds.
        startRead(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR, 1,
                OpusOpType.ReadLogTotalCount_ReadEPCState);
    }
    /**
     * 处理读取日志总数-确认状态
     * @param data EPC数据
     */
    private void handleReadLogTotalCountEPCState(int[] data) {
        // 1. 校验EPC数据长度（必须是16bit/2字节）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadTotalConfirmInvalidEPC,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.ReadLogTotalCount_ReadEPCState));
            return;
        }

        // 2. 解析PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;
        LoggerState state = LoggerState.fromValue(stateVal);

        // 3. 回调：日志总数读取完成通知
        if (callback != null) {
            // Reports log_addr after the same masking used when reading logs.
            callback.onReadLogTotalCount(tempLogAddr, state, currentEPC);
        }
        resetTempVariables();
    }
    /**
     * 处理停止日志流程-读取EPC状态
     * @param data EPC数据
     */
    private void handleStopLoggingReadEPCState(int[] data) {
        // 1. 校验EPC数据长度（必须是16bit/2字节）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogStopInvalidEPCData,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.StopLogging_ReadEPCState));
            return;
        }

        // 2. 解析PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;
        LoggerState state = LoggerState.fromValue(stateVal);

        // 3. 非日志记录状态→回调错误
        if (state != LoggerState.TEMP_LOGGING) {
            // Only TEMP_LOGGING proceeds; any other state ends the flow without touching TID1B.
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogStopInvalidState,
                    String.format("Only logging state can be stopped (current: %s)", state.getDesc()),
                    getOpTypeDesc(OpusOpType.StopLogging_ReadEPCState));
            return;
        }

        // 4. 日志记录状态→读取TID1B
        startRead(RFIDConst.MemoryBank.TID, TID1B_LOG_ADDR,
                1, OpusOpType.StopLogging_ReadTID1B);
    }
    /**
     * 处理停止日志流程-读取TID1B
     * @param data TID1B数据
     */
    private void handleStopLoggingReadTID1B(int[] data) {
        if (data.length != 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogReadInvalidRange,
                    "TID1B data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.StopLogging_ReadTID1B));
            return;
        }

        // 解析log_addr，未采集则报错
        int tid1bVal = combineBytesToInt(data);
        int logAddr = tid1bVal & LOG_ADDR_VALID_MASK;

        // Stopping sets bit12 of TID1B and keeps the other bits, so 0x0025 becomes 0x1025. With
        // log_addr 0, nothing is written.
        if (logAddr != 0) {
            // 设置bit12（0x1000）停止记录
            tid1bVal |= 0x1000;
            startWrite(RFIDConst.MemoryBank.TID, TID1B_LOG_ADDR,
                    splitIntToByteArray(tid1bVal), OpusOpType.StopLogging_WriteTID1B);
        } else {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogStopNoData,
                    "The tag has no collected data and cannot be stopped", getOpTypeDesc(OpusOpType.StopLogging_ReadTID1B));
        }
    }
    /**
     * 处理停止日志流程-确认停止状态
     * @param data EPC数据
     */
    private void handleStopLoggingReadEPCConfirm(int[] data) {
        // 1. 校验EPC数据长度（必须是16bit/2字节）
        if (data.length != EPC_MAIN_READ_WORD_COUNT * 2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorLogStopConfirmInvalidEPC,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.StopLogging_ReadEPCConfirm));
            return;
        }

        // 2. 解析PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;
        LoggerState state = LoggerState.fromValue(stateVal);

        // 3. 回调：停止日志确认
        if (callback != null) {
            // Reports whatever state the tag shows after the TID1B write.
            callback.onStopLogging(state, currentEPC);
        }
        resetTempVariables();
    }

    // =========================================================================
    // Rearm 流程处理方法
    // =========================================================================
    /**
     * 处理重置标签日志流程-确认日志记录已结束
     * <pre>
     * EPC StoredPC数据格式(16bit)：
     *                                bit5-7：PC State
     * </pre>
     * @param data EPC数据（第一个字）
     */
    private void handleRearmReadEPCStateCheck(int[] data) {
        if (data.length != EPC_MAIN_READ_WORD_COUNT*2) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetInvalidEPCData,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.Rearm_ReadEPCStateCheck));
            return;
        }
        // 拼接  2  字节→16bit 转StoredPC
        int epcValue = combineBytesToInt(data);

        // StoredPC→提取PCState，仅保留bit5-7，与0xE0进行与运算
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;
        // Only LOGGING_ENDED starts the rearm. The read that follows covers TID09 to TID1B, 19
        // words.
        LoggerState state = LoggerState.fromValue(stateVal);

        // 仅日志记录结束状态→开始重置流程
        if (state == LoggerState.LOGGING_ENDED) {
            // 读取TID09-1B → 清空指定bit → 写入
            startRead(RFIDConst.MemoryBank.TID, TID09_CLEAR_START,
                    TID_RESET_READ_WORD_COUNT, OpusOpType.Rearm_ReadTID09To1B);
        } else {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetInvalidState,
                    String.format("Only Logging Ended state can be reset (current: %s)", state.getDesc()),
                    getOpTypeDesc(OpusOpType.Rearm_ReadEPCStateCheck));
        }
    }

    /**
     * 处理重置流程-清空TID09-1B指定配置位后写回
     * @param data TID09-TID1B原始数据（38字节，19字×2字节/字）
     */
    private void handleRearmReadTID09To1B(int[] data) {
            // 1. 校验数据长度（必须是38字节）
            int expectRestLen = TID_RESET_READ_WORD_COUNT * 2;
            // Exactly 38 values are required because cleanTID09To1BData walks 19 words at fixed
            // positions.
            if (data.length != expectRestLen) {
                notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetInvalidTIDData,
                        String.format("TID 09-1B data invalid (requires %d bytes, actual %d bytes)",
                                expectRestLen, data.length), getOpTypeDesc(OpusOpType.Rearm_ReadTID09To1B));
                return;
            }

            // 2. 清零TID09-1B指定bit
            byte[] cleanedTIDData = cleanTID09To1BData(data);

            // 3. 写入清零后的TID09-1B
            startWrite(RFIDConst.MemoryBank.TID, TID09_CLEAR_START,
                    cleanedTIDData, OpusOpType.Rearm_WriteTID09To1B);

    }

    /**
     * 处理重置流程-读取EPC 01→清Reserved→写入
     * 清空EPC StoredPC的bit0-2（掩码0x0007）
     * @param data EPC data
     */
    private void handleRearmReadEPC01(int[] data) {
        // 1. 校验数据长度（EPC 01 为单字16位，必须是2字节）
        int expectedLen = EPC_MAIN_READ_WORD_COUNT *2;
        if (data.length != expectedLen) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetEPC01InvalidData,
                    String.format("EPC 01 data invalid (requires %d bytes, actual %d bytes)", expectedLen, data.length),
                    getOpTypeDesc(OpusOpType.Rearm_ReadEPC01));
            return;
        }

        // 2. 备份原始EPC01（供后续写入State1使用）
        tempEPC01Data = data.clone();

        // 3. 清空EPC01的Reserved（bit0-2，掩码0x0007）
        int epc01Value = combineBytesToInt(data);
        // Bits 0-2 of StoredPC are cleared before writing, so 0x00E5 becomes 0x00E0. The later
        // State1 write starts from the unmodified copy in tempEPC01Data and clears them again.
        epc01Value &= ~EPC_ALARM_MASK; // 清理Reserved（bit0-2）

        // 4. 写入清空后的EPC01
        startWrite(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR,
                splitIntToByteArray(epc01Value), OpusOpType.Rearm_WriteEPC01);
    }

    /**
     * 处理重置流程-读取EPC 21→清Battery_alarm→写入
     * 清空EPC XPC_W1的bit11（掩码0x0800）
     * @param data EPC21 data
     */
    private void handleRearmReadEPC21(int[] data) {
        // 1. 校验数据长度（EPC 21 为单字16位，必须是2字节）
        int expectedLen = EPC_MAIN_READ_WORD_COUNT*2;
        if (data.length != expectedLen) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetEPC21InvalidData,
                    String.format("EPC 21 data invalid (requires %d bytes, actual %d bytes)", expectedLen, data.length),
                    getOpTypeDesc(OpusOpType.Rearm_ReadEPC21));
            return;
        }
        // 2. 清空EPC21的Battery_alarm（bit11，掩码0x0800）
        int epcValue = combineBytesToInt(data);
        // Bit11 of XPC word 0x21 is cleared and the other bits are kept, so 0x0880 becomes 0x0080.
        epcValue &= ~EPC_XPC_INITIAL_BATTERY_ALARM_MASK; // 清理Battery_alarm（bit11）

        // 3. 写入清空后的EPC21
        startWrite(RFIDConst.MemoryBank.EPC, EPC_XPC_ADDR,
                splitIntToByteArray(epcValue), OpusOpType.Rearm_WriteEPC21);

    }


    /**
     * 处理重置流程-TID40写入成功后→写入EPC 01设置State1
     */
    private void handleRearmWriteTID40StartBAP() {
        // Starts from the StoredPC copy saved in handleRearmReadEPC01. It clears State bits 5-7,
        // bit9 and the alarm bits 0-2 that the earlier step cleared (combined mask 0x02E7), then
        // places CONFIGURABLE's value in bits 5-7.
        int storedPC = combineBytesToInt(tempEPC01Data);
        storedPC &= ~(EPC_STATE_MASK | EPC_SSWL_BIT_MASK | EPC_ALARM_MASK); // 清空bit5-7（State）、bit9（SSWL）及bit0-2
        storedPC |= (LoggerState.CONFIGURABLE.getValue() <<5); // 写入State1
        startWrite(RFIDConst.MemoryBank.EPC, EPC_STORED_PC_ADDR,
                splitIntToByteArray(storedPC), OpusOpType.Rearm_WriteEPCSetState1);
    }

    /**
     * 处理重置流程-写入EPC 01→读取EPC确认State1
     * @param data EPC data
     */
    private void handleRearmReadEPCStateConfirm(int[] data) {
        // 1. 校验EPC数据长度（必须是1字/2字节）
        int expectedLen =EPC_MAIN_READ_WORD_COUNT*2;
        if (data.length != expectedLen) {
            notifyError(TemperatureReaderErrorCode.TemperatureReaderErrorResetConfirmInvalidEPC,
                    "EPC data invalid (requires 2 bytes)", getOpTypeDesc(OpusOpType.Rearm_ReadEPCStateConfirm));
            return;
        }

        // 2. 拼接2字节→16bit，解析StoredPC的PC State
        int epcValue = combineBytesToInt(data);
        int stateVal = (epcValue & EPC_STATE_MASK) >> 5;

        // 3. 回调重置结果
        if (callback != null) {
            // The callback receives whatever state the confirm read returned, whether or not it is
            // CONFIGURABLE.
            callback.onResetTagLogger(LoggerState.fromValue(stateVal), currentEPC);
        }
        resetTempVariables();
    }

    // 辅助工具方法：int[] -> byte[]
    /**
     * 将 int 数组（每个元素为 0~255 的字节值）转换为 byte 数组
     *
     * @param intArray 字节值数组
     * @return byte 数组
     */
    private byte[] convertIntArrayToByteArray(int[] intArray) {
        // Each int is cut to its low 8 bits, so 0x1A5 becomes 0xA5. Each put writes a single byte,
        // so the byte order setting does not change the output.
        ByteBuffer byteBuffer = ByteBuffer.allocate(intArray.length).order(ByteOrder.BIG_ENDIAN);
        for (int intVal : intArray) {
            // 每个 int 取低8位（&0xFF），对应 0~255 的无符号范围
            byteBuffer.put((byte) (intVal & 0xFF));
        }
        return byteBuffer.array();
    }



    /**
     * Rebuilds tempLogCache from all bytes read, with the same numbering and timestamp rules as
     * parseBatchLogData. The final list therefore equals the batch lists joined in order.
     */
    private void parseLogData() {
        tempLogCache.clear();
        int total = tempTotalWordCount;
        for (int i = 0; i < total; i++) {
            // 提取每条日志的原始数据
            int[] tempRaw = Arrays.copyOfRange(tempAllUserData, i * 2, i * 2 + 2);
            int rawVal = combineBytesToInt(tempRaw);

            // 温度换算
            double temp = tempFromRaw(rawVal);

            // 按读取模式计算日志序号
            long userId;
            if (isRangeReadMode) {
                // 场景1：范围读取 → 序号=范围起始序号 + 当前索引
                // 示例：rangeStart=100，第1条→user=100，第2条→user=101，第3条→user=102（连续递增）
                userId = rangeStartParam + i;
            } else if (tempReadOnlyLatestLog) {
                // 场景2：只读最新（tempReadOnlyLatestLog=true）→ 序号=buffer最新ID（tempLogAddr）
                userId = tempLogAddr;
            } else {
                // 场景3：全量读取 → 序号=i+1
                userId = i + 1;
            }

            // 时间戳计算
            long ts = tempLogConfig.getUtcTimestamp() + (userId * tempLogConfig.getLogInterval().getSeconds());
            int userSeq = (int) userId;
            tempLogCache.add(new LogRecord(temp, tempRaw, ts, userSeq));
        }
    }

    // 清零操作：拼接→清零→拆分
    /**
     * 清零TID09-TID1B数据
     * <pre>
     *                                清零规则：
     *                                TID09：清零 bit12-15（0xF000）
     *                                TID0A：清零 bit12-15（0xF000）
     *                                TID0B：清零 bit0-11（0x0FFF）
     *                                TID0C：清零 bit0-11（0x0FFF）
     *                                TID0D：清零 bit0-7（0x00FF）
     *                                TID0E：整字清零（0x0000）
     *                                TID10：清零 bit0-4（0x001F）
     *                                TID1B：清零 bit0-12（0x1FFF）
     * </pre>
     * @param originalData TID09-TID1B原始数据（38字节）
     * @return 清零后的数据（38字节，大端序）
     */
    private byte[] cleanTID09To1BData(int[] originalData) {
        // Each idx maps to TID register 0x09 + idx, so idx 5 is TID0E and idx 18 is TID1B. TID0F
        // (idx 6) and TID11 to TID1A fall to default and are copied unchanged.
        byte[] newData = new byte[originalData.length];
        // 按TID寄存器逐个处理（TID09→TID1B，共19个）
        for (int idx =0; idx < TID_RESET_READ_WORD_COUNT; idx++) {
            // 步骤1：提取当前TID的2字节数据（还原为16位ushort）
            int[] currRaw = Arrays.copyOfRange(originalData, idx *2, idx *2+2);
            int tidVal = combineBytesToInt(currRaw);

            // 步骤2：按TID寄存器单独写清零逻辑
            switch (idx) {
                case 0x00: // TID09：清零 bit12-15（0xF000）
                    tidVal &= ~TID09_ALARM_DELAY_MASK; // 清空bit12-15
                    break;

                case 0x01: // TID0A：清零 bit12-15（0xF000）
                    tidVal &= ~TID0A_ALARM_DELAY_MASK; // 清空bit12-15
                    break;

                case 0x02: // TID0B：清零 bit0-11（0x0FFF）
                    tidVal &= ~TID0B11_BIT_MASK; // 清空bit0-11
                    break;

                case 0x03: // TID0C：清零 bit0-11（0x0FFF）
                    tidVal &= ~TID0C11_BIT_MASK; // 清空bit0-11
                    break;

                case 0x04: // TID0D：清零 bit0-7（0x00FF），ft_h
                    tidVal &= ~TID0D_BIT07_MASK; // 清空bit0-7
                    break;

                case 0x05: // TID0E：整字清零（0x0000），ft_l
                    // TID0E (ft_l) is zeroed entirely, and TID0D loses bits 0-7 (ft_h), so the
                    // whole 24-bit FT time read by the parsers becomes 0.
                    tidVal = 0; // 整字清零（覆盖bit0-15）
                    break;

                // idx 7 is TID10 because idx 6 (TID0F) is skipped.
                case 0x07: // TID10：清零 bit0-4（0x001F）
                    tidVal &= ~TID10_ALARM_MASK; // 清空bit0-4
                    break;

                // TID_RESET_READ_WORD_COUNT - 1 = 18 is a compile-time constant, so it works as a
                // case label. log_addr goes to 0 while bits 13-15 are kept.
                case TID_RESET_READ_WORD_COUNT - 1: // TID1B：清零 bit0-12（0x1FFF），log_addr 采集数
                    tidVal &= ~LOG_ADDR_VALID_MASK; // 清空bit0-12
                    break;

                default: // 其余寄存器不处理
                    break;
            }

            // 步骤3：拆分清零后的数据为2字节并写入新数组
            byte[] currClearedRaw = splitIntToByteArray(tidVal);
            // The output stays big-endian, two bytes per word at the same index as the input.
            System.arraycopy(currClearedRaw, 0, newData, idx *2, currClearedRaw.length);
        }
        return newData;
    }

    // 错误通知（统一错误格式）
    private void notifyError(TemperatureReaderErrorCode code, String detailMsg, String opTypeName) {
        // With no registered callback the error is dropped, but the reset still happens, so every
        // error path ends the flow either way.
        if (callback != null) {
            TemperatureReaderError error = new TemperatureReaderError(code, detailMsg, opTypeName);
            callback.onResultError(error);
        }
        resetTempVariables();
    }

    // 操作类型转描述（所有步骤均覆盖）
    private String getOpTypeDesc(OpusOpType op) {
        // Provides the step name attached to errors. None and any unlisted value fall to the
        // default, which uses the enum name.
        switch (op) {
            // BAP模式
            case BAP_ReadEPCCheckBattery: return "BAP-Read EPC to check battery";
            case BAP_WriteTIDTrigger: return "BAP-Write TID to trigger BAP";
            case BAP_ReadEPCConfirm: return "BAP-Read EPC to confirm BAP state";
            // 读取Tag状态
            case ReadTagStatus_ReadEPC: return "Read tag status - Read EPC";
            // 读取BAP状态
            case ReadBAPStatus_ReadEPCXPC: return "Read BAP status - Read EPC XPC";
            // 读取日志配置
            case ReadLogConfig_ReadTID: return "Read log config - Read TID08-0x1A";
            case ReadBAPConfig_ReadTID: return "Read BAP config - Read TID1F";
            // 激活流程
            case Activate_ReadEPCState: return "Activate - Read initial Logger state";
            case Activate_TriggerBAP: return "Activate - Trigger BAP (TID40)";
            case Activate_ReadEPCAfterBAP: return "Activate - Confirm Logger state after BAP";
            case Activate_ReadHWSLStatus: return "Activate - Read HWSL status (TID1F bit7)";
            case Activate_WriteHWSLDisable: return "Activate - Write to disable HWSL (TID1F bit7)";
            case Activate_ReadTIDIntegrate: return "Activate - Read TID08-TID1F raw data";
            case Activate_WriteUTC: return "Activate - Write UTC time";
            case Activate_ReadEPCConfirm: return "Activate - Confirm final activation state";
            // 读取日志
            case ReadLogs_ReadTIDConfig: return "Read logs - Read TID config";
            case ReadLogs_ReadUserData: return "Read logs - Read User data";
            case ReadLogs_ReadEPCState: return "Read logs - Confirm EPC state";
            // 日志总数
            case ReadLogTotalCount_ReadTID1B: return "Read log total count - Read TID1B";
            case ReadLogTotalCount_ReadEPCState: return "Read log total count - Confirm EPC state";
            // 停止日志
            case StopLogging_ReadEPCState: return "Stop logging - Read EPC state";
            case StopLogging_ReadTID1B: return "Stop logging - Read TID1B";
            case StopLogging_WriteTID1B: return "Stop logging - Write TID1B";
            case StopLogging_ReadEPCConfirm: return "Stop logging - Confirm stop state";
            // Reset流程
            case Rearm_ReadEPCStateCheck: return "Reset - Read EPC to confirm State7";
            case Rearm_ReadTID09To1B: return "Reset - Read TID 09-1B";
            case Rearm_WriteTID09To1B: return "Reset - Write cleared TID 09-1B";
            case Rearm_ReadEPC01: return "Reset - Read EPC 01 (StoredPC)";
            case Rearm_WriteEPC01: return "Reset - Write cleared EPC 01";
            case Rearm_ReadEPC21: return "Reset - Read EPC 21 (XPC_W1)";
            case Rearm_WriteEPC21: return "Reset - Write cleared EPC 21";
            case Rearm_WriteTID40StartBAP: return "Reset - Write TID40 to start BAP";
            case Rearm_WriteEPCSetState1: return "Reset - Write EPC to set State1";
            case Rearm_ReadEPCStateConfirm: return "Reset - Read EPC to confirm State1";

            default: return "Operation(" + op.name() + ")";
        }
    }
}
