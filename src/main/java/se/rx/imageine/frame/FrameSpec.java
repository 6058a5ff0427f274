/*
 * Decodes one int array into named fields and flags. Entries 0 to 3 are copied directly. The slot
 * and mode values decide which optional parameters are read from further entries. The bitmask in
 * entry 7 sets boolean flags: bits 0 to 7 mean the same for every mode, while bits 9 to 12 are
 * read differently for each mode. All results are plain public fields set once in the constructor.
 */
package se.rx.imageine.frame;

public class FrameSpec {
    /**
     * The array needs at least 8 entries, and more when slot, bit 7 or the mode ask for values at
     * offset plus 4 or offset plus 17.
     */
    public final int valueZero;
    public final int mode;
    public final int valueTwo;
    public final int slot;
    public boolean flagBit0 = false;
    public boolean flagBit1 = false;
    public boolean flagBit2 = false;
    public boolean flagBit3 = false;
    public boolean flagBit4 = false;
    public boolean flagBit5 = false;
    public boolean flagBit6 = false;
    public boolean flagBit7 = false;
    public int bit7Param = 0;
    public boolean mode0Bit9 = false;
    public boolean mode0Bit10 = false;
    public boolean mode0Bit11 = false;
    public boolean mode0Bit12 = false;
    public boolean mode4Bit9 = false;
    public boolean mode4Bit10 = false;
    public boolean mode2Bit9 = false;
    public boolean mode2Bit10 = false;
    public boolean mode2Bit11 = false;
    public boolean mode2Bit12 = false;
    public int mode2Param = 0;
    public boolean mode3Bit9 = false;
    public boolean mode8Bit9 = false;
    public boolean mode8Bit10 = false;
    public boolean mode8Bit11 = false;
    public boolean mode8Bit12 = false;
    public boolean mode1Bit10 = false;
    public boolean mode1Bit9 = false;
    public boolean slotZeroFlag = false;
    public boolean slotOneFlag = false;
    public int modeParam = 0;
    public int oneSlotParam = 0;
    public int zeroSlotParam = 0;
    public FrameSpec(int flag, int[] frame, int offset) {
        valueZero = frame[0];
        mode = frame[1];
        valueTwo = frame[2];
        slot = frame[3];
        // Only slot 0 or 1 reads an extra value at offset plus 4 and sets its matching flag; for
        // example slot 1 with offset 2 stores frame[6] in oneSlotParam. Other slots leave both
        // parameters at 0.
        switch (slot) {
            case 0: {
                zeroSlotParam = frame[offset + 4];
                slotZeroFlag = true;
                break;
            }
            case 1: {
                oneSlotParam = frame[offset + 4];
                slotOneFlag = true;
                break;
            }
            default: {
                break;
            }
        }
        // Bits 0 to 7 of this mask are decoded the same way for every mode; bit 8 (256) is not
        // read; bits 9 to 12 depend on the mode below.
        int i = frame[7];
        if ((i & 1) != 0) {
            flagBit0 = true;
        }
        if ((i & 2) != 0) {
            flagBit1 = true;
        }
        if ((i & 4) != 0) {
            flagBit2 = true;
        }
        if ((i & 8) != 0) {
            flagBit3 = true;
        }
        if ((i & 16) != 0) {
            flagBit4 = true;
        }
        if ((i & 32) != 0) {
            flagBit5 = true;
        }
        if ((i & 64) != 0) {
            flagBit6 = true;
        }
        if ((i & 128) != 0) {
            flagBit7 = true;
            // With offset 0 this reads frame[17], so the array must then hold at least 18 entries.
            bit7Param = frame[offset + 17];
        }

        // The same mask bit sets a different field depending on the mode; modes outside 0 to 4 and
        // 8 ignore bits 9 and above.
        switch (mode) {
            case 0: {
                if ((i & 512) != 0) {
                    mode0Bit9 = true;
                }
                if ((i & 1024) != 0) {
                    mode0Bit10 = true;
                }
                if ((i & 2048) != 0) {
                    mode0Bit11 = true;
                }
                if ((i & 4096) != 0) {
                    mode0Bit12 = true;
                }
                break;
            }
            case 1: {
                // Mode 1 reads index 17 directly, without adding offset, and reads it whether or
                // not any mask bit is set.
                modeParam = frame[17];
                if ((i & 512) != 0) {
                    mode1Bit9 = true;
                }
                if ((i & 1024) != 0) {
                    mode1Bit10 = true;
                }
                break;
            }
            case 2: {
                if ((i & 512) != 0) {
                    mode2Bit9 = true;
                }
                if ((i & 1024) != 0) {
                    mode2Bit10 = true;
                }
                if ((i & 2048) != 0) {
                    mode2Bit11 = true;
                }
                if ((i & 4096) != 0) {
                    mode2Bit12 = true;
                    // Reads the same entry as bit7Param, so when bits 7 and 12 are both set in
                    // mode 2 the two fields hold the same value.
                    mode2Param = frame[offset + 17];
                }
                break;
            }
            case 3: {
                if ((i & 512) != 0) {
                    mode3Bit9 = true;
                }
                break;
            }
            case 4: {
                if ((i & 512) != 0) {
                    mode4Bit9 = true;
                }
                if ((i & 1024) != 0) {
                    mode4Bit10 = true;
                }
                // Unlike mode 1, mode 4 reads its parameter at offset plus 17, and reads it
                // regardless of bits 9 and 10.
                modeParam = frame[offset + 17];
                break;
            }
            case 8: {
                if ((i & 512) != 0) {
                    mode8Bit9 = true;
                }
                if ((i & 1024) != 0) {
                    mode8Bit10 = true;
                }
                if ((i & 2048) != 0) {
                    mode8Bit11 = true;
                }
                if ((i & 4096) != 0) {
                    mode8Bit12 = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
