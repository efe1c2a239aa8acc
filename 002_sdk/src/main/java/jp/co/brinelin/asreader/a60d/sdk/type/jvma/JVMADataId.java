/*
 * Lists the data item identifiers, each with the number where that item starts and a display name.
 * The entries are not in numeric order, so ordinal() says nothing about the size of a code. All
 * values lie between 0x0A0A and 0x0D0D and fit in two bytes. Items whose entries are numbered,
 * such as 1 to 50, are identified here only by their starting number.
 */
package jp.co.brinelin.asreader.a60d.sdk.type.jvma;

/**
 * Dataアイテム開始番号
 */
public enum JVMADataId {
    /**
     * 0x0BB0 is 2992 in decimal. Java reads hex literals regardless of letter case, so 0x0bb1
     * further down is simply 2993 and follows this entry numerically.
     */
    IndividualData(0x0BB0, "IndividualData"),                   //個別データ
    OfflineLog(0x0BB3, "OfflineLog"),                           //オフラインログインIDコード
    SetTotal(0x0BB4, "SetTotal"),                               //セット計
    SaleAmount(0x0BBA, "SaleAmount"),                           //売上金額
    ShouhinCD(0x0BC0, "ShouhinCD"),                             //商品コード1 ～ 商品コード50
    KindCD(0x0BC1, "KindCD"),                                   //種別コード1～種別コード50
    ColumnCashPrice(0x0BC3, "ColumnCashPrice"),                 //コラム現金単価1～コラム現金単価50
    ColumnQuantity(0x0BC4, "ColumnQuantity"),                   //コラム数量1～コラム数量50
    ColumnSaleOutTime(0x0BC5, "ColumnSaleOutTime"),             //コラム売り切れ時間1～コラム50
    ColumnCardPrice(0x0BC6, "ColumnCardPrice"),                 //コラムカード単価1～コラムカード単価50
    PrepayCardQuantity(0x0BC7, "PrepayCardQuantity"),           //前納カード数量
    PrepayCardSaleAmount(0x0BC8, "PrepayCardSaleAmount"),       //前納カード売上金額
    IdCardQuantity(0x0BC9, "IdCardQuantity"),                   //ID カード数量
    FreeSaleQuantity(0x0BCA, "FreeSaleQuantity"),               //　無料販売数量
    InputCashQuantity(0x0BE0, "InputCashQuantity"),             //硬貨投入数
    QuitCashQuantity(0x0BE1, "QuitCashQuantity"),               //硬貨投入口返却数
    ChangEmptyTime(0x0BE2, "ChangEmptyTime"),                   //釣り銭切れ時間
    InputMoneyQuantity(0x0BEA, "InputMoneyQuantity"),           //紙幣投入数
    ExhaustMoneyQuantity(0x0BEB, "ExhaustMoneyQuantity"),       //紙幣混合数
    /**
     * ManageData (0x0BA1) and VmTime (0x0BA0) sit just below 0x0BB0 but appear in different places
     * in the list. A search by code must scan every constant rather than rely on the declaration
     * order.
     */
    ManageData(0x0BA1, "ManageData"),                           //管理データ
    AnotherCashSaleSetRecord(0x0CC0, "AnotherCashSaleSetRecord"),//異なる商品現金販売設定レコード
    AnotherCardSaleSetRecord(0x0CC1, "AnotherCardSaleSetRecord"),//異なる商品カード販売設定レコード
    BrandOtherSalePrice(0x0CC2, "BrandOtherSalePrice"),         //ブランドその他販売単価
    /**
     * The 0x0A.. codes are spread through the list: 0x0A1A here, 0x0AA0 and 0x0AA1 just below, and
     * 0x0A0A for CommunicationModeData.
     */
    VmIdentifyCode(0x0A1A, "VmIdentifyCode"),                   //自動販売機の識別コード
    CommunicationCommand(0x0AA0, "CommunicationCommand"),       //通信コマンド
    /**
     * The constant is spelled ClearStutas, but its name string is "ClearStatus", so name() and
     * getName() return different text. valueOf("ClearStatus") finds no constant, so code that
     * converts between strings and constants must use one form consistently.
     */
    ClearStutas(0x0AA1, "ClearStatus"),                         //クリア状態
    VmTime(0x0BA0, "VmTime"),                                   //自動販売機時刻
    OfflinePassword(0x0D0B, "OfflinePassword"),                 //オフラインパスワード/現金充填のログインパスワード
    TerminalPassword(0x0D0D, "TerminalPassword"),               //ハンディターミナルパスワード
    VmFaultCode(0x0bb1, "VmFaultCode"),                         //自動販売機故障コード
    MonitorCode(0x0bb2, "MonitorCode"),                         //モニタコード
    SetTotalBackUp(0x0bb5, "SetTotalBackUp"),                   //セット計バックアップ
    PriceQuantity(0x0bb6, "PriceQuantity"),                     //単価金額
    DateQuantity(0x0bb7, "DateQuantity"),                       //日付数量
    MaterialKindCode(0x0bb8, "MaterialKindCode"),               //主材料種別コード
    SupMaterialKindCode(0x0bb9, "SupMaterialKindCode"),         //副材料種別コード
    SaleAmountBackUp(0x0bbb, "SaleAmountBackUp"),               //売上金額　バックアップ
    /**
     * CupKindCD (0x0BC2) fills the numeric gap between KindCD (0x0BC1) and ColumnCashPrice
     * (0x0BC3).
     */
    CupKindCD(0x0bc2, "CupKindCD"),                             //カップ種別コード1～カップ種別コード50
    VmRunTime(0x0BE3, "VmRunTime"),                             //自動販売機稼働時間
    MonitorSaleOutTime(0x0BE4, "MonitorSaleOutTime"),           //モニター売切れ時間
    MaterialSaleOutTime(0x0BE5, "MaterialSaleOutTime"),         //材料1売切れ時間～材料10売切れ時間
    SupMaterialSaleOutTime(0x0BE6, "SupMaterialSaleOutTime"),   //副材料1売切れ時間～副材料4売切れ時間
    LargeValueInputQuantity(0x0BE7, "LargeValueInputQuantity"), //高額紙幣投入数
    LargeValueQuitQuantity(0x0BE8, "LargeValueQuitQuantity"),   //高額紙幣返却数
    LargeValueChangEmptyTime(0x0BE9, "LargeValueChangEmptyTime"), //高額お釣り切れ時間
    /**
     * Total and TotalSaleQuantity (0x0C0A, 0x0C0B) open the 0x0C.. range. That range also holds
     * CumulativeRecord (0x0C7A), the 0x0CC0 to 0x0CC5 sale-setting records and the 0x0C4A to
     * 0x0C5E entries at the end of the list.
     */
    Total(0x0C0A, "Total"),                                     //合計データ
    TotalSaleQuantity(0x0C0B, "TotalSaleQuantity"),             //合計売上ブランド別数量金額
    /**
     * OfflinePassword, this entry and TerminalPassword hold 0x0D0B, 0x0D0C and 0x0D0D, the only
     * codes in the 0x0D.. range.
     */
    CenterPasswordRecord(0x0D0C, "CenterPasswordRecord"),       //センターパスワードレコード
    NoChangeTime(0x0BEC, "NoChangeTime"),                       //つり銭不足時間
    TotalRecords(0x0BBC, "TotalRecords"),                       //合計売上ブランド別数量金額（レコード式）
    DataBackupCD(0x0BBD, "DataBackupCD"),                       //データブランド別バックアップレコード
    CumulativeRecord(0x0C7A, "CumulativeRecord"),               //累計データレコード＝A60D由来値
    BrandNumberRecord(0x0BD0, "BrandNumberRecord"),             //ブランド別商品数量レコード
    BrandNameRecord(0x0BD1, "BrandNameRecord"),                 //ブランドバックアップレコード
    AllBrandsRecord(0x0BD2, "AllBrandsRecord"),                 //全ブランド別商品売切れ時間レコードを送る。
    AllBrandsDataBackupCD(0x0BD3, "AllBrandsDataBackupCD"),     //全ブランドデータブランドバックアップレコードを送る。
    DifferentBrandsSaleNum(0x0BD4, "DifferentBrandsSaleNum"),   //異なるブランド別商品残数量レコードを送る。
    DifferentBrandsSalePrice(0x0BD5, "DifferentBrandsSalePrice"),//異なるブランド別商品残数量レコードを送る。
    BrandSalaQuantity(0x0BD6, "BrandSalaQuantity"),             //ブランド別売り切れ時間レコード を送る。
    TotalBrandRecord(0x0BDA, "TotalBrandRecord"),               //合計売上ブランド別数量記録レコードを送る。
    OtherBrandSaleQuantity(0x0BDB, "OtherBrandSaleQuantity"),   //その他ブランド別商品割数量記録レコードを送る。
    TotalBrandQuantity(0x0BDC, "TotalBrandQuantity"),           //合計売上ブランド別記録レコードを送る。
    DayTotalRecord1(0x0BBE, "DayTotalRecord1"),                 //日計データレコード１を送る。
    DayTotalRecord2(0x0BBF, "DayTotalRecord2"),                 //日計データレコード２を送る。
    DayTotalSales(0x0BCC, "DayTotalSales"),                     //日計チケット売上記録レコードを送る。
    ColumnRouletteNumber(0x0BCD, "ColumnRouletteNumber"),       //コラムルーレタス本数レコードを送る。
    HighPriceSaleNumRecord(0x0BEF, "HighPriceSaleNumRecord"),   //高額商品販売設定数量レコードを送る。
    HighPriceOtherSaleRecord(0x0BED, "HighPriceOtherSaleRecord"),//高額商品その他販売単価レコードを送る。
    HighPriceOtherCardSale(0x0BEE, "HighPriceOtherCardSale"),   //高額商品その他カード販売単価のレコードを送る。
    /**
     * This has the same code, 0x0AA0, as CommunicationCommand, so a reverse lookup by code cannot
     * distinguish the two.
     */
    CommunicationCmdRecord(0x0AA0, "CommunicationCmdRecord"),   //携帯電話通信指令を送る。
    CashSaleChangeRecord(0x0CC3, "CashSaleChangeRecord"),       //現金販売設定
    CardSalePriceChange(0x0CC4, "CardSalePriceChange"),         //カード販売単価
    BrandOtherSalePriceChange(0x0CC5, "BrandOtherSalePriceChange"), //ブランドその他販売単価
    /**
     * From here to SamplingCycleSetting, every entry except CommunicationModeData (0x0A0A) uses
     * 0x0B0A to 0x0B5C, which is below the 0x0BA0 block. SupplyData is written 0x0b1A, the same
     * value as 0x0B1A.
     */
    VendingMachineGroupManagement(0x0B0A, "VendingMachineGroupManagement"),//自動販売機グループ管理
    CenterPhoneNumberData(0x0B0B, "CenterPhoneNumberData"),     //センター電話番号データ
    CallControlData(0x0B0C, "CallControlData"),                 //コール制御データ
    CommunicationModeData(0x0A0A, "CommunicationModeData"),     //通信モードデータ
    SupplyData(0x0b1A, "SupplyData"),                           //供給データ
    VendingMachinesRespondTimeDesignated(0x0B0D, "VendingMachinesRespondTimeDesignated"),//自動販売機データ返送時間指定
    ColumnFullCapacity(0x0B2A, "ColumnFullCapacity"),           //コラム別満杯容量
    InventoryAlarmNearEndValue(0x0B3E, "InventoryAlarmNearEndValue"),//在庫アラーム残り僅か値
    SamplingCycleSetting(0x0B5C, "SamplingCycleSetting"),       //サンプリング周期設定
    GenericPortDesignated(0x0C4A, "GenericPortDesignated"),     //汎用ポート指定
    CenterIPAddress(0x0C5A, "CenterIPAddress"),                 //センターＩＰアドレス
    DeviceIPAddress(0x0C5B, "DeviceIPAddress"),                 //端末ＩＰアドレス
    CallingPhoneNumberData(0x0C5C, "CallingPhoneNumberData"),   //発信電話番号データ
    VendingMachineAuthenticationCode(0x0C5D, "VendingMachineAuthenticationCode"),//自動販売機認証コード
    CenterAuthenticationCode(0x0C5E, "CenterAuthenticationCode");//センター認証コード

    /**
     * The first argument is stored as start and returned unchanged by getCode. No end of range is
     * stored, so this enum does not know how far a multi-entry item extends.
     */
    JVMADataId(int start, String name) {
        this.start = start;
        this.name = name;
    }

    private final int start;
    private final String name;

    public int getCode() {
        return this.start;
    }

    public String getName() {
        return this.name;
    }
}
