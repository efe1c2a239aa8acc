package jp.co.brinelin.asreader.a60d.sdk.type.ask;

public enum TriggerStatus {
    TriggerUp,      //Trigger OFF
    TriggerDown     //Trigger ON
}
