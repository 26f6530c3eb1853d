// Stand-in for the handheld's device SDK: the result of one barcode scan (result code 1 with the
// bytes and their text, or another code with no data).
package com.rscja.deviceapi.entity;

public class BarcodeEntity {
    private final int resultCode;
    private final byte[] barcodeBytesData;
    private final String barcodeData;

    public BarcodeEntity(int resultCode, byte[] barcodeBytesData, String barcodeData) {
        this.resultCode = resultCode;
        this.barcodeBytesData = barcodeBytesData;
        this.barcodeData = barcodeData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getBarcodeBytesData() {
        return barcodeBytesData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
