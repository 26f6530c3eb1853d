/*
 * Holds one process-wide App singleton that lazily creates and releases the device handles: a
 * UART, a BLE and a USB UHF RFID reader, a barcode decoder and a printer. Each getter builds its
 * handle on the first call under double-checked locking and returns the cached one afterwards.
 * Each free method stops any running work, releases the handle and nulls the field, so the next
 * getter call builds a fresh one. The public inventory flags are state that callers set, and the
 * free methods read them to decide whether to stop an inventory first.
 */
package io.device.uniplugin;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.Printer;
import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.RFIDWithUHFUSB;
import com.rscja.deviceapi.exception.ConfigurationException;

public class App {
    //--------------------RFIDWithUHFUART------------------------------
    private volatile RFIDWithUHFUART mReader;
    //-----------------------------------------------------------------
    //--------------------BarcodeDecoder------------------------------
    private volatile BarcodeDecoder barcodeDecoder;
    //-----------------------------------------------------------------
    //--------------------RFIDWithUHFBLE------------------------------
    private volatile RFIDWithUHFBLE mBleReader;
    /**
     * True while a BLE inventory runs; freeBleReader reads it to stop that inventory before
     * freeing, then resets it to false.
     */
    public boolean bleInventoryFlag = false;
    //-----------------------------------------------------------------

    //--------------------RFIDWithUHFUSB------------------------------
    private volatile RFIDWithUHFUSB mUsbReader;
    public boolean usbInventoryFlag = false;
    //-----------------------------------------------------------------

    //--------------------Printer------------------------------
    private volatile Printer mPrinter;
    //-----------------------------------------------------------------

    private App() {
    }
    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first loaded, which the JVM does
     * once and thread-safely, so every call returns the same App.
     */
    public static App getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Tells freeReader whether the UART reader is running an inventory; this class only ever
     * clears it, so code that starts an inventory has to set it.
     */
    public boolean inventoryFlag = false;
    private static class SingletonHolder {
        private static final App INSTANCE = new App();
    }


    /**
     * The outer check skips locking once the reader exists; the inner one, inside the App.class
     * lock, stops two threads from both creating it. If the SDK throws ConfigurationException, the
     * trace is printed and null is returned, and the next call tries again.
     */
    public RFIDWithUHFUART getReader() {
        if (getInstance().mReader == null) {
            synchronized (App.class) {
                if (getInstance().mReader == null) {
                    try {
                        getInstance().mReader = RFIDWithUHFUART.getInstance();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return getInstance().mReader;
    }

    /**
     * Returns true when there is no reader; otherwise it returns the result of free(). The field
     * is nulled even when free() returns false, so a later getReader creates a new instance.
     */
    public synchronized boolean freeReader() {
        boolean freeFlag = true;
        if (getInstance().mReader != null) {
            if (getInstance().inventoryFlag) {
                getInstance().mReader.stopInventory();
                getInstance().inventoryFlag = false;
            }
            freeFlag = getInstance().mReader.free();
            getInstance().mReader = null;
        }
        return freeFlag;
    }


    public BarcodeDecoder getBarcodeDecoder() {
        if (getInstance().barcodeDecoder == null) {
            synchronized (App.class) {
                if (getInstance().barcodeDecoder == null) {
                    getInstance().barcodeDecoder= BarcodeFactory.getInstance().getBarcodeDecoder();
                }
            }
        }
        return getInstance().barcodeDecoder;
    }

    /**
     * Closes and drops the decoder so that the next getBarcodeDecoder asks the factory again; does
     * nothing when none exists.
     */
    public synchronized void freeBarcodeDecoder() {
        if (getInstance().barcodeDecoder != null) {
            getInstance().barcodeDecoder.close();
            getInstance().barcodeDecoder=null;
        }
    }



    public RFIDWithUHFBLE getBleReader() {
        if (getInstance().mBleReader == null) {
            synchronized (App.class) {
                if (getInstance().mBleReader == null) {
                    getInstance().mBleReader = RFIDWithUHFBLE.getInstance();
                }
            }
        }
        return getInstance().mBleReader;
    }

    public synchronized boolean freeBleReader() {
        boolean freeFlag = true;
        if (getInstance().mBleReader != null) {
            if (getInstance().bleInventoryFlag) {
                getInstance().mBleReader.stopInventory();
                getInstance().bleInventoryFlag = false;
            }
            freeFlag = getInstance().mBleReader.free();
            getInstance().mBleReader = null;
        }
        return freeFlag;
    }

    public Printer getPrinter() {
        if (getInstance().mPrinter == null) {
            synchronized (App.class) {
                if (getInstance().mPrinter == null) {
                    try {
                        getInstance().mPrinter = Printer.getInstance();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return getInstance().mPrinter;
    }


    /**
     * Releases the printer GPIO before freeing the printer, and returns true only if both steps
     * succeed; with no printer it returns true. Inside this method getPrinter just returns the
     * existing non-null field.
     */
    public synchronized boolean freePrinter() {
        boolean freeFlag = true;
        boolean releaseFlag = true;
        if (getInstance().mPrinter != null) {
            releaseFlag = getInstance().getPrinter().releasePrinterGpio();
            freeFlag = getInstance().mPrinter.free();
            getInstance().mPrinter = null;
            return freeFlag && releaseFlag;
        }
        return true;
    }

    public RFIDWithUHFUSB getUsbReader() {
        if (getInstance().mUsbReader == null) {
            synchronized (App.class) {
                if (getInstance().mUsbReader == null) {
                    getInstance().mUsbReader = RFIDWithUHFUSB.getInstance();
                }
            }
        }
        return getInstance().mUsbReader;
    }

    /**
     * Same order as freeReader: stop the USB inventory if usbInventoryFlag says one runs, then
     * free, then drop the handle.
     */
    public synchronized boolean freeUsbReader() {
        boolean freeFlag = true;
        if (getInstance().mUsbReader != null) {
            if (getInstance().usbInventoryFlag) {
                getInstance().mUsbReader.stopInventory();
                getInstance().usbInventoryFlag = false;
            }
            freeFlag = getInstance().mUsbReader.free();
            getInstance().mUsbReader = null;
        }
        return freeFlag;
    }

    public boolean isLeisure = true;


}
