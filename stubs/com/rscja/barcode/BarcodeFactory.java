// Stand-in for the handheld's device SDK: the source of the built-in barcode decoder.
package com.rscja.barcode;

public class BarcodeFactory {
    private static final BarcodeFactory INSTANCE = new BarcodeFactory();

    public static BarcodeFactory getInstance() {
        return INSTANCE;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return new BarcodeDecoder();
    }
}
