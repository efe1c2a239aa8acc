/*
 * Runs a command session with the reader for the app, through one shared instance that is also the
 * callback target of CommunicationManager. Each public request checks the busy flag and stores a
 * JVMACommand and its arguments in shared fields. It then clears the collected records and calls
 * startCommunication, which checks the setting code and password and sends a password text.
 * Replies arrive in onReceivedJVMAPacket, which stops the timeout timer and passes them to the
 * online or offline parser for the current command. An ACK with status 2 sends the command text.
 * Status 3 sends queued setting data texts, schedules a clear confirmation, or arms collection of
 * data texts, which are acknowledged and gathered until ETX and then handed to ASKManagerCallBack
 * with the last ACK/NAK; a Handler timer reports a timeout NAK when no reply comes.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.a60d.sdk.device.PacketData;
import jp.co.brinelin.asreader.a60d.sdk.device.ResponsePacketData;
import jp.co.brinelin.asreader.a60d.sdk.event.ASKManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMAModel;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMARecord;
import jp.co.brinelin.asreader.a60d.sdk.protocol.event.CommunicationManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.type.PacketValue;
import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMACommand;
import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMADataId;
import jp.co.brinelin.asreader.a60d.sdk.util.DataScrambler;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * ASKManagerクラス<br>
 * 外部クラスがこのクラスを使用してAsReaderとやりとりをする。<br>
 */
public class ASKManager implements CommunicationManagerCallBack {
    /** Logタグ名 */
    private static final String TAG = ASKManager.class.getSimpleName();

    /** ASKManagerインスタンスを格納 */
    private static ASKManager instance = null;

    /** コールバッククラスのインスタンス */
    private ASKManagerCallBack askManagerCallBack;

    /** 設定コード */
    private String terminalSettingCode;

    /** 設定パスワード */
    private String terminalPassword;

    /** 指示コード */
    private JVMACommand commandCode;

    /** ユーザ入力された日時 */
    Date specifiedDate;

    /** 時刻有り自販機動作データ */
    private List<String> dataRecords;

    /** 設定情報データリスト */
    private Map<JVMADataId, List<String>> settingDataList;

    /** 受信電文格納リスト */
    List<JVMARecord> jvmaRecords;

    /** 時刻有り自販機動作データ フラグ */
    private boolean isInputTimeRecord = false;

    /** サーバからの設定情報テストデータ格納されている場合はtrue */
    private boolean isTestMode = false;

    /** AsReader通信中の場合はtrue */
    private boolean isBusy = false;

    /** コンテキスト */
    private Context context;

    /** Timeout 秒数 */
    private float sdkTimeoutSecond = 30;

    /** リトライ回数 */
    private int retryTime = 5;

    /** リトライ数 */
    private int retryCount = 0;

    /**
     * Set to true only in the default branch of ackResponse, that is, on an ACK with status 3 for
     * a command that expects data texts back. Every ACK first clears it. While it is true, the
     * parsers treat received packets with status 68 as data texts to acknowledge and accumulate;
     * otherwise such packets are only dumped to the app.
     */
    private boolean commandConfirmFlg = false;

    /** Timeout タイマー */
    private Handler timeoutTimer;

    /** ACKNAK response */
    private byte[] lastAckNakResult = new byte[2];

    /** 送信待ちの設定情報データテキスト */
    static List<byte[]> textData;

    /**
     * コンストラクタ
     */
    private ASKManager() {
        // NOP
    }

    /**
     * AsReader SDK インスタンス取得<br>
     * 初期化時にこのAPIを励行する事。<br>
     * 
     * @return ASKManagerインスタンス
     */
    public static ASKManager getInstance() {
        // Creates the instance on the first call only, so every caller shares one object and with
        // it the current command, the busy flag, the retry counter and the collected records.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "ASKManager getInstance");
        if (instance == null) {
            instance = new ASKManager();
        }
        return instance;
    }

    /**
     * SDK環境情報初期化実施
     * リソース確保<br>
     * 
     * @param context AsReaderSDK 利用アプリケーションのContext
     */
    public void initialize(Context context) {
        // Registers this object with CommunicationManager so that replies reach
        // onReceivedJVMAPacket. This must run before any request, because jvmaRecords and
        // timeoutTimer are created only here and initData clears jvmaRecords without a null check.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "ASKManager initialize");
        // 通信コールバック登録
        CommunicationManager.getInstance().setCommunicationManagerCallBacks(this);
        // 初期化
        this.context = context;
        // A second call to initialize replaces the list, so records gathered by an unfinished
        // exchange are dropped.
        this.jvmaRecords = new ArrayList<JVMARecord>();
        // new Handler() binds to the Looper of the calling thread, so this must run on a thread
        // that has one, such as the main thread; the timeout task later runs there. Until this
        // line has run, startTimeoutTimer and stopTimeoutTimer skip the timer because it is null,
        // and no timeout is ever reported.
        this.timeoutTimer = new Handler();
    }

    /**
     * SDKコールバッククラス設定<br>
     * 
     * @param askManagerCallBack SDKコールバック
     */
    public void setAskManagerCallBack(ASKManagerCallBack askManagerCallBack) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setAskManagerCallBack");
        // Every error and result path calls this callback without a null check, so it must be set
        // before the first request and before any packet can arrive.
        this.askManagerCallBack = askManagerCallBack;
    }

    /**
     * AsReader SDK 時刻有り自販機動作データ 設定<br>
     * 通信開始前にこのAPIを励行する事。<br>
     * 
     * @param dataRecords 時刻有り自販機動作データ
     */
    public void setDataRecords(List<String> dataRecords) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setDataRecords");
        // Stored by reference and put into every command text that sendCommand builds. getVmData,
        // clearVmData and clearVmDataWithoutConfirmation overwrite it with their own argument; the
        // other requests send whatever list is already here.
        this.dataRecords = dataRecords;
    }

    /**
     * AsReader SDK フラグ初期化<br>
     * (非推奨)<br>
     */
    @Deprecated
    public void resetStat() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: resetStat");
        // Only clears the flag. A timeout task that is still posted stays posted, and since it
        // checks isBusy before acting, it then does nothing unless a new request has set the flag
        // again.
        isBusy = false;
    }

    /**
     * AsReader SDK APIパスワード 取得<br>
     * 
     * @return パスワード
     */
    public String getTerminalPassword() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getTerminalPassword");
        return terminalPassword;
    }

    /**
     * AsReader SDK APIパスワード 設定<br>
     * 通信開始前にこのAPIを一回は励行する事。<br>
     * 
     * @param terminalPassword APIパスワード
     */
    public void setTerminalPassword(String terminalPassword) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setTerminalPassword");
        // startCommunication refuses any password that is not exactly 10 characters long, so a
        // wrong value shows up only when a request is made.
        this.terminalPassword = terminalPassword;
    }

    /**
     * AsReader SDK 設定コード 取得<br>
     * 
     * @return 設定コード
     */
    public String getTerminalSettingCode() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getTerminalSettingCode ");
        return terminalSettingCode;
    }

    /**
     * AsReader SDK 設定コード 設定<br>
     * 通信開始前にこのAPIを一回は励行する事。<br>
     * 
     * @param terminalSettingCode 設定コード
     */
    public void setTerminalSettingCode(String terminalSettingCode) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setTerminalSettingCode terminalSettingCode: " + terminalSettingCode);
        // startCommunication requires exactly 10 characters here as well; shorter, longer, null or
        // empty codes stop the request with an error callback.
        this.terminalSettingCode = terminalSettingCode;
    }

    /**
     * AsReader SDK 指示コード 取得<br>
     * 
     * @return 指示コード
     */
    public JVMACommand getCommandCode() {
        // Stays null until a request method or setCommandCode runs. onReceivedJVMAPacket relies on
        // that null to handle packets that arrive outside any command.
        if(commandCode != null) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getCommandCode  code:"
                        + String.format("%02X", commandCode.getCode()));
        }
        else {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getCommandCode");
        }
        return commandCode;
    }

    /**
     * AsReader SDK 指示コード 設定<br>
     * 通信開始前にこのAPIを一回は励行する事。
     * 
     * @param commandCode 指示コード
     */
    public void setCommandCode(JVMACommand commandCode) {
        // The name and code are read for the log before the assignment, so a null argument throws
        // here and never reaches the field.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setCommandCode curCommandCode: " + commandCode.getName()
                    + " code:" + String.format("%02X", commandCode.getCode()));
        this.commandCode = commandCode;
    }

    /**
     * AsReader SDK 設定情報データリスト取得<br>
     * 
     * @return 設定情報データリスト
     */
    public Map<JVMADataId, List<String>> getSettingDataList() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getSettingDataList");
        // Returns the stored map itself. sendDataText reads it through this getter when it builds
        // the data texts.
        return settingDataList;
    }

    /**
     * AsReader SDK 設定情報データリスト設定<br>
     * 通信開始前にこのAPIを励行する事。<br>
     * 
     * @param settingDataList 設定情報データリスト
     */
    public void setSettingDataList(Map<JVMADataId, List<String>> settingDataList) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setSettingDataList");
        // The map is read only when textData is null. A change made after the texts were built
        // takes effect at the next build, which ackResponse forces on status 3 by clearing
        // textData.
        this.settingDataList = settingDataList;
    }

    /**
     * AsReader SDK リトライ回数取得<br>
     * 
     * @return リトライ回数
     */
    public int getRetryTime() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getRetryTime");
        return this.retryTime;
    }

    /**
     * AsReader SDK リトライ回数設定<br>
     * 0の場合は5回とする。<br>
     * 
     * @param retryTime リトライ回数
     */
    public void setRetryTime(int retryTime) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setRetryTime retryTime:" + retryTime);
        // Zero maps to the default of 5, so setRetryTime(0) stores 5 and setRetryTime(2) stores 2.
        // Other values, negatives included, are kept as given. Both retry helpers require
        // retryCount < retryTime, so a value at or below the current count leaves no retries.
        this.retryTime = (retryTime == 0) ? 5 : retryTime;
    }

    /**
     * AsReader SDK タイムアウト秒数設定取得<br>
     * 
     * @return タイムアウト秒数
     */
    public float getTimeout() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getTimeout");
        return this.sdkTimeoutSecond;
    }

    /**
     * AsReader SDK タイムアウト秒数設定<br>
     * 0以外で6秒未満の場合は6秒とする。<br>
     * 
     * @param second タイムアウト秒数
     */
    public void setTimeOut(float second) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setTimeOut second: " + second);
        // Values below 6 other than 0 are raised to 6: 3 becomes 6, -1 becomes 6, and 10 stays 10.
        // Zero is kept, so startTimeoutTimer then posts the timeout task with a delay of 0 ms.
        this.sdkTimeoutSecond = (second < 6 && second != 0) ? 6 : second;
    }

    /**
     * AsReaderとAndroid間の通信を開始する。<br>
     * 接続状態と設定コード、パスワードを確認し、認証テキストを送信してタイムアウトタイマーを起動する。<br>
     */
    public void startCommunication() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: startCommunication");
        // Every handshake leaves test mode, so data texts queued by sendTestData are no longer
        // pushed by unfinished data replies.
        isTestMode = false;

        // 接続確認
        if (!CommunicationManager.getInstance().isOpen()) {
            // Checks run in order: connection, busy flag, setting code, then password. Each
            // failure reports through onASKManagerError and returns before anything is sent or the
            // timer is armed, so isBusy keeps its value.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "AsReaderが接続されていません");
            askManagerCallBack.onASKManagerError("AsReaderが接続されていません");
            return;
        }
        // 動作確認
        else if (isBusy) {
            // getNAKMessage(1) is the busy message. A request made while an exchange or a pending
            // clear confirmation holds isBusy is refused, not queued.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        // 設定コード確認
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Check Password...");
        // TextUtils.isEmpty covers both null and the empty string, so length() is never called on
        // null. A 9- or 11-character code is refused the same way as an empty one.
        if (TextUtils.isEmpty(terminalSettingCode) || terminalSettingCode.length() != PacketData.SETTING_CODE_LENGTH) {
            String illegalSettingCode = "Setting Code is incorrect.";
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, illegalSettingCode);
            askManagerCallBack.onASKManagerError(illegalSettingCode);
            return;
        }
        // パスワード確認
        else if (TextUtils.isEmpty(terminalPassword) || terminalPassword.length() != PacketData.PASSWORD_LENGTH) {
            // The password gets the same exactly-10-characters rule as the setting code, after the
            // setting code has passed.
            String illegalPassword = "Password is incorrect.";
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, illegalPassword);
            askManagerCallBack.onASKManagerError(illegalPassword);
            return;
        }

        // 通信開始
        PacketData send = new PacketData();
        // The first text of every session carries only the setting code and password, with text
        // type 80. The command itself goes out later in sendCommand, once the reader answers with
        // an ACK of status 2.
        send.setSettingCode(terminalSettingCode);
        send.setSettingPassword(terminalPassword);
        send.setTextType(PacketValue.TextTypePassword);

        // Arming the timer sets isBusy, so further requests are refused until a reply stops the
        // timer or the timeout fires. It is armed before sendData, so a reply handled at any point
        // after the send finds the task posted and cancels it.
        startTimeoutTimer();
        CommunicationManager.getInstance().sendData(send);
    }

    /**
     * テストモード開始メソッド
     * 
     * @param dataRecordSet 設定情報データリスト
     */
    public void sendTestData(Map<JVMADataId, List<String>> dataRecordSet) {
        // Unlike the request methods, this skips the busy check, the connection check and the
        // password handshake, and sends the first data text directly. commandCode is not changed,
        // so replies are parsed for whatever command was set before, or through the no-command
        // path if none was.
        isTestMode = true;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setTestData");

        // スクランブルパターンリセット
        DataScrambler scrambler = DataScrambler.getInstance();
        // The scrambler pattern is reset and textData is nulled below before sendDataText runs, so
        // the texts are rebuilt from the map passed in rather than from any earlier queue.
        scrambler.clearScramblePattern();
        // データリストセット
        settingDataList = dataRecordSet;
        // text データ作成フラグリセット
        textData = null;
        // 設定情報データ送信
        sendDataText();
    }

    /**
     * 初期化メソッド
     */
    private void initData() {
        isTestMode = false;
        // Every request method runs this, but the confirm methods do not. The confirm steps
        // therefore keep the list, which the ETX handlers have already cleared after delivering
        // it.
        jvmaRecords.clear();
    }

    /**
     * 自動販売機の動作データ収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param dataRecords 時刻有り自販機動作データ
     */
    public void getVmData(boolean isInputTimeRecord, List<String> dataRecords) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getVmData");
        // Passes null as the date; sendCommand hands that null to PacketData as the specified
        // date.
        getVmData(isInputTimeRecord, dataRecords, null);
    }

    /**
     * 自動販売機の動作データ収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param dataRecords 時刻有り自販機動作データ
     * @param specifiedDate 指定日付(省略可能)
     */
    public void getVmData(boolean isInputTimeRecord, List<String> dataRecords, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getVmData isInputTimeRecord:" + isInputTimeRecord);
        // 実行条件の確認
        if (isBusy) {
            // Same refusal as in startCommunication, done before any field is touched, so a busy
            // call leaves the running exchange's command and arguments as they were.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        // The arguments are kept in fields because they are read only later, in sendCommand, after
        // the reader answers the password text with an ACK of status 2.
        this.specifiedDate = specifiedDate;
        commandCode = JVMACommand.VmDataCollect;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;
        this.dataRecords = dataRecords;

        // initData runs before startCommunication. If startCommunication then refuses, for example
        // because the reader is not connected, the command and arguments stay stored and the
        // record list stays empty.
        initData();
        startCommunication();
    }

    /**
     * 自動販売機からの設定値の収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void collectSettingData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: collectSettingData isInputTimeRecord: "
                    + isInputTimeRecord);
        collectSettingData(isInputTimeRecord, null);
    }

    /**
     * 自動販売機からの設定値の収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void collectSettingData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: collectSettingData isInputTimeRecord:" + isInputTimeRecord);
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // dataRecords is not replaced here, so the list from an earlier request or from
        // setDataRecords still goes into the command text.
        commandCode = JVMACommand.SettingDataCollect;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * 自動販売機への設定値の送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void sendSettingData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendSettingData isInputTimeRecord: " + isInputTimeRecord);
        sendSettingData(isInputTimeRecord, null);
    }

    /**
     * 自動販売機への設定値の送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void sendSettingData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendSettingData isInputTimeRecord:" + isInputTimeRecord);
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // For this command an ACK with status 3 starts sending the data texts built from
        // settingDataList, so setSettingDataList must be called first.
        commandCode = JVMACommand.SettingDataSet;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * 自動販売機への設定値の送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void sendSettingData2(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendSettingData2 isInputTimeRecord: "
                    + isInputTimeRecord);
        sendSettingData2(isInputTimeRecord, null);
    }

    /**
     * 自動販売機への設定値の送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void sendSettingData2(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendSettingData2 isInputTimeRecord: "
                    + isInputTimeRecord);
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // This command follows the same flow as SettingDataSet: an ACK with status 3 makes the
        // offline parser send the data texts built from settingDataList.
        commandCode = JVMACommand.SettingDataSet2;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * 自動販売機の動作データ収集クリア要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param dataRecords 時刻有り自販機動作データ
     */
    public void clearVmData(boolean isInputTimeRecord, List<String> dataRecords) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: clearVmData isInputTimeRecord: " + isInputTimeRecord);
        clearVmData(isInputTimeRecord, dataRecords, null);
    }

    /**
     * 自動販売機の動作データ収集クリア要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param dataRecords 時刻有り自販機動作データ
     * @param specifiedDate 指定日付(省略可能)
     */
    public void clearVmData(boolean isInputTimeRecord, List<String> dataRecords, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: clearVmData isInputTimeRecord: " + isInputTimeRecord);
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // After all of its data texts have arrived, the offline parser schedules ConfirmClear for
        // this command, and the confirm replies may restart it through the retry helpers.
        commandCode = JVMACommand.VmDataCollectClear;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;
        this.dataRecords = dataRecords;
        // retryCount is reset only by this method, allClear and allClearOnline. The whole
        // clear-and-confirm cycle that follows counts up from zero, and restarts made by the retry
        // helpers do not reset it.
        retryCount = 0;

        initData();
        startCommunication();
    }

    /**
     * 自動販売機の確認なし動作データ収集クリア要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param dataRecords 時刻有り自販機動作データ
     */
    public void clearVmDataWithoutConfirmation(boolean isInputTimeRecord, List<String> dataRecords) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: clearVmDataWithoutConfirmation no date");
        clearVmDataWithoutConfirmation(isInputTimeRecord, dataRecords, null);
    }

    /**
     * 自動販売機の確認なし動作データ収集クリア要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param dataRecords 時刻有り自販機動作データ
     * @param specifiedDate 指定日付(省略可能)
     */
    public void clearVmDataWithoutConfirmation(boolean isInputTimeRecord, List<String> dataRecords, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: clearVmDataWithoutConfirmation");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // There is no retry reset and no confirm step here. The offline ETX handler schedules
        // ConfirmClear only for VmDataCollectClear, so this command ends when its data texts end.
        commandCode = JVMACommand.VmDataCollectClear_UnConfirmed;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;
        this.dataRecords = dataRecords;

        initData();
        startCommunication();
    }

    /**
     * All Clear 要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void allClear(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: allClear isInputTimeRecord: " + isInputTimeRecord);
        allClear(isInputTimeRecord, null);
    }

    /**
     * All Clear 要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void allClear(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: allClear isInputTimeRecord: " + isInputTimeRecord
                    + " specifiedDate： ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // For AllClear, an ACK with status 3 schedules ConfirmAllClear instead of waiting for data
        // texts (see ackResponse).
        commandCode = JVMACommand.AllClear;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;
        // Starts a fresh retry budget for the confirm cycle that follows AllClear.
        retryCount = 0;

        initData();
        startCommunication();
    }

    /**
     * クリア確認要求<br>
     */
    public void confirmClear() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: confirmClear");
        // This has no busy check of its own and does not call initData. startCommunication still
        // checks isBusy, which processClearConfirm clears just before calling here. Its replies
        // are handled by the offline parser, which looks at the clear state on ETX.
        commandCode = JVMACommand.ConfirmClear;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));

        startCommunication();
    }

    /**
     * All Clear 確認要求<br>
     */
    public void confirmAllClear() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: confirmAllClear");
        // Reached from processClearConfirm after AllClear is acknowledged with status 3. Its ETX
        // reply goes through the same clear-state checks as ConfirmClear.
        commandCode = JVMACommand.ConfirmAllClear;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));

        startCommunication();
    }

    /**
     * オンライン自販機設定値送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void sendOnlineSettingData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendOnlineSettingData isInputTimeRecord: " + isInputTimeRecord);
        sendOnlineSettingData(isInputTimeRecord, null);
    }

    /**
     * オンライン自販機設定値送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void sendOnlineSettingData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendOnlineSettingData isInputTimeRecord: "
                    + isInputTimeRecord + " specifiedDate： ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendOnlineSettingData Check CommandCode...");

        // isOnlineCommand lists this command, so its replies go to
        // parseRecievedJvmaPacketforOnlineCommand, and on status 3 the setting data texts are
        // sent.
        commandCode = JVMACommand.OnLineSettingDataSet;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));

        this.specifiedDate = specifiedDate;
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * オンライン自販機稼働状態設定値送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void sendOnlineWorkingSettingData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendOnlineWorkingSettingData isInputTimeRecord: "
                    + isInputTimeRecord);
        sendOnlineWorkingSettingData(isInputTimeRecord, null);
    }

    /**
     * オンライン自販機稼働状態設定値送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void sendOnlineWorkingSettingData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendOnlineWorkingSettingData isInputTimeRecord: "
                    + isInputTimeRecord + " specifiedDate： ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendOnlineWorkingSettingData Check CommandCode...");

        // This is an online set command. An ACK with status 3 sends the texts built from
        // settingDataList, and the online parser pushes the queued ones on later ACKs.
        commandCode = JVMACommand.OnLineWorkingSettingDataSet;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));

        this.specifiedDate = specifiedDate;
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * オンライン自販機設定値収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void collectOnlineSettingData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: collectOnlineSettingData isInputTimeRecord: "
                    + isInputTimeRecord);
        collectOnlineSettingData(isInputTimeRecord, null);
    }

    /**
     * オンライン自販機設定値収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void collectOnlineSettingData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: collectOnlineSettingData isInputTimeRecord: "
                    + isInputTimeRecord + " specifiedDate： ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // This is an online collect command. After an ACK with status 3, each data text with
        // status 68 is answered with an ACK packet.
        commandCode = JVMACommand.OnLineSettingDataCollect;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * オンライン自販機 All Clear 要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void allClearOnline(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: allClearOnline isInputTimeRecord：" + isInputTimeRecord);
        allClearOnline(isInputTimeRecord, null);
    }

    /**
     * オンライン自販機 All Clear 要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void allClearOnline(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: allClearOnline isInputTimeRecord: " + isInputTimeRecord
                    + " specifiedDate： ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // An ACK with status 3 for this command schedules OnLineAllClearConfirm after the
        // one-second wait in processClearConfirm.
        commandCode = JVMACommand.OnLineAllClear;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;
        // Resets the retry budget shared by the online confirm replies that report clearing (state
        // 1) or not cleared (state 3).
        retryCount = 0;

        initData();
        startCommunication();
    }

    /**
     * オンライン自販機 All Clear 確認要求<br>
     */
    public void confirmAllClearOnline() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: confirmAllClearOnline");
        // The online parser checks the clear state of this command's ETX reply. State 3 restarts
        // OnLineAllClear through retryVmDataUnClear.
        commandCode = JVMACommand.OnLineAllClearConfirm;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));

        startCommunication();
    }

    /**
     * ＴＣＰ／ＩＰ網リアルタイム自販機送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void sendTcpIpSettingData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendTcpIpSettingData isInputTimeRecord:" + isInputTimeRecord);
        sendTcpIpSettingData(isInputTimeRecord, null);
    }

    /**
     * ＴＣＰ／ＩＰ網リアルタイム自販機送信要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void sendTcpIpSettingData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendTcpIpSettingData isInputTimeRecord:" + isInputTimeRecord
                    + " specifiedDate: ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));

            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // This is an online set command. On status 3 it sends data texts built from
        // settingDataList, the same as OnLineSettingDataSet.
        commandCode = JVMACommand.TCP_IPSettingDataSet;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * ＴＣＰ／ＩＰ網リアルタイム自販機データ収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     */
    public void collectTcpIpData(boolean isInputTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: collectTcpIpData isInputTimeRecord: " + isInputTimeRecord);
        collectTcpIpData(isInputTimeRecord, null);
    }

    /**
     * ＴＣＰ／ＩＰ網リアルタイム自販機データ収集要求<br>
     * 
     * @param isInputTimeRecord 時刻情報有り⇒true
     * @param specifiedDate 指定日付(省略可能)
     */
    public void collectTcpIpData(boolean isInputTimeRecord, Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: collectTcpIpData isInputTimeRecord: " + isInputTimeRecord
                    + " specifiedDate: ");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));

            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        this.specifiedDate = specifiedDate;
        // This is an online collect command. Its data texts are acknowledged and gathered until
        // ETX.
        commandCode = JVMACommand.TCP_IPSettingDataCollect;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        this.isInputTimeRecord = isInputTimeRecord;

        initData();
        startCommunication();
    }

    /**
     * センター接続用パスワード設定要求<br>
     */
    public void setCenterPassword() {

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setCenterPassword");
        // 実行条件の確認
        if (isBusy) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, getNAKMessage(PacketValue.VmBusy));
            askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.VmBusy));
            return;
        }

        // This is an online set command. On status 3 it sends the setting data texts, so
        // settingDataList must already be set.
        commandCode = JVMACommand.CenterPasswordSet;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));
        // The command text always goes out without a time record. dataRecords and specifiedDate
        // keep whatever an earlier request left in them.
        this.isInputTimeRecord = false;

        initData();
        startCommunication();
    }

    /**
     * コマンドテキストを送信する<br>
     * 
     * @param code 指示コードのEnum
     */
    private void sendCommand(JVMACommand code) {
        // Reached from ackResponse when the password text is answered with an ACK of status 2; the
        // argument is the current command.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendCommand code: " + (code != null ? code.getName() : null));

        // A null command returns before the timer is armed. stopTimeoutTimer has already run for
        // the ACK, so isBusy stays false and no further text is sent.
        if (code == null) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "sendCommand code == null");
            return;
        }

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "sendCommand commandName: " + code.getName() + " commandCode:"
                    + String.format("%02X", code.getCode()));

        // パケットデータ作成
        PacketData send = new PacketData();
        send.setCommandCode(code);
        // This log reads the commandCode field, not the argument; the two are the same value when
        // called from ackResponse.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName() + " code:"
                    + String.format("%02X", commandCode.getCode()));

        // Text type 67 is used for the command text. It also carries the time-record flag, the
        // optional date and the operation records stored by the request.
        send.setTextType(PacketValue.TextTypeCommand);
        send.setTimeRecord(isInputTimeRecord);
        send.setSpecifiedDate(specifiedDate);
        send.setDataRecords(dataRecords);

        String sendData = send.packetDump();
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceiveASKCommandMessage android send data " + sendData);
        // The hex dump also goes to the app through onReceiveASKCommandMessage before the send,
        // just as sendDataText does for data texts.
        askManagerCallBack.onReceiveASKCommandMessage("android send data " + sendData);
        // The timer is re-armed for the command text, so isBusy is true again until its reply is
        // handled.
        startTimeoutTimer();
        CommunicationManager.getInstance().sendData(send);
    }

    /**
     * 直接送信メソッド<br>
     * 
     * @param sendData 送信データ
     */
    public void sendData(final byte[] sendData) {
        // Sends the given bytes as they are. It does not arm the timer or touch isBusy, so any
        // reply is parsed against whatever commandCode is current at that moment.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendData");
        // パケットデータ作成
        PacketData data = new ResponsePacketData();
        data.setPacket(sendData);
        CommunicationManager.getInstance().sendData(data);
    }

    /**
     * 設定情報データ送信メソッド<br>
     * 未作成の場合は設定情報データリストからテキストを作成し、先頭の1件を送信する。<br>
     */
    private void sendDataText() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "API: sendDataText textType:68");

        // textData is static and is built only when it is null. ackResponse clears it on status 3
        // to force a fresh build from settingDataList; otherwise a call only sends the next queued
        // text.
        if (textData == null) {
            // パケットデータ作成
            PacketData data = new PacketData();
            data.setTextType(PacketValue.TextTypeData);
            data.setSettingDataList(getSettingDataList());
            // Each element of the returned list is one complete data text (type 68), ready to
            // send.
            textData = data.convertTextByteFromPacket();
        }

        // 送信
        byte[] aPacket = textData.get(0);
        String sendData = packetDump(aPacket);
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceiveASKCommandMessage android send textData " + sendData);
        askManagerCallBack.onReceiveASKCommandMessage("android send data " + sendData);
        // The timer is armed for every data text, so each one needs its own reply within the
        // timeout.
        startTimeoutTimer();
        // Data texts are sent as raw bytes through sendDataText, not wrapped in a PacketData as
        // command texts are.
        CommunicationManager.getInstance().sendDataText(aPacket);
        textData.remove(0);
    }

    /**
     * パケットデータを16進数でダンプを表示する。<br>
     * 
     * @param packetData 送信するパケットデータ
     * 
     * @return 16進数のStringデータ
     */
    private String packetDump(byte[] packetData) {
        // Builds the same kind of dump used for command texts, from a raw byte array.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: packetDumpWithData");
        // テストログ出力
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "PacketDump : " + SDKLog.toStringFromByte(packetData));

        // 16進の文字列をStringBuilderにセットして戻す
        StringBuilder strBuilder = new StringBuilder();
        for (byte b : packetData) {
            // Each byte becomes two uppercase hex digits and a space: {6, 0} gives "06 00 ". A
            // negative byte such as -1 gives "FF " because Formatter prints a negative Byte as its
            // unsigned value. The result keeps its trailing space.
            strBuilder.append(String.format("%02X ", b));
        }

        return strBuilder.toString();
    }

    /**
     * クリア中応答時のリトライ処理<br>
     * 
     * @param command 指示コード
     * 
     * @return trueの場合再送、falseの場合リトライを終了して送信処理を中断する。
     */
    private boolean retryVmDataClear(JVMACommand command) {
        // Used when a confirm reply reports clear state 1 (clearing). It sends the same confirm
        // command again after the one-second wait in processClearConfirm. A false result makes the
        // caller report the -108 clear-failure message.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: retryVmDataClear command: " + command.getName()
                    + " commandCode:" + String.format("%02X", command.getCode()));
        // Example with retryTime 5 after clearVmData reset retryCount to 0: replies of state 1 are
        // retried while the count is 0 to 4. The sixth such reply finds 5 < 5 false, and the
        // caller reports the error.
        if (this.retryCount < this.retryTime) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Confirm send text (" + this.retryCount + "/" + this.retryTime
                        + ")");
            // The count goes up before the retry is scheduled. It is shared with
            // retryVmDataUnClear, so both kinds of reply draw on one budget.
            this.retryCount++;
            processClearConfirm(command);

            return true;
        }
        return false;
    }

    /**
     * 未クリア応答時のリトライ処理<br>
     * 
     * @param command 指示コード
     * 
     * @return trueの場合再送、falseの場合リトライを終了して送信処理を中断する。
     */
    private boolean retryVmDataUnClear(JVMACommand command) {
        // Used when a confirm reply reports clear state 3 (not cleared). Instead of confirming
        // again, it restarts the clear request that belongs to the confirm command.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: retryVmDataUnClear command: " + command.getName()
                    + " commandCode:" + String.format("%02X", command.getCode()));
        if (this.retryCount < this.retryTime) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "  retry (" + this.retryCount + "/" + this.retryTime + ")");
            this.retryCount++;
            // Maps each confirm command back to its clear request: ConfirmClear to
            // VmDataCollectClear, ConfirmAllClear to AllClear, and OnLineAllClearConfirm to
            // OnLineAllClear. Any other command still uses up a retry and returns true without
            // scheduling anything.
            switch (command) {
                case ConfirmClear:
                    processClearConfirm(JVMACommand.VmDataCollectClear);
                    break;
                case ConfirmAllClear:
                    processClearConfirm(JVMACommand.AllClear);
                    break;
                case OnLineAllClearConfirm:
                    processClearConfirm(JVMACommand.OnLineAllClear);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * 自販機コマンドを受信した際の処理<br>
     * 
     * @param packet 受信パケット
     */
    @Override
    public void onReceivedJVMAPacket(PacketData packet) {
        // Entry point called by CommunicationManager for every packet from the reader; it picks a
        // parser from the current command.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: onReceivedJVMAPacket packet:" + packet.toString());

        JVMACommand command = getCommandCode();
        if (command == null) {
            // With no command set, the packet goes to the online ACK/NAK parser after isBusy is
            // cleared. The timeout timer is not stopped on this path, so a posted task stays
            // pending but acts only if isBusy is true again when it runs.
            isBusy = false;
            parseResponsePacketForOnlineCommand(packet);
            return;
        }

        // Commands listed in isOnlineCommand use the online parser; every other command, including
        // the offline confirm commands, uses the offline parser.
        if (isOnlineCommand(command)) {
            parseRecievedJvmaPacketforOnlineCommand(packet);
        }
        else {
            parseRecievedJvmaPacketforOfflineCommand(packet);
        }
    }

    /**
     * オンラインコマンド実行中に自販機パケットを受信した際の処理<br>
     * 
     * @param packet 受信パケット
     */
    private void parseRecievedJvmaPacketforOnlineCommand(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: parseRecievedJvmaPacketforOnlineCommand packet:"
                    + packet.toString());

        // 受信データログ用
        StringBuffer dataBuffer = new StringBuffer();
        // The hex dump is built before any handling, so the raw bytes still reach the app at the
        // end even if handling sends new texts in the meantime.
        for (int i = 0; i < packet.getPacket().length; i++) {
            dataBuffer.append(String.format("%02X ", (packet.getPacket())[i]));
        }

        // タイムアウトタイマーの停止
        stopTimeoutTimer();

        // NACK/ACK
        if (packet.getPacket().length == 2) {
            // Each reply has already cancelled the timer and cleared isBusy. A two-byte packet is
            // an ACK or NAK and goes to the response parser, which may send the next text and
            // re-arm the timer.
            parseResponsePacketForOnlineCommand(packet);
        }

        // コマンド処理中
        if (commandConfirmFlg && packet.getStatus() == PacketValue.TextTypeData) {
            // A packet with status 68 after an ACK of status 3 is treated as a data text from the
            // vending machine. The command is read again here for both switches below.
            JVMACommand command = getCommandCode();
            // The online collect commands and the all-clear confirmation answer each data text
            // with an ACK, for both ETB and ETX texts.
            switch (command) {
                case OnLineSettingDataCollect:
                case OnLineAllClear:
                case OnLineAllClearConfirm:
                case TCP_IPSettingDataCollect:
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Receive data collect response. send ack.");
                    // ACKを送信する。
                    sendACKPacket();
                    break;
                default:
                    break;
            }

            // データの終了判定
            if (packet.isETX()) {
                // The result pairs the collected records with the preamble and status of the last
                // ACK/NAK, not with this data packet's own fields.
                JVMAModel ACKNAKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
                jvmaRecords.addAll(packet.getJvmaRecords());
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKNAKResult: "
                            + ACKNAKResult.toString());
                // A copy is passed so that clearing jvmaRecords on the next line does not empty
                // the list the app received.
                askManagerCallBack.onReceivedJVMAResult(new ArrayList<JVMARecord>(jvmaRecords), ACKNAKResult);
                jvmaRecords.clear();
                switch (command) {
                    case OnLineAllClearConfirm:
                        // クリア確認のリトライ処理
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Receive confirm clear response: "
                                    + String.format("%02X", packet.getClearState()));
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, getClearStateLogMessage(packet.getClearState()));

                        // クリア中
                        if (packet.getClearState() == PacketValue.VmDataClear) {
                            // State 1 (clearing) schedules the same confirm command again. When
                            // the budget is used up, the app gets the -108 clear-failure message
                            // as an error.
                            if (!retryVmDataClear(command)) {
                                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                                            "\r\nエラー : " + getNAKMessage(PacketValue.VmDataClearFailed));
                                askManagerCallBack.onASKManagerError("\r\nエラー : "
                                            + getNAKMessage(PacketValue.VmDataClearFailed));
                            }
                            break;
                        }

                        // 未クリア
                        if (packet.getClearState() == PacketValue.VmDataUnClear) {
                            // State 3 (not cleared) restarts OnLineAllClear through
                            // retryVmDataUnClear, using up the same retry budget.
                            if (!retryVmDataUnClear(command)) {
                                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                                            "\r\nエラー : " + getNAKMessage(PacketValue.VmDataClearFailed));
                                askManagerCallBack.onASKManagerError("\r\nエラー : "
                                            + getNAKMessage(PacketValue.VmDataClearFailed));
                            }
                            break;
                        }

                    // State 2 (clear end) and every other command reach this point and finish with
                    // no follow-up.
                    default:
                        break;
                }
            }
            else {
                // An ETB text only adds its records; nothing is reported until a text with ETX
                // arrives.
                jvmaRecords.addAll(packet.getJvmaRecords());
            }
        }

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, packet.isETX() ? "ETX" : "ETB");

        // データダンプ
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceiveASKCommandMessage receiveData" + dataBuffer.toString());
        // The raw dump goes to the app for every packet, whether or not it was handled above.
        askManagerCallBack.onReceiveASKCommandMessage("receiveData " + dataBuffer.toString());

    }

    /**
     * オフラインコマンド実行中に自販機パケットを受信した際の処理<br>
     * 
     * @param packet 受信パケット
     */
    private void parseRecievedJvmaPacketforOfflineCommand(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: parseRecievedJvmaPacketforOfflineCommand packet:"
                    + packet.toString());

        // 受信データログ用
        StringBuffer dataBuffer = new StringBuffer();
        for (int i = 0; i < packet.getPacket().length; i++) {
            // The offline parser has the same structure as the online one but uses its own ACK/NAK
            // handler and its own lists of commands.
            dataBuffer.append(String.format("%02X ", (packet.getPacket())[i]));
        }

        // タイムアウトタイマーの停止
        stopTimeoutTimer();

        // NACK/ACK
        if (packet.getPacket().length == 2) {
            // The offline ACK/NAK handler has no data branch, so a two-byte packet that is neither
            // ACK nor NAK is reported as unknown data.
            parseResponsePacketForOfflineCommand(packet);
        }

        // コマンド処理中
        if (commandConfirmFlg && packet.getStatus() == PacketValue.TextTypeData) {
            JVMACommand command = getCommandCode();
            // Offline collect, clear and confirm commands all answer each data text with an ACK,
            // for ETB and ETX alike.
            switch (command) {
                case ConfirmClear:
                case ConfirmAllClear:
                case VmDataCollect:
                case SettingDataCollect:
                case VmDataCollectClear:
                case VmDataCollectClear_UnConfirmed:
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Receive data collect response. send ack.");
                    // ACKを送信する。
                    sendACKPacket();
                    break;
                default:
                    break;
            }

            // データの終了判定
            if (packet.isETX()) {
                JVMAModel ACKNAKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
                jvmaRecords.addAll(packet.getJvmaRecords());
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKNAKResult: "
                            + ACKNAKResult.toString());
                askManagerCallBack.onReceivedJVMAResult(new ArrayList<JVMARecord>(jvmaRecords), ACKNAKResult);
                jvmaRecords.clear();
                switch (command) {
                    case ConfirmClear:
                    case ConfirmAllClear:
                        // クリア確認のリトライ処理
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Receive confirm clear response: "
                                    + String.format("%02X", packet.getClearState()));
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, getClearStateLogMessage(packet.getClearState()));

                        // クリア中
                        if (packet.getClearState() == PacketValue.VmDataClear) {
                            // The retry helper receives ConfirmClear or ConfirmAllClear, so state
                            // 1 repeats that same confirmation after one second.
                            if (!retryVmDataClear(command)) {
                                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                                            "\r\nエラー : " + getNAKMessage(PacketValue.VmDataClearFailed));
                                askManagerCallBack.onASKManagerError("\r\nエラー : "
                                            + getNAKMessage(PacketValue.VmDataClearFailed));
                            }
                            break;
                        }

                        // 未クリア
                        if (packet.getClearState() == PacketValue.VmDataUnClear) {
                            // State 3 restarts VmDataCollectClear or AllClear, matching the
                            // confirm command, without resetting retryCount.
                            if (!retryVmDataUnClear(command)) {
                                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                                            "\r\nエラー : " + getNAKMessage(PacketValue.VmDataClearFailed));
                                askManagerCallBack.onASKManagerError("\r\nエラー : "
                                            + getNAKMessage(PacketValue.VmDataClearFailed));
                            }
                            break;
                        }
                        // State 2 (clear end) ends the cycle after the records have been
                        // delivered.
                        break;

                    case VmDataCollectClear:
                        // クリア確認要求へ移行
                        processClearConfirm(JVMACommand.ConfirmClear);
                        break;
                    default:
                        break;
                }
            }
            else {
                jvmaRecords.addAll(packet.getJvmaRecords());
            }
        }

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, packet.isETX() ? "ETX" : "ETB");

        // データダンプ
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceiveASKCommandMessage receiveData" + dataBuffer.toString());
        askManagerCallBack.onReceiveASKCommandMessage("receiveData " + dataBuffer.toString());
    }

    /**
     * 自販機コマンド受信によるACK/NACKの処理
     * 
     * @param packet 受信パケット
     */
    private void parseResponsePacketForOnlineCommand(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: parseResponsePacketForOnlineCommand packet:"
                    + packet.toString());
        // The preamble and status are saved so that the next ETX result, and the results below,
        // carry them.
        lastAckNakResult[0] = packet.getPktPreamble();
        lastAckNakResult[1] = packet.getStatus();
        // ACK
        if (packet.getPktPreamble() == PacketValue.RESPONSE_ACK) {
            // Preamble 6 is treated as ACK and 21 as NAK, the same bytes sendACKPacket and
            // sendNAKPacket use. ackResponse acts on status 2 and 3 (command text, first data
            // text); the switch below is for the ACK of each data text. An ACK that comes while
            // no command is set is only recorded.
            if (getCommandCode() == null || ackResponse(packet)) {
                return;
            }
            JVMACommand jvmCommand = getCommandCode();
            switch (jvmCommand) {
                case OnLineSettingDataSet:
                case OnLineWorkingSettingDataSet:
                case CenterPasswordSet:
                case TCP_IPSettingDataSet:
                    // 自販機データ 送信
                    if (textData != null && !textData.isEmpty()) {
                        sendDataText();
                        return;
                    }
                    else {
                        // Online set commands leave test mode and drop the used-up queue. The
                        // offline handler leaves an empty list in place instead, which the next
                        // status 3 replaces.
                        isTestMode = false;
                        // テキストデータ初期化
                        textData = null;
                    }
                    JVMAModel ACKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKResult: "
                                + ACKResult.toString());
                    // Set commands report only the ACK; the record list passed is null.
                    askManagerCallBack.onReceivedJVMAResult(null, ACKResult);
                    break;
                default:
                    break;
            }
        }
        // NACK
        else if (packet.getPktPreamble() == PacketValue.RESPONSE_NAK) {
            // A NAK is reported with no records. The timer has already been stopped, so no further
            // text is sent for this command.
            JVMAModel ACKNAKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKNAKResult: "
                        + ACKNAKResult.toString());
            askManagerCallBack.onReceivedJVMAResult(null, ACKNAKResult);
        }
        // 自販機からのデータ
        else if (!packet.getJvmaRecords().isEmpty()) {
            // データの終了判定
            if (packet.isETX()) {
                // Packets that are neither ACK nor NAK but carry records reach this branch, for
                // example from the no-command path in onReceivedJVMAPacket. They are gathered and
                // delivered on ETX the same way as data texts.
                JVMAModel ACKNAKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
                jvmaRecords.addAll(packet.getJvmaRecords());
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKNAKResult: "
                            + ACKNAKResult.toString());
                askManagerCallBack.onReceivedJVMAResult(new ArrayList<JVMARecord>(jvmaRecords), ACKNAKResult);
                jvmaRecords.clear();
                // Finishing a data reply also leaves test mode and drops the queue, so a later set
                // command builds its texts afresh.
                isTestMode = false;
                // テキストデータ初期化
                textData = null;
            }
            else {
                jvmaRecords.addAll(packet.getJvmaRecords());
                // 自販機データ 送信
                if (isTestMode && !textData.isEmpty()) {
                    // In test mode, each unfinished data reply triggers the next queued text.
                    sendDataText();
                }
            }
        }
        // 不明なデータ受信
        else {
            // Anything else that reaches this handler is reported as an error, but the command and
            // the collected records stay as they were.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "ACK/NACKでの不明なデータ受信");
            askManagerCallBack.onASKManagerError("ACK/NACKでの不明なデータ受信");
        }
    }

    /**
     * 自販機コマンド受信によるACK/NACKの処理
     * 
     * @param packet パケット
     */
    private void parseResponsePacketForOfflineCommand(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: parseResponsePacketForOfflineCommand packet:"
                    + packet.toString());
        lastAckNakResult[0] = packet.getPktPreamble();
        lastAckNakResult[1] = packet.getStatus();

        // ACK
        if (packet.getPktPreamble() == PacketValue.RESPONSE_ACK) {
            // Status 2 and 3 are handled by ackResponse; the switch below is for the ACK of each
            // data text.
            if (ackResponse(packet)) {
                return;
            }
            JVMACommand jvmCommand = getCommandCode();
            switch (jvmCommand) {
                case SettingDataSet:
                case SettingDataSet2:
                    // 自販機データ 送信
                    if (textData != null && !textData.isEmpty()) {
                        sendDataText();
                        return;
                    }
                    // When the queue is null or empty, the ACK is reported to the app with no
                    // records, and textData keeps its current value.
                    JVMAModel ACKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKResult: "
                                + ACKResult.toString());
                    askManagerCallBack.onReceivedJVMAResult(null, ACKResult);
                    break;
                default:
                    break;
            }
        }
        // NACK
        else if (packet.getPktPreamble() == PacketValue.RESPONSE_NAK) {
            JVMAModel ACKNAKResult = new JVMAModel(lastAckNakResult[0], lastAckNakResult[1]);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKNAKResult: "
                        + ACKNAKResult.toString());
            // The NAK is passed on as the result, with null records.
            askManagerCallBack.onReceivedJVMAResult(null, ACKNAKResult);
        }
        // 不明なデータ受信
        else {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "ACK/NACKでの不明なデータ受信");
            askManagerCallBack.onASKManagerError("ACK/NACKでの不明なデータ受信");
        }
    }

    /**
     * オンライン系のコマンドか判定する<br>
     * 
     * @param command 指示コード
     * 
     * @return 判定結果 trueの場合、オンライン系のコマンド
     */
    private boolean isOnlineCommand(JVMACommand command) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: isOnlineCommand command:" + command.getName()
                    + " commandCode:" + String.format("%02X", command.getCode()));
        // Decides which parser handles replies. Both the ACK-time switch and the data-time switch
        // in the online parser assume a command from this list.
        switch (command) {
        // 判定対象のコマンド
            case OnLineSettingDataSet:
            case OnLineWorkingSettingDataSet:
            case OnLineSettingDataCollect:
            case OnLineAllClear:
            case OnLineAllClearConfirm:
            case CenterPasswordSet:
            case TCP_IPSettingDataSet:
            case TCP_IPSettingDataCollect:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * 自販機ACKのレスポンスを送信メソッド<br>
     */
    private void sendACKPacket() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "API: sendACKPacket");

        // 応答パケット作成
        ResponsePacketData ackResponse = new ResponsePacketData();
        // Two-byte ACK {6, 0}, used to answer data texts. It does not arm the timer, so the next
        // data text is awaited with no timeout running.
        ackResponse.setPacket(new byte[] { PacketValue.RESPONSE_ACK, PacketValue.vmSucceed });
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "ACKResponse 応答パケット sendData" + ackResponse.packetDump());

        CommunicationManager.getInstance().sendData(ackResponse);

    }

    /**
     * 自販機NAKのレスポンスを送信メソッド<br>
     * 
     * @param responseCode NAKステータス
     */
    private void sendNAKPacket(byte responseCode) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendNAKPacket status:" + responseCode);
        // 応答パケット作成
        ResponsePacketData nakResponse = new ResponsePacketData();
        // NAK whose second byte is the given status; the timeout task passes -109.
        nakResponse.setPacket(new byte[] { PacketValue.RESPONSE_NAK, responseCode });
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "ACKResponse 応答パケット sendData" + nakResponse.packetDump());

        CommunicationManager.getInstance().sendData(nakResponse);
    }

    /**
     * 自販機レスポンスのステータスの結果ごとの処理<br>
     * 
     * @param packet 受信パケット
     * @return true for status 2 and 3, which this method has acted on
     */
    private boolean ackResponse(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: ackResponse packet:" + packet.toString());
        // Every ACK clears the flag, so data texts are accepted only after the most recent ACK was
        // a status 3 that set it again.
        commandConfirmFlg = false;

        byte ackStatus = packet.getStatus();
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "ackResponse ");
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, getACKStatusLogMessage(ackStatus));

        // Status 2 (vmConfirmConnect) sends the command text, and status 3 (vmCommandConfirm)
        // picks the next step by command. Statuses 0 and 1 do nothing here beyond the log.
        switch (ackStatus) {
            case PacketValue.vmConfirmConnect:
                sendCommand(getCommandCode());
                break;
            case PacketValue.vmCommandConfirm:
                switch (getCommandCode()) {
                    case OnLineAllClear:
                        // OnLineAllClear moves on to its confirmation after the one-second wait
                        // instead of waiting for data.
                        processClearConfirm(JVMACommand.OnLineAllClearConfirm);
                        break;
                    case OnLineSettingDataSet:
                    case OnLineWorkingSettingDataSet:
                    case CenterPasswordSet:
                    case TCP_IPSettingDataSet:
                    case SettingDataSet:
                    case SettingDataSet2:
                        // テキストデータ 送信
                        textData = null;
                        // textData is nulled first so the texts are rebuilt from the current
                        // settingDataList, not sent from a queue left by an earlier operation.
                        sendDataText();
                        break;
                    case AllClear:
                        // AllClear is followed by ConfirmAllClear, whose reply the offline parser
                        // checks for its clear state.
                        processClearConfirm(JVMACommand.ConfirmAllClear);
                        break;
                    // Collect and confirm commands wait for data texts; setting the flag lets the
                    // parsers handle the status 68 packets that follow.
                    default:
                        // データテキスト受信待ち
                        commandConfirmFlg = true;
                        break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * 1秒待機後、指定されたコマンドを実行する<br>
     * 
     * @param requestCmd 実行する指示コード
     */
    private void processClearConfirm(final JVMACommand requestCmd) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: processClearConfirm requestCmd:" + requestCmd.getName()
                    + " commandCode:" + String.format("%02X", requestCmd.getCode()));
        // isBusy is set at once, so requests made during the wait are refused. No timeout is armed
        // during the wait.
        isBusy = true;
        // Runs the wait on a new thread, so the follow-up startCommunication and any error
        // callbacks it fires run on that thread, not on the thread that delivered the reply.
        Thread clearConfirm = new Thread() {
            @Override
            public void run() {
                try {
                    // 待機
                    sleep(1000);
                }
                catch (InterruptedException e) {
                    // An interrupted wait is only printed; the follow-up still runs.
                    e.printStackTrace();
                }

                // isBusy is cleared just before each follow-up so that the busy check in
                // startCommunication passes. VmDataCollectClear, AllClear and OnLineAllClear are
                // restarted without initData or a retryCount reset, so the retry budget keeps
                // counting.
                switch (requestCmd) {
                    case VmDataCollectClear:
                        commandCode = JVMACommand.VmDataCollectClear;
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName()
                                    + " code:" + String.format("%02X", commandCode.getCode()));
                        isBusy = false;
                        startCommunication();
                        break;
                    case ConfirmClear:
                        isBusy = false;
                        confirmClear();
                        break;
                    case AllClear:
                        commandCode = JVMACommand.AllClear;
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName()
                                    + " code:" + String.format("%02X", commandCode.getCode()));
                        isBusy = false;
                        startCommunication();
                        break;
                    case ConfirmAllClear:
                        isBusy = false;
                        confirmAllClear();
                        break;
                    case OnLineAllClear:
                        commandCode = JVMACommand.OnLineAllClear;
                        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "currentCommandCode: " + commandCode.getName()
                                    + " code:" + String.format("%02X", commandCode.getCode()));
                        isBusy = false;
                        startCommunication();
                        break;
                    case OnLineAllClearConfirm:
                        isBusy = false;
                        confirmAllClearOnline();
                        break;
                    default:
                        break;
                }

            }
        };
        clearConfirm.start();
    }

    /*---------------------------------------------------------------------------------------------
     * interface Communication Callback
     *-------------------------------------------------------------------------------------------*/

    /**
     * デバイスパケット受信時の呼び出しメソッド(処理なし)<br>
     * 
     * @param packet 受信パケット
     */
    @Override
    public void onReceivedDevicePacket(PacketData packet) {
    }

    /**
     * 各種状態終了メッセージ応答<br>
     * 
     * @param responseState AsReaderのState結果
     * 
     * @return 各種状態終了メッセージ
     */
    private String getNAKMessage(byte responseState) {
        // Maps a status byte to the message shown to the app. -109 is the SDK timeout, -108 a
        // clear failure and -103 any other error; 1 to 9 are reader-side states. Any other value
        // returns null, so the caller receives null as the message.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getNAKMessage state:" + responseState);
        String errorMessage = null;
        switch (responseState) {
            case PacketValue.SDKTimeOut:
                errorMessage = "SDKがAsReaderからの応答を受け取れなく、タイムアウトが発生したことを表す。\r\n通信セッションは中止される。";
                break;
            case PacketValue.VmDataClearFailed:
                errorMessage = "自販機データ収集クリア失敗";
                break;
            case PacketValue.VmOtherError:
                errorMessage = "その他のエラー。";
                break;
            case PacketValue.VmBusy:
                errorMessage = "JVMA モジュールがビジー状態であることを表す。";
                break;
            case PacketValue.VmStop:
                errorMessage = "自動販売機から NAK が返送されたことを表す。\r\n通信セッションは中止される。";
                break;
            case PacketValue.VmTimeOut:
                errorMessage = "自動販売機が無応答またはタイムアウトしたことを表す。\r\n通信セッションは中止される。";
                break;
            case PacketValue.VmError:
                errorMessage = "パケット形式または BCC エラーを検出したことを表す。\r\n通信セッションは中止される。";
                break;
            case PacketValue.JvmaTimeOut:
                errorMessage = "ホストと JVMA モジュール間の応答が確認できずタイムアウトしたことを表す。\r\n通信セッションは中断される。";
                break;
            case PacketValue.VmBeforeBuildSession:
                errorMessage = "パスワードテキストによる通信セッション確立前にコマンドテキストが送信されたことを表す。";
                break;
            case PacketValue.JvmaDataSend:
                errorMessage = "コマンドテキストの前にホストからデータテキストが送信されたことを表す。\r\n通信セッションは中断される。";
                break;
            case PacketValue.JvmaOtherDataSend:
                errorMessage = "データテキストの中継転送中にホストから他のテキストが送信されたことを表す。\r\n通信セッションは中断される。";
                break;
            case PacketValue.VmOutResponse:
                errorMessage = "ホストから応答待ち以外のタイミングでNAKを受信した。\r\n通信セッションは中断される。";
                break;
            default:
                break;
        }
        return errorMessage;
    }

    /**
     * クリア確認応答状態メッセージの取得<br>
     * 
     * @param state クリア確認応答状態
     * 
     * @return クリア確認応答状態メッセージ
     */
    private String getClearStateLogMessage(byte state) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getClearStateLogMessage state:" + state);
        String errorMessage = "";
        if (state == PacketValue.VmDataClear) {
            errorMessage = "'VmDataClear'";
        }
        else if (state == PacketValue.VmDataClearEnd) {
            errorMessage = "'VmDataClearEnd'";
        }
        else if (state == PacketValue.VmDataUnClear) {
            errorMessage = "'VmDataUnClear'";
        }
        // Unknown states add no label, so for example 0 gives just the prefix with a trailing
        // space.
        return "Recevice responce " + errorMessage;
    }

    /**
     * ACKステータスメッセージの取得<br>
     * 
     * @param state ACKステータス
     * 
     * @return ACKステータスメッセージ
     */
    private String getACKStatusLogMessage(byte state) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getACKStatusLogMessage state:" + state);
        String errorMessage = "";
        if (state == PacketValue.vmSucceed) {
            errorMessage = "'vmSucceed'";
        }
        else if (state == PacketValue.vmStarted) {
            errorMessage = "'vmStarted'";
        }
        else if (state == PacketValue.vmConfirmConnect) {
            errorMessage = "'vmConfirmConnect'";
        }
        else if (state == PacketValue.vmCommandConfirm) {
            errorMessage = "'vmCommandConfirm'";
        }
        // Used only for logging in ackResponse; states other than 0 to 3 give just the prefix.
        return "Receive response: " + errorMessage;
    }

    /**** Timeout timer ****/

    /**
     * Timeoutタイマーのスタート処理
     */
    private void startTimeoutTimer() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: startTimeoutTimer");
        // isBusy is set even when timeoutTimer is null, that is, before initialize has run.
        isBusy = true;
        // All callbacks are removed before posting, so at most one timeout is pending. With the
        // default of 30 seconds the delay is (long)(30 * 1000) = 30000 ms; a setting of 6.5 gives
        // 6500 ms.
        if (timeoutTimer != null) {
            // 初期化
            timeoutTimer.removeCallbacksAndMessages(null);
            // Timeoutタイマーの再起動
            timeoutTimer.postDelayed(timeTask, (long) (getTimeout() * 1000));
        }
    }

    /**
     * timeoutタイマーのストップ処理
     */
    private void stopTimeoutTimer() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: stopTimeoutTimer");
        // Cancels the pending timeout and clears isBusy. It runs at the start of handling each
        // reply, so any reply counts as the reader answering.
        if (timeoutTimer != null) {
            // Timeoutタイマーの停止
            timeoutTimer.removeCallbacksAndMessages(null);
        }
        // 通信終了
        isBusy = false;
    }

    /** タイムアウトタイマー */
    private final Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the Handler's thread once the delay has passed. It acts only if no reply
            // cleared isBusy in the meantime.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Warning, "TimeOutTask isBusy : " + isBusy);

            // タイムアウト
            if (isBusy) {
                // isBusy is cleared before the callbacks below, so the app can start a new request
                // from inside them.
                isBusy = false;
                // 自販機へタイムアウトのNACKを返す
                sendNAKPacket(PacketValue.SDKTimeOut);
                // ACK/NAKResponseを生成
                JVMAModel ackNakResult = new JVMAModel(PacketValue.RESPONSE_NAK, PacketValue.SDKTimeOut);
                // ACK/NAK返却
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onReceivedJVMAResult ACKNAKResult: "
                            + ackNakResult.toString());
                // The app receives both a NAK result with status -109 and no records, and the
                // timeout error message from getNAKMessage(-109).
                askManagerCallBack.onReceivedJVMAResult(null, ackNakResult);
                // エラーイベント
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "PacketValue.SDKTimeOut");
                askManagerCallBack.onASKManagerError(getNAKMessage(PacketValue.SDKTimeOut));
            }
        }
    };
}
