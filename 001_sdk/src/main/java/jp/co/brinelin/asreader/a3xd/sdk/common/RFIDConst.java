/*
 * Choices that the tag-memory calls of RFIDManager take. The order of MemoryBank matters: the
 * M30S path sends memoryBank.ordinal() as the bank number, so RESERVED, EPC, TID and USER must stay
 * 0 to 3 (MB_RESERVED to MB_USER). NONE leaves the bank byte out of the request (kill and lock).
 */
package jp.co.brinelin.asreader.a3xd.sdk.common;

/**
 * Memory bank and read/write kinds of the tag-memory commands.
 */
public class RFIDConst {
    private RFIDConst() {
    }

    /**
     * Memory bank of a tag.
     */
    public enum MemoryBank {
        RESERVED,
        EPC,
        TID,
        USER,
        NONE
    }

    /**
     * NORMAL reads with the plain read command, LONG_DATA with the block read command.
     */
    public enum ReadMemoryType {
        NORMAL,
        LONG_DATA
    }

    /**
     * NORMAL writes with the plain write command, BLOCK with the block write command.
     */
    public enum WriteMemoryType {
        NORMAL,
        BLOCK
    }
}
