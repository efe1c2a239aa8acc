/*
 * Drives a barcode scanner module over the CommunicationManager link as a single shared instance.
 * Public methods build packets with BarcodeCommandFactory and send them. Replies come back through
 * onReceivedData to BarcodePacketParser, whose callbacks land back in this class. Every SSI
 * request stores its packet in mSSIPacket and its expected reply kind in mSSICommandAction, which
 * the parser uses to read the next SSI reply, so only the latest SSI request is tracked. On
 * connect, a chain of code ID, format and character queries fills mScanDataFormatType and
 * mCharacterType, which later split decoded text; startDecode(count, time) waits for that chain.
 * Decode mode, encode mode and beep are kept in SDKSharedData.
 */
package jp.co.brinelin.asreader.barcodemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.IntRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationBarcodeCallback;
import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a24d.utility.SDKSharedData;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.define.OCR;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel;
import jp.co.brinelin.asreader.barcodemanager.define.SecurityLevels;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.barcodemanager.model.OCRInfoModel;
import jp.co.brinelin.asreader.barcodemanager.model.SecurityInfoModel;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParserCallback;

public class BarcodeManager implements CommunicationBarcodeCallback, BarcodePacketParserCallback{
    /**
     * TAG prefixes every SDKLog entry. The two TEST tags are used for diagnostic output of
     * settings traffic and of the per-symbology bytes built by setSymbologySettings and
     * setOCRSettings.
     */
    private static final String TAG = "【AsReaderSDK】" +BarcodeManager.class.getSimpleName();
    private static final String TAG_TEST = "【AsReaderSDKBarcodeManagerTEST】" + BarcodeManager.class.getSimpleName();
    private static final String TAG_SYMBOLDATA_TEST = "【AsReaderSDKBarcodeManagerSymbolTEST】" + BarcodeManager.class.getSimpleName();

    /**
     * SDKSharedData keys. The decode mode is stored as the enum constant's name. The encode mode
     * is stored as its ordinal, so the meaning of a stored encode value depends on the order of
     * the QREncodeMode constants.
     */
    private static final String KEY_DECODE_MODE = "key_DecodeMode";
    private static final String KEY_ENCODE_MODE = "key_EncodeMode";

    //Singleton
    private static BarcodeManager instance = null;

    //Callback
    private BarcodeManagerCallback mCallback;

    // Formatted barcode type data.
    private BarcodeResult.Result mScanDataFormatType;

    // Barcode Information type.
    private BarcodeConst.BarcodeSettings mCharacterType;

    // Command of SSI to expect.
    private PacketModel mSSIPacket;
    /**
     * Set just before each SSI send and handed, with mSSIPacket, to the parser when the reply
     * arrives. A new SSI request overwrites both, so each reply is read against the most recent
     * request.
     */
    private BarcodeConst.BarcodeCommandAction mSSICommandAction;

    // Setting or checking whether to SDK on progress in order to interface with the SSI command.
    private boolean isSendCharacterAction;

    /**
     * Current step of the setup run on connect. While it is not FINISH, startDecode(count, time)
     * does nothing and a failed SSI send is retried instead of reported. A disconnect resets it to
     * UNTREATED.
     */
    private InitializeProgress mInitProcess;

    /**
     * Steps used by startInitializeProcess. A state records the reply just handled, not the
     * request to send next. UNTREATED sends the code ID query, GET_STATUS_CODE_ID sends the format
     * query, GET_CHARACTER_STATUS sends the character query, and GET_STATUS_FORMAT moves straight
     * to FINISH.
     */
    enum InitializeProgress {
        UNTREATED,
        GET_STATUS_CODE_ID,  // Code ID is whether the status is enabled.
        GET_STATUS_FORMAT,  // Whether to check if prefix, multi-delimiters and suffix is enabled.
        GET_CHARACTER_STATUS,  // Status is being other than the CODE ID. (AIM·Symbol·None)
        FINISH
    }

    /**
     * Position in the chain of bypass commands that follows an OCR set reply.
     * onParsedBarcodeResponse resets it to RSM_GET_PACKETSIZE, and each send in
     * startOCRPrerequisite advances it by one constant.
     */
    private OCRPrerequisite mOCRPrerequisite;

    /**
     * Each of the first three states names the fixed bypass command that startOCRPrerequisite
     * sends next. FINISH means the chain has no command left to send.
     */
    enum OCRPrerequisite {
        RSM_GET_PACKETSIZE,
        ATTRIBUTE_STORE,
        ATTRIBUTE_GET,
        FINISH
    }

    /**
     * Parsed reply to the OCR set request. It is held here so it can be passed to the callback
     * once the bypass chain reaches FINISH.
     */
    private BarcodeResult ocrSetResult;

    // Constructor
    private BarcodeManager(){
        // UNKNOWN matches no case in trimPrefixAndSuffix, so until the format query is answered,
        // decoded text is not stripped of a prefix or suffix.
        mScanDataFormatType = BarcodeResult.Result.UNKNOWN;
        mCharacterType = BarcodeConst.BarcodeSettings.CHARACTER_NONE;
        mSSIPacket = null;
        mSSICommandAction =  BarcodeConst.BarcodeCommandAction.UNSET;
        isSendCharacterAction = false;
        mInitProcess = InitializeProgress.UNTREATED;
        // Starting at FINISH marks the OCR bypass chain as idle until an OCR set reply arrives.
        mOCRPrerequisite = OCRPrerequisite.FINISH;
        // Creating the instance is what connects the parser's results to this class. The link from
        // CommunicationManager is made separately, in initialize().
        BarcodePacketParser.getInstance().setCallback(this);
    }

    // Instance object acquisition.
    public static BarcodeManager getInstance() {
        // The instance is built on the first call, and its constructor registers it with the
        // parser singleton.
        if (instance == null) {
            instance = new BarcodeManager();
        }
        return instance;
    }

    /**
     * Holds the last character (code ID) setting requested through setBarcodeSettings or read back
     * in a GET_INFO_CHARACTER_STATUS reply. onParsedBarcodeDecodeData uses this same value to
     * split code ID characters off decoded text.
     */
    public BarcodeConst.BarcodeSettings getCharacterStatus() {
        return mCharacterType;
    }

    /***********************************************************************************************
     *
     *  Public method processing
     *
     **********************************************************************************************/
    /***********************************************************************************************
     * Setup of the barcode manager callback.
     *
     * @param callback Callback of BarcodeManager
     **********************************************************************************************/
    public void setCallback(BarcodeManagerCallback callback) {
        mCallback = callback;
        SDKLog.getInstance().Log(TAG,LogLevel.Information,"Barcode manager callback set");
    }

    /***********************************************************************************************
     * Saves the decode mode used by startDecode().
     *
     **********************************************************************************************/
    public void setDecodeMode(BarcodeConst.BarcodeSettings mode) {
        // Stored as the constant's name, which getDecodeMode turns back into the enum with
        // valueOf.
        SDKSharedData.getInstance().putString(KEY_DECODE_MODE, mode.toString());
    }

    /***********************************************************************************************
     * Returns the saved decode mode, or single mode if none or an invalid one is saved.
     *
     **********************************************************************************************/
    public BarcodeConst.BarcodeSettings getDecodeMode() {
        // If nothing is stored, the default name is read. If the stored name is not a constant of
        // the enum, valueOf throws and the catch returns single mode instead.
        try {
            String value = SDKSharedData.getInstance().getString(KEY_DECODE_MODE, BarcodeConst.BarcodeSettings.DECODE_MODE_SINGLE.toString());
            return BarcodeConst.BarcodeSettings.valueOf(value);
        } catch (Exception ex) {
            return BarcodeConst.BarcodeSettings.DECODE_MODE_SINGLE;
        }
    }

    /***********************************************************************************************
     * Saves the character encoding mode used to convert decoded data.
     *
     **********************************************************************************************/
    public void setEncodeMode(BarcodeConst.QREncodeMode mode) {
        // The ordinal is stored, and getEncodeMode reads it back as an index into values(). For
        // example, the third constant is saved as 2.
        int value = mode.ordinal();
        SDKSharedData.getInstance().putInt(KEY_ENCODE_MODE, value);
    }

    /***********************************************************************************************
     * Returns the saved character encoding mode.
     *
     **********************************************************************************************/
    public BarcodeConst.QREncodeMode getEncodeMode() {
        // When nothing has been saved, the default 0 selects the first QREncodeMode constant.
        int value = SDKSharedData.getInstance().getInt(KEY_ENCODE_MODE, 0);
        BarcodeConst.QREncodeMode[] modeArray = BarcodeConst.QREncodeMode.values();
        return modeArray[value];
    }

    /***********************************************************************************************
     * Registers this manager as the barcode callback of the CommunicationManager.
     *
     **********************************************************************************************/
    public void initialize(Context context) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information,"initialize");
        // After this call, CommunicationManager holds this instance as its barcode callback. That
        // is the path by which received packets and the connection and trigger notifications reach
        // onReceivedData, onConnectedStatus and onExecuteTriggerAutoMode.
        CommunicationManager.getInstance().setCommunicationBarcodeCallback(this);
    }

    /***********************************************************************************************
     * Start barcode reading manually in Synchronous way.
     *
     *  Depending on the saved decode mode, sets the read count and time and starts decoding.
     *  - single mode : count 0x01, time 0x00
     *  - continuous mode : count 0xff, time 0x00
     **********************************************************************************************/
    public void startDecode() {
        // Turns the saved mode into a (count, time) pair. For example, continuous mode calls
        // startDecode(0xff, 0x00). A mode other than the two decode modes sends nothing.
        BarcodeConst.BarcodeSettings mode = getDecodeMode();
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "startDecode : Mode = " +mode);
        switch (mode){
            case DECODE_MODE_SINGLE:
                startDecode(0x01, 0x00);
                break;
            case DECODE_MODE_CONTINUOUS:
                startDecode(0xff, 0x00);
                break;
            default:
                break;
        }
    }
    
    /**
     * Sends a start-decode packet with the given count and time, once setup has finished.
     */
    public void startDecode(@IntRange(from=0, to=0xff) int count, @IntRange(from=0, to=0xff) int time) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "startDecode");
        // Out-of-range arguments return silently. This keeps the byte casts below from wrapping a
        // value; for example, 256 would otherwise be sent as 0x00.
        if(count < 0 || count > 0xff ) return;
        if(time < 0 || time > 0xff ) return;

        // Before setup reaches FINISH, the call returns without error. At that point
        // mScanDataFormatType and mCharacterType may not yet hold the values read from the
        // scanner.
        if(mInitProcess != InitializeProgress.FINISH) {
            return;
        }

        PacketModel packetModel = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.START_DECODE);
        // Five-byte payload: 0x02, then count and time as one byte each, then two zero bytes.
        // Single mode therefore sends 02 01 00 00 00.
        packetModel.setPayload(new byte[] { 0x02, (byte)count , (byte)time ,0x00 ,0x00 });
        sendPacket(packetModel);
    }
    
    /***********************************************************************************************
     * Stop barcode reading manually.
     *
     **********************************************************************************************/
    public void stopDecode() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "stopDecode");
        // Goes through sendPacket rather than sendSSIPacket. mSSIPacket and mSSICommandAction are
        // left describing the last SSI request, and a failed send is never retried.
        PacketModel packetModel = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.STOP_DECODE);
        sendPacket(packetModel);
    }


    /***********************************************************************************************
     * Factory default of the barcode settings.
     **********************************************************************************************/
    public void factoryDefault(){
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "factoryDefault");
        // Plain send like the decode commands. A send failure reaches the callback as
        // COMMAND_ERROR_COMMAND_SEND_FAILED, with no retry even during setup.
        PacketModel packetModel = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.FACTORY_DEFAULT);
        sendPacket(packetModel);
    }

    /***********************************************************************************************
     * Check the setting of the notification of stop conditions which is used to decode.
     *
     **********************************************************************************************/
    public void getStopCondition() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getStopCondition");
        // Plain send with no SSI bookkeeping. A GET_INFO_STOP_CONDITION reply is only logged in
        // onParsedBarcodeResponse before being forwarded to the callback.
        PacketModel packetModel = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.GET_STOP_CONDITION);
        sendPacket(packetModel);
    }

    /***********************************************************************************************
     * Change the barcode-specific settings.
     *
     **********************************************************************************************/
    public void setBarcodeSettings(BarcodeConst.MemoryType memoryType, BarcodeConst.BarcodeSettings settingsType) {
        // The requested type is stored before any reply arrives. onParsedBarcodeResponse later
        // overwrites the SETTINGS_CHARACTER_STATUS result with the CHARACTER_* result matching
        // this field, and onParsedBarcodeDecodeData splits text by it from now on.
        mCharacterType = settingsType;
        // isSendCharacterAction is raised only for the three character types. For any other type
        // it keeps its previous value.
        switch (settingsType) {
            case CHARACTER_CODE_ID_SYMBOL:
            case CHARACTER_CODE_ID_AIM:
            case CHARACTER_NONE:
                isSendCharacterAction = true;
                break;
            default:
                break;
        }
        Log.d(TAG_TEST, "isSendCharacterAction : " + (isSendCharacterAction ? "True" : "False") );

        byte[] sendBytes;
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.SETTINGS_CHARACTER_STATUS;
        // The factory's bytes are copied element by element into a new array of the same length,
        // and that array becomes the parameter data of the set packet.
        byte[] bytes = BarcodeCommandFactory.getInstance().create(settingsType);
        sendBytes = new byte[bytes.length];
        int count = 0;
        for (byte paramByte : bytes) {
            sendBytes[count] = paramByte;
            count++;
        }

        // The saved beep value is built into every set-parameter packet. A beep chosen with
        // setSystemBeep therefore reaches the scanner only with the next set command.
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(), getSaveSystemBeepValue().getCommand(), sendBytes);
        sendSSIPacket(packetModel);
    }


    /***********************************************************************************************
     * Handles appearance mode to decode barcode.
     *
     **********************************************************************************************/
    public void setPresentationMode(BarcodeConst.MemoryType memoryType, BarcodeConst.BarcodeSettings settingsType) {
        // Only the two trigger settings are accepted. Any other value returns before
        // mSSICommandAction is changed, so nothing is sent and no reply is expected.
        if(settingsType != BarcodeConst.BarcodeSettings.TRIGGER_PRESENTATION
                && settingsType != BarcodeConst.BarcodeSettings.TRIGGER_STANDARD) {
            return;
        }

        mSSICommandAction = BarcodeConst.BarcodeCommandAction.SETTINGS_PRESENTATION_MODE;
        byte[] bytes = BarcodeCommandFactory.getInstance().create(settingsType);
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(), getSaveSystemBeepValue().getCommand(), bytes);
        sendSSIPacket(packetModel);
    }

    /***********************************************************************************************
     * Confirms the mode for decoding the barcode.
     *
     **********************************************************************************************/
    public void getPresentationMode() {
        // The GET_INFO_PRESENTATION_MODE reply changes no field here; onParsedBarcodeResponse logs
        // it and passes the parsed result to the callback.
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_PRESENTATION_MODE;
        byte[] bytes = BarcodeCommandFactory.getInstance().create(BarcodeConst.BarcodeSettings.PRESENTATION_GET);
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
        sendSSIPacket(packetModel);
    }

    /***********************************************************************************************
     * Obtains barcode-specific settings.
     *
     **********************************************************************************************/
    public void getBarcodeSettings(BarcodeConst.BarcodeSettings settingsType) {
        // The flag ends up true only for the three character types. The CHARACTER_GET query sent
        // during setup falls into default and clears it.
        isSendCharacterAction = true;
        switch (settingsType) {
            case CHARACTER_CODE_ID_SYMBOL:
            case CHARACTER_CODE_ID_AIM:
            case CHARACTER_NONE:
                break;
            default:
                isSendCharacterAction = false;
                break;
        }

        byte[] bytes;
        // The reply is parsed as GET_INFO_CHARACTER_STATUS. That updates mCharacterType and, while
        // setup runs, moves the sequence to its final step.
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_CHARACTER_STATUS;
        bytes = BarcodeCommandFactory.getInstance().create(settingsType);
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
        sendSSIPacket(packetModel);
    }

    /***********************************************************************************************
     * Toggles the availability of all barcode types to decode.
     *
     **********************************************************************************************/
    public void setSymbologyAllEnable(BarcodeConst.MemoryType memoryType, boolean isEnable) {
        // Builds one entry per Symbology constant, all with the same flag, and sends them together
        // as a single set request through the list overload.
        ArrayList<SymbologyInfoModel> sendList = new ArrayList<SymbologyInfoModel>();
        for (Symbology symbol : Symbology.values()) {
            SymbologyInfoModel model = new SymbologyInfoModel(symbol, isEnable);
            Log.d(TAG_TEST, "Symbol = " + model.symbology + "  Enable = " + (model.isEnableStatus ? "TRUE" : "FALSE") );
            sendList.add(model);
        }
        setSymbologySettings(memoryType, sendList);
    }

    /***********************************************************************************************
     * Toggles the availability of a particular barcode type to decode.
     *
     **********************************************************************************************/
    public void setSymbologySettings(BarcodeConst.MemoryType memoryType, Symbology symbology, boolean isEnable) {
        // Wraps one symbology in a one-element list so that the list overload builds the payload
        // and registers the entry with the parser.
        SymbologyInfoModel model = new SymbologyInfoModel(symbology, isEnable);
        ArrayList<SymbologyInfoModel> infoModelArrayList = new ArrayList<>();
        infoModelArrayList.add(model);
        setSymbologySettings(memoryType, infoModelArrayList);
    }

    /***********************************************************************************************
     * Switches whether to enable multiple barcode types.
     *
     **********************************************************************************************/
    public void setSymbologySettings(BarcodeConst.MemoryType memoryType, ArrayList<SymbologyInfoModel> symbologyInfoList) {
        // Payload layout, per entry: the symbology's command bytes, then one status byte, 0x01 for
        // enabled or 0x00 for disabled. For example, two entries with one-byte commands give four
        // bytes.
        ArrayList<SymbologyInfoModel> array = new ArrayList<>();

        ArrayList<Byte> byteArray = new ArrayList<>();
        byte[] bytes;
        for (SymbologyInfoModel symbolInfo : symbologyInfoList) {
            array.add(symbolInfo);
            bytes = symbolInfo.symbology.getHexCommand();
            for (byte commandByte : bytes) {
                byteArray.add(commandByte);
            }
            byte byteEnableStatus = symbolInfo.isEnableStatus ? (byte) 0x01 : (byte) 0x00;
            byteArray.add(byteEnableStatus);
            Log.d(TAG_SYMBOLDATA_TEST, "Symbol : " + symbolInfo.symbology); // Barcode Type
            Log.d(TAG_SYMBOLDATA_TEST, "[Symbol Byte] : " + convertStringFromByteArray(symbolInfo.symbology.getHexCommand()) + "  [Enable status] : " + String.format("%02X", (byteEnableStatus)) );
        }
        // The parser gets the entry list before the request goes out, so it can match the reply to
        // these symbologies. This happens even when the list is empty.
        BarcodePacketParser.getInstance().setSymbologyInfoArray(array);

        byte[] sendBytes;
        // An empty list sends nothing, so no reply and no callback follow. mSSICommandAction also
        // stays unchanged.
        if(byteArray.size() > 0) {
            sendBytes = new byte[byteArray.size()];
            for(int i = 0; i < byteArray.size(); i++) {
                sendBytes[i] = byteArray.get(i);
            }
            Log.d(TAG_TEST, "Send Data = " + convertStringFromByteArray(sendBytes) );
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.SETTINGS_SYMBOLOGIES;
            PacketModel packetModel = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(), getSaveSystemBeepValue().getCommand(), sendBytes);
            Log.d(TAG_TEST, "Send Data = " + convertStringFromByteArray(packetModel.toByteArray()) );
            sendSSIPacket(packetModel);
        }
    }

    /***********************************************************************************************
     * Toggles the availability of OCR decoding.
     *
     * @param memoryType RAM/ROM
     * @param ocr        OCR
     * @param isEnable   Enable/Disable
     **********************************************************************************************/
    public void setOCRSettings(BarcodeConst.MemoryType memoryType, OCR ocr, boolean isEnable) {
        OCRInfoModel model = new OCRInfoModel(ocr, isEnable);
        ArrayList<OCRInfoModel> infoModelArrayList = new ArrayList<>();
        infoModelArrayList.add(model);
        setOCRSettings(memoryType, infoModelArrayList);
    }

    /**
     * Same byte layout as the symbology list: each OCR command followed by a 0x01 or 0x00 status
     * byte. The result goes to the caller only after the bypass chain started by the reply.
     */
    public void setOCRSettings(BarcodeConst.MemoryType memoryType, ArrayList<OCRInfoModel> ocrInfoList) {
        ArrayList<OCRInfoModel> array = new ArrayList<>();

        ArrayList<Byte> byteArray = new ArrayList<>();
        byte[] bytes;
        for (OCRInfoModel ocrInfo : ocrInfoList) {
            array.add(ocrInfo);
            bytes = ocrInfo.ocr.getHexCommand();
            for (byte commandByte : bytes) {
                byteArray.add(commandByte);
            }
            byte byteEnableStatus = ocrInfo.isEnableStatus ? (byte) 0x01 : (byte) 0x00;
            byteArray.add(byteEnableStatus);  // Enable status
            Log.d(TAG_SYMBOLDATA_TEST, "Symbol : " + ocrInfo.ocr);
            Log.d(TAG_SYMBOLDATA_TEST, "[Symbol Byte] : " + convertStringFromByteArray(ocrInfo.ocr.getHexCommand()) + "  [Enable status] : " + String.format("%02X", (byteEnableStatus)) );
        }
        // The parser gets the OCR entries before sending. The SETTING_OCR reply is then held back
        // in onParsedBarcodeResponse while startOCRPrerequisite runs its three bypass commands.
        BarcodePacketParser.getInstance().setOCRInfoArray(array);

        byte[] sendBytes;
        // With no entries, nothing is sent and the OCR bypass chain never starts.
        if(byteArray.size() > 0) {
            sendBytes = new byte[byteArray.size()];
            for(int i = 0; i < byteArray.size(); i++) {
                sendBytes[i] = byteArray.get(i);
            }
            Log.d(TAG_TEST, "Send Data = " + convertStringFromByteArray(sendBytes) );
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.SETTING_OCR;
            PacketModel packetModel = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(), getSaveSystemBeepValue().getCommand(), sendBytes);
            Log.d(TAG_TEST, "Send Data = " + convertStringFromByteArray(packetModel.toByteArray()) );
            sendSSIPacket(packetModel);
        }
    }

    /***********************************************************************************************
     * Confirms whether the particular barcode type is enabled.
     *
     **********************************************************************************************/
    public void getSymbologySettings(Symbology symbology) {
        ArrayList<Symbology> symbolArrayList = new ArrayList<>();
        symbolArrayList.add(symbology);
        getSymbologySettings(symbolArrayList);
    }

    /***********************************************************************************************
     * Get barcode information.
     *
     **********************************************************************************************/
    public void getSymbologySettings(ArrayList<Symbology> symbologyList) {
        // A query carries only the command bytes, with no status byte. Each model is created with
        // true, a value the request does not send.
        ArrayList<SymbologyInfoModel> array = new ArrayList<>();
        ArrayList<Byte> byteArray = new ArrayList<>();
        byte[] bytes;
        for (Symbology symbol : symbologyList) {
            Log.d(TAG_TEST, "【Request】getSymbologySettings : " + symbol);
            SymbologyInfoModel model = new SymbologyInfoModel(symbol, true);
            array.add(model);
            bytes = symbol.getHexCommand();
            for (byte commandByte : bytes) {
                byteArray.add(commandByte);
            }
        }
        // The entry list is handed to the parser before sending, so the
        // GET_INFO_SYMBOLOGIES_ENABLE_STATUS reply can be matched to these symbologies. An empty
        // input list sends nothing.
        BarcodePacketParser.getInstance().setSymbologyInfoArray(array);
        byte[] sendBytes;
        if(byteArray.size() > 0) {
            sendBytes = new byte[byteArray.size()];
            for(int i = 0; i < byteArray.size(); i++) {
                sendBytes[i] = byteArray.get(i);
            }
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_SYMBOLOGIES_ENABLE_STATUS;
            PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(sendBytes);
            sendSSIPacket(packetModel);
        }
    }

    /***********************************************************************************************
     * Obtains the OCR settings.
     *
     **********************************************************************************************/
    public void getOCRSettings(OCR ocr) {
        ArrayList<OCR> ocrArrayList = new ArrayList<>();
        ocrArrayList.add(ocr);
        getOCRSettings(ocrArrayList);
    }

    /**
     * Query counterpart of setOCRSettings. It sends only the OCR command bytes, and its reply goes
     * straight to the callback without the bypass chain.
     */
    public void getOCRSettings(ArrayList<OCR> ocrList) {
        ArrayList<OCRInfoModel> array = new ArrayList<>();
        ArrayList<Byte> byteArray = new ArrayList<>();
        byte[] bytes;
        for (OCR ocr : ocrList) {
            Log.d(TAG_TEST, "【Request】getOCRSettings : " + ocr);
            OCRInfoModel model = new OCRInfoModel(ocr, true);
            array.add(model);
            bytes = ocr.getHexCommand();
            for (byte commandByte : bytes) {
                byteArray.add(commandByte);
            }
        }
        BarcodePacketParser.getInstance().setOCRInfoArray(array);
        byte[] sendBytes;
        if(byteArray.size() > 0) {
            sendBytes = new byte[byteArray.size()];
            for(int i = 0; i < byteArray.size(); i++) {
                sendBytes[i] = byteArray.get(i);
            }
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_OCR_ENABLE_STATUS;
            PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(sendBytes);
            sendSSIPacket(packetModel);
        }
    }

    /***********************************************************************************************
     * Set the Security Level.
     *
     * @param memoryType            RAM/ROM
     * @param securityLevelType     Level type
     * @param securityLevel         Level
     **********************************************************************************************/
    public void setSecurityLevelSettings(BarcodeConst.MemoryType memoryType, SecurityLevels.SecurityLevelType securityLevelType, SecurityLevels.SecurityLevel securityLevel) {
        SecurityInfoModel model = new SecurityInfoModel(securityLevelType, securityLevel);
        ArrayList<SecurityInfoModel> infoModelArrayList = new ArrayList<>();
        infoModelArrayList.add(model);
        setSecurityLevelSettings(memoryType, infoModelArrayList);
    }

    /**
     * Payload layout, per entry: the level type's command bytes, then the level's number cast to a
     * single byte. The entries are also stored in the parser for matching the reply.
     */
    public void setSecurityLevelSettings(BarcodeConst.MemoryType memoryType, ArrayList<SecurityInfoModel> securityInfoList) {
        ArrayList<SecurityInfoModel> array = new ArrayList<>();

        ArrayList<Byte> byteArray = new ArrayList<>();
        byte[] bytes;
        for (SecurityInfoModel securityInfo : securityInfoList) {
            array.add(securityInfo);
            bytes = securityInfo.securityLevelType.getHexCommand();
            for (byte commandByte : bytes) {
                byteArray.add(commandByte);
            }
            byte byteSecurityStatus = (byte)securityInfo.securityLevel.getNum();
            byteArray.add(byteSecurityStatus);
        }
        BarcodePacketParser.getInstance().setSecurityInfoArray(array);

        byte[] sendBytes;
        if(byteArray.size() > 0) {
            sendBytes = new byte[byteArray.size()];
            for(int i = 0; i < byteArray.size(); i++) {
                sendBytes[i] = byteArray.get(i);
            }
            Log.d(TAG_TEST, "Send Data = " + convertStringFromByteArray(sendBytes) );
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.SETTING_SECURITY_LEVEL;
            PacketModel packetModel = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(), getSaveSystemBeepValue().getCommand(), sendBytes);
            Log.d(TAG_TEST, "Send Data = " + convertStringFromByteArray(packetModel.toByteArray()) );
            sendSSIPacket(packetModel);
        }
    }

    /***********************************************************************************************
     * Acquisition of Security Level setting.
     *
     **********************************************************************************************/
    public void getSecurityLevelSettings(ArrayList<SecurityLevels.SecurityLevelType> securityLevelTypeList) {
        // LEVEL_1 is filled into every model. The request carries only the level type command
        // bytes, and the parser holds the list to match the reply.
        ArrayList<SecurityInfoModel> array = new ArrayList<>();
        ArrayList<Byte> byteArray = new ArrayList<>();
        byte[] bytes;
        for (SecurityLevels.SecurityLevelType levelType : securityLevelTypeList) {
            Log.d(TAG_TEST, "【Request】getSecurityLevelSettings : " + levelType);
            SecurityInfoModel model = new SecurityInfoModel(levelType, SecurityLevels.SecurityLevel.LEVEL_1);
            array.add(model);
            bytes = levelType.getHexCommand();
            for (byte commandByte : bytes) {
                byteArray.add(commandByte);
            }
        }
        BarcodePacketParser.getInstance().setSecurityInfoArray(array);
        byte[] sendBytes;
        if(byteArray.size() > 0) {
            sendBytes = new byte[byteArray.size()];
            for(int i = 0; i < byteArray.size(); i++) {
                sendBytes[i] = byteArray.get(i);
            }
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_SECURITY_LEVEL_ENABLE_STATUS;
            PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(sendBytes);
            sendSSIPacket(packetModel);
        }
    }

    /***********************************************************************************************
     * Get the status of prefix, suffix, and multiple-delimiter.
     * This information is used to parse the relevant parts of the decoded data.
     *
     **********************************************************************************************/
    public void getFormatStatus() {
        // The reply is parsed as GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT and stored in
        // mScanDataFormatType, which trimPrefixAndSuffix reads. While setup runs, the reply also
        // moves the sequence to the character query.
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT;
        byte[] bytes = BarcodeCommandFactory.getInstance().create(BarcodeConst.BarcodeSettings.PREFIX_STATUS);
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
        sendSSIPacket(packetModel);
    }

    /***********************************************************************************************
     * Returns the sound type of the saved system beep.
     *
     **********************************************************************************************/
    public BarcodeConst.SystemBeepSoundType getSystemBeep() {
        // Maps the persisted SystemBeep back to the public sound type. For example, a stored
        // LONG_HIGH gives TYPE3, and any value with no case here gives NONE.
        switch (getSaveSystemBeepValue()) {
            case SHORT_HIGH:
                return BarcodeConst.SystemBeepSoundType.TYPE1;
            case SHORT_LOW:
                return BarcodeConst.SystemBeepSoundType.TYPE2;
            case LONG_HIGH:
                return BarcodeConst.SystemBeepSoundType.TYPE3;
            case LONG_LOW:
                return BarcodeConst.SystemBeepSoundType.TYPE4;
            case FAST_WARBLE:
                return BarcodeConst.SystemBeepSoundType.TYPE5;
            case SLOW_WARBLE:
                return BarcodeConst.SystemBeepSoundType.TYPE6;
            case HIGH_CLICK:
                return BarcodeConst.SystemBeepSoundType.TYPE7;
            case LOW_CLICK:
                return BarcodeConst.SystemBeepSoundType.TYPE8;
            default:
                return BarcodeConst.SystemBeepSoundType.NONE;
        }
    }

    /**
     * Stores the chosen beep but sends nothing to the scanner, so a reply still awaited keeps its
     * mSSICommandAction. The new value reaches it inside the next set-parameter packet.
     */
    public void setSystemBeep(BarcodeConst.SystemBeepSoundType systemBeepSoundType) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information,"BarcodeManager setSystemBeep" );
        SSICommandModel.SystemBeep beepType = SSICommandModel.SystemBeep.getSystemBeepValue(systemBeepSoundType);
        saveSystemBeepValue(beepType);
   }

    /***********************************************************************************************
     * Toggle of editing function of barcode data.
     *
     **********************************************************************************************/
     public void setNotisEditing(BarcodeConst.MemoryType memoryType, boolean isEnabled) {
        // The payload is built here rather than through the factory: the NOTIS_EDITING parameter
        // byte, then the enable or disable response byte.
        SDKLog.getInstance().Log(TAG, LogLevel.Information,"BarcodeManager setNotisEditing" );
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.SETTINGS_NOTIS_EDITING;
        byte enableByte = isEnabled ? SSICommandModel.SSIParameter.RESPONSE_ENABLE.getCommand() : SSICommandModel.SSIParameter.RESPONSE_DISABLE.getCommand();
        byte[] bytes = new byte[] { SSICommandModel.SSICommand.NOTIS_EDITING.getCommand(), enableByte };
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(), getSaveSystemBeepValue().getCommand(), bytes);
        sendSSIPacket(packetModel);
    }

    /***********************************************************************************************
     * Get toggle value of function of barcode data editing.
     *
     **********************************************************************************************/
    public void getNotisEditing() {
        // The GET_INFO_NOTIS_EDITING reply is only logged before being forwarded; no field of this
        // class changes.
        SDKLog.getInstance().Log(TAG, LogLevel.Information,"BarcodeManager getNotisEditing" );
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_NOTIS_EDITING;
        byte[] bytes = BarcodeCommandFactory.getInstance().create(BarcodeConst.BarcodeSettings.NOTIS_EDITING);
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
        sendSSIPacket(packetModel);
    }

    public void zebraBarcodeUpdate() {
        // Sent through sendSSIPacket, so mSSIPacket is replaced while mSSICommandAction keeps the
        // value set by the previous SSI request.
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createUpdateCmd(null);
        sendSSIPacket(packetModel);
    }

    /**
     * Runs the action for the current step. Three steps send a query whose parsed reply calls
     * onProcessSuccess with the next step. The order is: code ID query, then format query, then
     * character query, then GET_STATUS_FORMAT, then FINISH. FINISH notifies the callback and the
     * communication layer.
     */
    private void startInitializeProcess() {
        switch (mInitProcess) {
            case UNTREATED:
                checkCodeIdEnable();
                break;
            case GET_STATUS_CODE_ID:
                getFormatStatus();
                break;
            case GET_CHARACTER_STATUS:
                getBarcodeSettings(BarcodeConst.BarcodeSettings.CHARACTER_GET);
                break;
            case GET_STATUS_FORMAT:
                onProcessSuccess(InitializeProgress.FINISH);
                break;
            case FINISH:
                // Resets the retry counter so that a later setup starts counting failures from
                // zero.
                tryCount = 0;
                if(mCallback != null) {
                    mCallback.onBarcodeManagerStandByReady();
                }
                // Reports a successful setup to the communication layer. onConnectedStatus(false)
                // and the fourth failed send report false instead.
                CommunicationManager.getInstance().initializationFinished(true);
                break;
        }
    }

    /**
     * Stores the next step, then runs it. Each step's reply handler calls this again, so the
     * sequence advances exactly one reply at a time.
     */
    private void onProcessSuccess(InitializeProgress nextStep) {
        mInitProcess = nextStep;
        startInitializeProcess();
    }

    /**
     * Re-runs the current step without changing it. sendSSIPacket posts this with a 50 ms delay
     * after a failed send during setup.
     */
    private void onProcessStepFailed() {
        startInitializeProcess();
    }

    /**
     * Sends the bypass command for the current step and advances to the next one; at FINISH it
     * reports the held result. The first call comes from the SETTING_OCR reply; each later call
     * comes from a SETTING_OCR bypass reply in onBypass.
     */
    private void startOCRPrerequisite() {
        byte[] data = null;
        switch (mOCRPrerequisite) {
            case RSM_GET_PACKETSIZE:
                // Fixed command bytes, passed unchanged to sendBypassCmd, which wraps them in a
                // bypass packet.
                data = new byte[] { 0x0A,(byte)0x80,0x04,0x00,0x00,0x06,0x20,0x00,(byte)0xFF,(byte)0xFF,(byte)0xFD,0x4E };
                sendBypassCmd(data);
                mOCRPrerequisite = OCRPrerequisite.ATTRIBUTE_STORE;
                break;
            case ATTRIBUTE_STORE:
                data = new byte[] { 0x1B,(byte)0x80,0x04,0x00,0x00,0x17,0x06,0x00,0x02,0x23,0x41,0x07,0x42,0x00,0x0C,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xFE,(byte)0x89 };
                sendBypassCmd(data);
                mOCRPrerequisite = OCRPrerequisite.ATTRIBUTE_GET;
                break;
            case ATTRIBUTE_GET:
                data = new byte[] { 0x0A,(byte)0x80,0x04,0x00,0x00,0x06,0x02,0x00,0x02,0x23,(byte)0xFF,0x45 };
                sendBypassCmd(data);
                mOCRPrerequisite = OCRPrerequisite.FINISH;
                break;
        }
        // The held OCR result is passed to the callback when the third command's reply arrives: then
        // the step is already FINISH and no command was sent here.
        if(mOCRPrerequisite == OCRPrerequisite.FINISH && data == null) {
            if(mCallback != null) {
                mCallback.onReceivedResponse(BarcodeConst.BarcodeCommandAction.SETTING_OCR, ocrSetResult);
            }
        }
    }

    /**
     * First setup step: queries the character parameter alone. The GET_INFO_CODE_ID_ENABLE reply
     * changes no field; it only advances setup, and during setup it is not forwarded to the
     * callback.
     */
    private void checkCodeIdEnable() {
        SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information,"checkCodeIdEnable");
        mSSICommandAction = BarcodeConst.BarcodeCommandAction.GET_INFO_CODE_ID_ENABLE;
        byte[] param = new byte[] { SSICommandModel.SSICommand.CHARACTER.getCommand() };
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createGetSSIParam(param);
        sendSSIPacket(packetModel);
    }

    // At the time of command transmission failure during initialization, the current step is retried up to 3 times.
    private int tryCount = 0;

    // SSI packet send.
    private void sendSSIPacket(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug,"sendSSIPacket");
        // Stored before the send and kept even if it fails. onReceivedData hands it to the parser
        // with the next SSI reply.
        mSSIPacket = packetModel;
        if(!CommunicationManager.getInstance().sendPacket(packetModel)){
            // During setup, a failed send is retried. Failures one to three repost the current
            // step after 50 ms on the main looper. The fourth resets the counter and reports
            // COMMAND_ERROR_INITIALIZE_FAILED plus a false initialization result.
            if(mInitProcess != InitializeProgress.FINISH) {
                tryCount++;
                if(tryCount <= 3) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::onProcessStepFailed, 50);
                } else {
                    tryCount = 0;
                    SDKLog.getInstance().Log(TAG, LogLevel.Error,"Failed to initialize SDK.");
                    CommunicationManager.getInstance().initializationFinished(false);
                    if (mCallback != null) {
                        mCallback.onBarcodeManagerError(BarcodeManagerError.COMMAND_ERROR_INITIALIZE_FAILED);
                    }
                }
            } else {
                // Once setup has finished, each failure is reported once to the callback with no
                // retry.
                SDKLog.getInstance().Log(TAG, LogLevel.Error,"Failed to send packet.");
                if (mCallback != null) {
                    mCallback.onBarcodeManagerError(BarcodeManagerError.COMMAND_ERROR_COMMAND_SEND_FAILED);
                }
            }
        }
    }

    // Packet send
    private void sendPacket(PacketModel packetModel) {
        // Plain send with no retry and no change to the SSI fields. It is used for decode control,
        // factory default, the stop-condition query and bypass commands.
        SDKLog.getInstance().Log(TAG, LogLevel.Debug,"sendPacket");

        if(!CommunicationManager.getInstance().sendPacket(packetModel)){
            SDKLog.getInstance().Log(TAG, LogLevel.Error,"Failed to send packet.");
            if(mCallback != null) {
                mCallback.onBarcodeManagerError(BarcodeManagerError.COMMAND_ERROR_COMMAND_SEND_FAILED);
            }
        }
    }

    private void sendBypassCmd(byte[] data) {
        // Logs the bytes as space-separated hex before sending. For example, {0x0A, (byte)0x80} is
        // logged as 0A 80.
        StringBuilder buf = new StringBuilder();
        for(byte value : data) {
            buf.append(String.format("%02X ", value));
        }
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "BYPASS TX : " + buf.toString());
        PacketModel packetModel = BarcodeCommandFactory.getInstance().createBypassCmd(data);
        sendPacket(packetModel);
    }

    /**
     * Chooses the charset from the saved encode mode. AUTO lets the encoder pick one from the
     * bytes, and UNKNOWN returns null, which makes onParsedBarcodeDecodeData skip the string
     * callback.
     */
    private String convertBarcodeData(byte[] data) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "parseBarcodeData Mode = " + getEncodeMode() );
        StringEncoder encoder = StringEncoder.getInstance();
        StringEncoder.StringEncodeType type = StringEncoder.StringEncodeType.getEncodeMode(getEncodeMode());
        if(type == StringEncoder.StringEncodeType.AUTO) {
            type = encoder.checkIncludeCharacter2(data);
        }
        if(type != StringEncoder.StringEncodeType.UNKNOWN) {
            return encoder.encodeByteData(data, encoder.getEncodeTypeString(type));
        }
        return null;
    }

    /**
     * Hex dump for log lines, each byte as two uppercase digits and a space. null gives an empty
     * string.
     */
    private String convertStringFromByteArray(byte[] bytes) {
        if(bytes == null) return "";

        StringBuilder buf = new StringBuilder();
        for(byte value : bytes) {
            buf.append(String.format("%02X ", value));
        }
        return buf.toString();
    }

    /**
     * Boxed-array form of the same hex dump; a null array also gives an empty string.
     */
    private String convertStringFromByteArray(Byte[] bytes) {
        if(bytes == null) return "";

        StringBuilder buf = new StringBuilder();
        for(Byte value : bytes) {
            buf.append(String.format("%02X ", value));
        }
        return buf.toString();
    }


    /***********************************************************************************************
     *
     *  CommunicationBarcodeCallback Method
     *
     **********************************************************************************************/
    /***********************************************************************************************
     * Packet Data receive.
     *
     * SSI command packets are parsed against the last sent SSI packet, others are parsed normally.
     *
     * @param packetModel packet data
     * @param isSSI Whether SSI command
     **********************************************************************************************/
    public void onReceivedData(PacketModel packetModel, boolean isSSI) {
        // The command byte is logged as two hex digits before dispatch.
        String commandStr = String.format("%02X", packetModel.getCommand());
        SDKLog.getInstance().Log(TAG,LogLevel.Information,"onReceivedData : " +  commandStr );

        // isSSI selects the parser path. The SSI path reads the reply against mSSIPacket and
        // mSSICommandAction from the latest sendSSIPacket call.
        if(isSSI) {
            SDKLog.getInstance().Log(TAG,LogLevel.Information,"!!!!!!!! SSI Parse !!!!!!!!\n" + mSSICommandAction);
            BarcodePacketParser.getInstance().parseSSIPacket(packetModel, mSSIPacket, mSSICommandAction);
        } else {
            SDKLog.getInstance().Log(TAG,LogLevel.Information,"!!!!!!!! Normal Parse !!!!!!!!");
            BarcodePacketParser.getInstance().parsePacket(packetModel);
        }
    }

    /**
     * A trigger event starts decoding in the saved mode or stops it. startDecode still does
     * nothing until setup has finished.
     */
    public void onExecuteTriggerAutoMode(boolean executeMode) {
        if(executeMode) {
            startDecode();
        } else {
            stopDecode();
        }
    }

    /**
     * A connect starts setup from the current step, which is UNTREATED at first use and after a
     * disconnect. A disconnect resets every value read from the scanner, so nothing from the
     * previous connection is used afterwards.
     */
    public void onConnectedStatus(boolean status) {
        if(status) {
            startInitializeProcess();
        } else {
            mScanDataFormatType = BarcodeResult.Result.UNKNOWN;
            mInitProcess = InitializeProgress.UNTREATED;
            tryCount = 0;
            mSSIPacket = null;
            mCharacterType = BarcodeConst.BarcodeSettings.CHARACTER_NONE;
            mSSICommandAction = BarcodeConst.BarcodeCommandAction.UNSET;
            isSendCharacterAction = false;
            CommunicationManager.getInstance().initializationFinished(false);
        }
    }

    /***********************************************************************************************
     * Handles decoded barcode data which is not an SSI command response.
     *
     * @param decodeData Decoded barcode data
     **********************************************************************************************/
    @Override
    public void onParsedBarcodeDecodeData(byte[] decodeData) {
        // The raw bytes are always delivered first when a callback is set. The string callback
        // follows only if the bytes convert to text.
        if(mCallback != null) {
            // Raw decoded bytes
            mCallback.onReceivedBarcodeDecodeData(decodeData);

            // Decoding of the barcode data
            String receiveDataStr = convertBarcodeData(decodeData);
            if (receiveDataStr == null) {
                return;
            }
            // parse data
            Map<String, String> retParameter = new HashMap<>();
            // Change barcode string parsing.
            Map<String, String> trimStrMap = trimPrefixAndSuffix(receiveDataStr);
            // A null map means no prefix or suffix is configured, and receiveDataStr stays whole.
            // Otherwise, every field except the stripped text goes into retParameter, and the
            // stripped text replaces receiveDataStr.
            if (trimStrMap != null) {
                Set<String> keys = trimStrMap.keySet();
                for (String key : keys) {
                    if (!key.contentEquals("Key_ParameterBarcodeString")) {
                        retParameter.put(key, trimStrMap.get(key));
                    } else {
                        if (trimStrMap.get(key) != null) {
                            // Prefix & Delimiters & Suffix is set
                            receiveDataStr = trimStrMap.get(key);
                        }
                    }
                }
            }
            String barcodeStr = "";
            // Code ID characters are split off according to mCharacterType. Any other character
            // type leaves barcodeStr empty but still delivers the parameter map.
            switch (mCharacterType) {
                // if set Symbol
                case CHARACTER_CODE_ID_SYMBOL: {
                    String symbolStr;
                    assert receiveDataStr != null;
                    // In symbol mode, a leading P marks a three-character symbol. For example,
                    // Pxy123 gives symbol Pxy and barcode 123, while A123 gives symbol A and
                    // barcode 123.
                    String firstChar = receiveDataStr.substring(0, 1);

                    if (firstChar.equals("P")) {
                        symbolStr = receiveDataStr.substring(0, 3);
                        barcodeStr = receiveDataStr.substring(3);
                    } else {
                        // Barcode Type
                        symbolStr = receiveDataStr.substring(0, 1);
                        // Barcode number
                        barcodeStr = receiveDataStr.substring(1);
                    }
                    retParameter.put("Key_ParameterSymbol", symbolStr);
                    break;
                }
                // if set AIM
                case CHARACTER_CODE_ID_AIM: {
                    String aimStr;
                    assert receiveDataStr != null;
                    // AIM mode always takes the first three characters as the code ID. For
                    // example, ABC123 gives ABC under Key_ParameterAIM and 123 as the barcode.
                    aimStr = receiveDataStr.substring(0, 3); // Barcode type + System flag
                    barcodeStr = receiveDataStr.substring(3); // Barcode number
                    retParameter.put("Key_ParameterAIM", aimStr);
                    break;
                }
                // if do not set character  None
                case CHARACTER_NONE:
                    barcodeStr = receiveDataStr;
                    break;
                default:
                    break;
            }
            mCallback.onReceivedBarcodeDecodeData(barcodeStr, retParameter);
        }
    }

    // Get the prefix and suffix
    private Map<String, String> trimPrefixAndSuffix(String payload) {
        // Decides from mScanDataFormatType which single-character fields surround the data. Any
        // other value, including UNKNOWN before the format reply, means no fields and a null
        // return.
        boolean isPrefix = false;
        boolean isSuffix1 = false;
        boolean isSuffix2 = false;

        SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Payload = " + payload);

        // mScanDataFormatType :: set from the response to the scan data transmission format request
        switch (mScanDataFormatType) {
            case FORMAT_PREFIX_DATA:
                isPrefix = true;
                break;
            case FORMAT_DATA_SUFFIX_TYPE1:
                isSuffix1 = true;
                break;
            case FORMAT_DATA_SUFFIX_TYPE2:
                isSuffix2 = true;
                break;
            case FORMAT_DATA_SUFFIX_TYPE3:
                isSuffix1 = true;
                isSuffix2 = true;
                break;
            case FORMAT_PREFIX_DATA_SUFFIX_TYPE1:
                isPrefix = true;
                isSuffix1 = true;
                break;
            case FORMAT_PREFIX_DATA_SUFFIX_TYPE2:
                isPrefix = true;
                isSuffix2 = true;
                break;
            case FORMAT_PREFIX_DATA_SUFFIX_TYPE3:
                isPrefix = true;
                isSuffix1 = true;
                isSuffix2 = true;
                break;
        }
        SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Prefix = " + (isPrefix ? "True" : "False") + " Suffix1 = " + (isSuffix1 ? "True" : "False") + " Suffix2 = " + (isSuffix2 ? "True" : "False"));
        // In case of no prefix, suffix, and multi-delimiter
        if (!isPrefix && !isSuffix1 && !isSuffix2) return null;

        Map<String, String> parameter = new HashMap<>();
        int barcodeStartIndex = 0;
        int barcodeEndIndex = payload.length();
        // Each field is one character. For example, with prefix and both suffixes, pABCxy gives
        // prefix p, suffix1 x, suffix2 y, and barcode ABC from index 1 to 4.
        if (isPrefix) {
            // 1-Byte length Prefix-only is set
            parameter.put("Key_ParameterPrefix", payload.substring(0, 1));
            barcodeStartIndex = 1;
        }
        if ((isSuffix1) && (!isSuffix2)) {
            // 1-Byte length Suffix1-only is set
            int lastIndex = payload.length() - 1;
            parameter.put("Key_ParameterSuffix1", payload.substring(lastIndex));
            barcodeEndIndex = payload.length() - 1;
        } else if ((!isSuffix1) && (isSuffix2)) {
            // 1-Byte length Suffix2-only is set
            int lastIndex = payload.length() - 1;
            parameter.put("Key_ParameterSuffix2", payload.substring(lastIndex));
            barcodeEndIndex = payload.length() - 1;
        } else if ((isSuffix1) && (isSuffix2)) {
            // 2-Byte length Suffix-only is set
            parameter.put("Key_ParameterSuffix1", payload.substring(payload.length() - 2, payload.length() - 1));
            parameter.put("Key_ParameterSuffix2", payload.substring(payload.length() - 1));
            barcodeEndIndex = payload.length() - 2;
        }

        SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Prefix = " + parameter.get("Key_ParameterPrefix"));
        SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Suffix1 = " + parameter.get("Key_ParameterSuffix1"));
        SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Suffix2 = " + parameter.get("Key_ParameterSuffix2"));
        // The stripped text shares the map with the fields, and onParsedBarcodeDecodeData tells it
        // apart by this key.
        parameter.put("Key_ParameterBarcodeString", payload.substring(barcodeStartIndex, barcodeEndIndex));

        return parameter;
    }

    /***********************************************************************************************
     * Receive Parser error.
     * @param error  Error
     **********************************************************************************************/
    @Override
    public void onParsedBarcodeError(BarcodeManagerError error) {
        // A start-decode failure also sends a stop command, and then the error is forwarded like
        // any other.
        if(error == BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED) {
            stopDecode();
        }
        if(mCallback != null) {
            mCallback.onBarcodeManagerError(error);
        }
    }

    /***********************************************************************************************
     *
     * Result parsed by the BarcodeRequest of packet.
     *
     * @param action Packet Action
     * @param result Parsed Result
     **********************************************************************************************/
    @Override
    public void onParsedBarcodeResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result) {
        // Updates the fields that affect setup or decoding, then forwards the response to the
        // callback. Two cases return early: setup replies while setup runs, and the OCR set reply,
        // which is held until the bypass chain ends.
        switch(action) {
            case SETTINGS_CHARACTER_STATUS:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "onParsedBarcodeResponse : " + BarcodeConst.BarcodeCommandAction.SETTINGS_CHARACTER_STATUS + " isSend = " + (isSendCharacterAction ? "True" : "False"));
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "mCodeID(Character)Type : " + mCharacterType);
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "result : " + result.getResult() );

                // The parsed result is overwritten with the character type requested in
                // setBarcodeSettings. The callback therefore reports the requested type, whatever
                // the parser produced.
                switch (mCharacterType) {
                    // if set Symbol
                    case CHARACTER_CODE_ID_SYMBOL:
                        result.setResult(BarcodeResult.Result.CHARACTER_SYMBOL);
                        break;
                    // if set AIM
                    case CHARACTER_CODE_ID_AIM:
                        result.setResult(BarcodeResult.Result.CHARACTER_AIM);
                        break;
                    // if do not set character
                    case CHARACTER_NONE:
                        result.setResult(BarcodeResult.Result.CHARACTER_NONE);
                        break;
                    default:
                        break;
                }
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "mCharacterType = " + mCharacterType );
                if(isSendCharacterAction) {
                    isSendCharacterAction = false;
                }
                break;
            case SETTINGS_SYMBOLOGIES:
                SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST, LogLevel.Information, "SETTINGS_SYMBOLOGIES : " + BarcodeConst.BarcodeCommandAction.SETTINGS_SYMBOLOGIES);
                SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST, LogLevel.Information, "Status : " + result.getStatus() + " Result : " + result.getResult());
                break;
            case SETTING_OCR:
                // Held back from the callback here. startOCRPrerequisite passes it on when the
                // last bypass command is answered.
                ocrSetResult = result;
                mOCRPrerequisite = OCRPrerequisite.RSM_GET_PACKETSIZE;
                SDKLog.getInstance().Log(TAG, LogLevel.Information,"SETTING OCR, state : " + mOCRPrerequisite.toString());
                startOCRPrerequisite();
                return;
            case GET_INFO_CHARACTER_STATUS:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "onParsedBarcodeResponse : " + BarcodeConst.BarcodeCommandAction.GET_INFO_CHARACTER_STATUS + " isSend = " + (isSendCharacterAction ? "True" : "False"));
                // Maps the reply back to a character setting. Results other than the three
                // character values leave mCharacterType unchanged.
                switch (result.getResult()){
                    // if do not set character
                    case CHARACTER_NONE:
                        mCharacterType = BarcodeConst.BarcodeSettings.CHARACTER_NONE;
                        break;
                    // if set Symbol
                    case CHARACTER_SYMBOL:
                        mCharacterType = BarcodeConst.BarcodeSettings.CHARACTER_CODE_ID_SYMBOL;
                        break;
                    // if set AIM
                    case CHARACTER_AIM:
                        mCharacterType = BarcodeConst.BarcodeSettings.CHARACTER_CODE_ID_AIM;
                        break;
                    default:
                        break;
                }
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "mCharacterType = " + mCharacterType );
                if(isSendCharacterAction) {
                    isSendCharacterAction = false;
                }
                // During setup this is the last query. The next step, GET_STATUS_FORMAT, completes
                // setup immediately and fires onBarcodeManagerStandByReady.
                if(mInitProcess != InitializeProgress.FINISH) {
                    onProcessSuccess(InitializeProgress.GET_STATUS_FORMAT);
                    return;
                }
                break;
            case GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "onParsedBarcodeResponse : " + BarcodeConst.BarcodeCommandAction.GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT);
                // trimPrefixAndSuffix uses this value for every later decode until a disconnect
                // resets it to UNKNOWN.
                mScanDataFormatType = result.getResult();
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "ScanDataFormatType = " + mScanDataFormatType);
                if (mInitProcess != InitializeProgress.FINISH) {
                    onProcessSuccess(InitializeProgress.GET_CHARACTER_STATUS);
                    return;
                }
                break;
            case GET_INFO_STOP_CONDITION:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "GET_INFO_STOP_CONDITION");
                break;
            case GET_INFO_CODE_ID_ENABLE:
                // This reply changes no field; during setup it only moves the sequence on to the
                // format query.
                if(mInitProcess != InitializeProgress.FINISH) {
                    onProcessSuccess(InitializeProgress.GET_STATUS_CODE_ID);
                    return;
                }
                break;
            case GET_INFO_NOTIS_EDITING:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "GET_INFO_NOTIS_EDITING");
                break;
            case SETTINGS_NOTIS_EDITING:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "SETTING_NOTIS_EDITING");
                break;
            case GET_INFO_PRESENTATION_MODE:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "GET_INFO_PRESENTATION_MODE");
                break;
            case SETTINGS_PRESENTATION_MODE:
                SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "SETTINGS_PRESENTATION_MODE");
                break;
        }
        if(mCallback != null) {
            mCallback.onReceivedResponse(action, result);
        }
    }

    /**
     * Only bypass replies tagged SETTING_OCR advance the OCR chain. Each one sends the next fixed
     * command; the reply to the last one passes the held result to the callback.
     */
    @Override
    public void onBypass(BarcodeConst.BarcodeCommandAction action, byte[] data) {
        switch (action) {
            case SETTING_OCR:
                StringBuilder buf = new StringBuilder();
                for(byte value : data) {
                    buf.append(String.format("%02X ", value));
                }
                SDKLog.getInstance().Log(TAG, LogLevel.Information,"SETTING OCR PARSE : " + buf.toString());
                startOCRPrerequisite();
                break;
            default:
                break;
        }
    }


    /**
     * The beep is stored as the SystemBeep constant name and read back with valueOf.
     */
    private static final String KEY_SAVE_SYSTEM_BEEP = "keySaveSystemBeep";

    private void saveSystemBeepValue(SSICommandModel.SystemBeep beepType) {
        SDKSharedData.getInstance().putString(KEY_SAVE_SYSTEM_BEEP, beepType.toString());
    }

    /**
     * Falls back to SHORT_LOW when nothing is stored or the stored name is not a SystemBeep
     * constant. That value is then built into each set-parameter packet.
     */
    private SSICommandModel.SystemBeep getSaveSystemBeepValue() {
        String value = SDKSharedData.getInstance().getString(KEY_SAVE_SYSTEM_BEEP, SSICommandModel.SystemBeep.SHORT_LOW.toString());
        try {
            return SSICommandModel.SystemBeep.valueOf(value);
        } catch (Exception ex) {
            return SSICommandModel.SystemBeep.SHORT_LOW;
        }
    }
}
