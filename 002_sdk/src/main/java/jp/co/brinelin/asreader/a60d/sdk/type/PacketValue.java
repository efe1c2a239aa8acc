/*
 * Byte constants for packet framing and response decoding: framing markers, ACK/NAK codes, cancel
 * and console status codes, SDK-side error codes, clear-state values and text-mode command types.
 * Several groups reuse the same value. For example, 0x02 is RESPONSE_COMMON, PKT_PREAMBLE,
 * vmConfirmConnect, VmStop and VmDataClearEnd. A byte can therefore be read only once the caller
 * knows which field of which response it came from.
 */
package jp.co.brinelin.asreader.a60d.sdk.type;

public class PacketValue {
    public static final byte RESPONSE_ACK = 0x06; // 正常性確認
    public static final byte RESPONSE_NAK = 0x15; // レスポンスＮＧ
    public static final byte RESPONSE_COMMON = 0x02; // 出力コマンドのレスポンスヘッダ
    public static final byte PKT_PREAMBLE = 0x02;
    public static final byte PKT_ETB = 0x17;
    public static final byte PKT_ETX = 0x03;

    //JVMAのキャンセルコマンド時間内
    public static final byte vmSucceed = 0x00;          //	キャンセル成功
    public static final byte vmStarted = 0x01;          //	動作中
    public static final byte vmConfirmConnect = 0x02;   //	接続確認中
    public static final byte vmCommandConfirm = 0x03;   //	コマンド確認中

    //コンソールコマンド
    public static final byte VmBusy = 0x01;             //「貨物落下中」
    public static final byte VmStop = 0x02;             //「ベンダ設定データ設定モード」
    public static final byte VmTimeOut = 0x03;          //「セッション確立」
    public static final byte VmError = 0x04;            //「不正常中」
    public static final byte JvmaTimeOut = 0x05;        //		J-VMAの以外の時間切れ
    public static final byte VmBeforeBuildSession = 0x06;//	セッション確立前
    public static final byte JvmaDataSend = 0x07;       //		JVMAのデータ送信エラー
    public static final byte JvmaOtherDataSend = 0x08;  //		J-VMAの他データ送信エラー
    public static final byte VmOutResponse = 0x09;      //		ベンダ外部レスポンスエラー

    //SDKによりチェックされたエラー
    public static final byte SDKTimeOut = (byte) 0x93;  //		SDK時間チェックエラー
    public static final byte VmDataClearFailed = (byte) 0x94; //	ベンダ外部データクリアー失敗
    public static final byte VmOtherError = (byte) 0x99; //	他の条件によるエラー

    public static final byte VmDataClear = 0x01;       //ベンダ内部データクリアー済の場合
    public static final byte VmDataClearEnd = 0x02;    //ベンダ内部データクリアー中の場合
    public static final byte VmDataUnClear = 0x03;     //ベンダ内部未クリアー未実行の場合

    //Ａ６０Ｄからテスト専用コマンド：テキストモードのコマンドを使用する場合は使用します。
    public static final byte TextTypePassword = 0x50;
    public static final byte TextTypeCommand = 0x43;    //コマンドデータ 67
    public static final byte TextTypeData = 0x44;       //InBoxデータ
    public static final byte TextTypeTestMode = 0x54;
    public static final byte TextTypeVersion = 0x56;
    /**
     * These four have the same values as the AskCommand codes (0x01, 0xAB, 0xDD, 0xE2). Here they
     * are typed byte, so TextTypeTrigger equals -30 rather than 226.
     */
    public static final byte TextTypePower = 0x01;      //2DコードＭｓｇ：Powerのコマンド
    public static final byte TextTypeSetting = (byte) 0xAB; //Msg：Settingのコマンド
    public static final byte TextTypeBattery = (byte) 0xDD; //Msg:Batteryのコマンド
    public static final byte TextTypeTrigger = (byte) 0xE2; //Msg：Ｔｒｉｇｅｒのコマンド
}
