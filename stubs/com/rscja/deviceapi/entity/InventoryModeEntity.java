// Stand-in for the handheld's device SDK: a reader's scan mode (0 EPC, 1 EPC+TID, 2 EPC+TID+USER)
// and the USER words (offset, length) that mode 2 reads.
package com.rscja.deviceapi.entity;

public class InventoryModeEntity {
    private final int mode;
    private final int userOffset;
    private final int userLength;

    public InventoryModeEntity(int mode, int userOffset, int userLength) {
        this.mode = mode;
        this.userOffset = userOffset;
        this.userLength = userLength;
    }

    public int getMode() {
        return mode;
    }

    public int getUserOffset() {
        return userOffset;
    }

    public int getUserLength() {
        return userLength;
    }
}
