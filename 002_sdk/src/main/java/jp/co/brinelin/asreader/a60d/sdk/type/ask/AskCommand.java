/*
 * Pairs each message type with a numeric code and a display name. getCode returns an int, so 0xE2
 * is 226, and a received signed byte must be masked with 0xFF before the comparison.
 */
package jp.co.brinelin.asreader.a60d.sdk.type.ask;

public enum AskCommand {
    MsgPower(0x01, "Power"),                //2DコードＭｓｇ：Power
    MsgTrigger(0xE2, "Trigger"),            //Msg：Trigger
    MsgBattery(0xDD, "Battery"),            //Msg：Battery
    MsgProgramMode(0x6C, "ProgramMode"),    //Msg：ProgramMode
    MsgSetting(0xAB, "Setting");            //Msg：Setting

    AskCommand(int code, String name) {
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
