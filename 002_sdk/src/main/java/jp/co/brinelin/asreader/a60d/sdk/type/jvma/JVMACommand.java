/*
 * Maps each JVMA command to its numeric code and to a name that matches the constant. The codes
 * fall into bands: collection commands use values below 0x10, most setting commands use 0x41 to
 * 0x49, and clear and clear-confirm commands use 0x81 to 0x89. CenterPasswordSet is the exception
 * at 0x92.
 */
package jp.co.brinelin.asreader.a60d.sdk.type.jvma;

public enum JVMACommand {
    VmDataCollect(0x01, "VmDataCollect"),                               //ベンダデータ収集
    VmDataCollectClear(0x02, "VmDataCollectClear"),                     //ベンダデータ収集＋クリア
    /**
     * This shares code 0x02 with VmDataCollectClear. The code alone cannot tell the two apart;
     * only the enum constant carries the difference.
     */
    VmDataCollectClear_UnConfirmed(0x02, "VmDataCollectClear_UnConfirmed"),//未確認ベンダデータ収集＋クリア
    SettingDataCollect(0x03, "SettingDataCollect"),                     //設定データ収集
    SettingDataSet(0x41, "SettingDataSet"),                             //設定データ設定/自販機コードの設定
    SettingDataSet2(0x49, "SettingDataSet2"),                           //設定データ設定/自販機時刻の設定
    AllClear(0x81, "AllClear"),                                         //全ベンダクリア
    ConfirmClear(0x87, "ConfirmClear"),                                 //ベンダ外部データ＋クリア確認、クリアコマンドのを実行終わるあと、必ずこのコマンドを実行すべき、クリアコマンドの機能が実施されていると判定できる
    ConfirmAllClear(0x88, "ConfirmAllClear"),                           //ベンダ内外部全クリア確認、クリアコマンドのを実行終わるあと、必ずこのコマンドを実行すべき、クリアコマンドの機能が実施されていると判定できる
    OnLineSettingDataCollect(0x06, "OnLineSettingDataCollect"),         //設定オンラインデータ収集
    OnLineSettingDataSet(0x46, "OnLineSettingDataSet"),                 //設定オンラインデータ設定/設定オンラインと運用データ設定
    OnLineWorkingSettingDataSet(0x47, "OnLineWorkingSettingDataSet"),   //設定オンライン運用データ設定
    OnLineAllClear(0x86, "OnLineAllClear"),                             //設定オンラインクリア
    OnLineAllClearConfirm(0x89, "OnLineAllClearConfirm"),               //設定オンラインクリア確認
    CenterPasswordSet(0x92, "CenterPasswordSet"),                       //センターオフラインパスワード設定/センターパスワード設定
    TCP_IPSettingDataCollect(0x08, "TCP_IPSettingDataCollect"),         //ＴＣＰ／ＩＰ設定データ収集（任意の時間にコールするＡＰ用）
    TCP_IPSettingDataSet(0x48, "TCP_IPSettingDataSet");                 //ＴＣＰ／ＩＰ設定データ設定

    JVMACommand(int code, String name) {
        this.code = code;
        this.name = name;
    }

    private final int code;
    private final String name;

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
