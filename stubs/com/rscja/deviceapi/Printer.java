// Stand-in for the handheld's device SDK: the built-in thermal printer. While its serial port is
// open, printed text (as given) and bitmaps (one line of '#' dark / '.' light dots per pixel row)
// are appended to the printout file (system property stubs.printout, default target/printout.txt);
// setFeedRow appends empty lines. Each print sends UNLEISURED to the status listener before it
// returns, then LEISURE and PAPERFINISH from a daemon thread 5 ms later, when the listener was
// enabled at the time of the print. Settings are kept; out-of-range values are ignored.
package com.rscja.deviceapi;

import android.graphics.Bitmap;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class Printer {
    public interface PrinterStatusCallBack {
        void message(PrinterStatus infoCode);
    }

    public enum PrinterStatus {
        NORMAL, OVERPRESSURE, LACKOFPAPER, OVERHEATING, PRESSUREAXISOPEN, PAPERSTUCK, SLICINGERROR,
        PAPERFINISH, CANCELPAPER, LEISURE, UNLEISURED
    }

    private static final Printer INSTANCE = new Printer();
    private volatile PrinterStatusCallBack callBack;
    private volatile boolean callBackEnabled;
    private volatile boolean gpio;
    private volatile boolean open;
    private int speed;
    private int grayLevel;
    private int leftMargin;
    private int rightMargin;
    private int rowSpacing;
    private boolean[] characterStyle;

    private Printer() {
        restoreDefault();
    }

    /** Throws when the simulated field cannot be read. */
    public static Printer getInstance() throws ConfigurationException {
        try {
            Field.get();
        } catch (RuntimeException e) {
            throw new ConfigurationException("field file cannot be read", e);
        }
        return INSTANCE;
    }

    public void setPrinterStatusCallBack(PrinterStatusCallBack callBack) {
        this.callBack = callBack;
    }

    public void setPrinterStatusCallBackEnable(boolean enable) {
        callBackEnabled = enable;
    }

    /** The flag is accepted and not used by the stand-in. */
    public boolean initPrinterGpio(boolean flag) {
        gpio = true;
        return true;
    }

    /** Opens only while the GPIO is on. The flag is accepted and not used by the stand-in. */
    public boolean openPrinterSerialPort(boolean flag) {
        open = gpio;
        return open;
    }

    public boolean releasePrinterGpio() {
        gpio = false;
        return true;
    }

    public boolean free() {
        open = false;
        callBack = null;
        callBackEnabled = false;
        return true;
    }

    public String getVersion() {
        return open && gpio ? Field.get().reading("printerVersion") : null;
    }

    /** Nothing waits in the stand-in's print buffer, so there is nothing to drop. */
    public void clearCache() {
    }

    public boolean print(String text) {
        return text != null && printed(text, false);
    }

    /** The int argument is accepted and not used by the stand-in. */
    public boolean print(Bitmap bitmap, int value) {
        if (bitmap == null) return false;
        StringBuilder dots = new StringBuilder();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                int light = (c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114;
                dots.append(light < 128000 ? '#' : '.');
            }
            dots.append('\n');
        }
        return printed(dots.toString(), true);
    }

    private boolean printed(String out, boolean ownLines) {
        if (!open || !gpio) return false;
        PrinterStatusCallBack listener = callBackEnabled ? callBack : null;
        if (listener != null) listener.message(PrinterStatus.UNLEISURED);
        boolean written = append(out, ownLines);
        if (listener != null) {
            Field.later(5, () -> {
                listener.message(PrinterStatus.LEISURE);
                listener.message(PrinterStatus.PAPERFINISH);
            });
        }
        return written;
    }

    /** Appends to the printout; ownLines starts the text on a new line. */
    private static synchronized boolean append(String out, boolean ownLines) {
        File file = new File(System.getProperty("stubs.printout", "target/printout.txt")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            long length = f.length();
            if (ownLines && length > 0) {
                f.seek(length - 1);
                if (f.read() != '\n') out = "\n" + out;
            }
            f.seek(length);
            f.write(out.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Rows 0-255. */
    public void setFeedRow(int rows) {
        if (open && gpio && rows >= 0 && rows <= 255) append("\n".repeat(rows), false);
    }

    public void restoreDefault() {
        speed = 0;
        grayLevel = 0;
        leftMargin = 0;
        rightMargin = 0;
        rowSpacing = 0;
        characterStyle = new boolean[7];
    }

    /** Speed 0-2. */
    public void setPrintSpeed(int speed) {
        if (speed >= 0 && speed <= 2) this.speed = speed;
    }

    /** Gray level 0-8. */
    public void setPrintGrayLevel(int level) {
        if (level >= 0 && level <= 8) grayLevel = level;
    }

    /** Margin 0-47. */
    public void setPrintLeftMargin(int margin) {
        if (margin >= 0 && margin <= 47) leftMargin = margin;
    }

    /** Margin 0-47. */
    public void setPrintRightMargin(int margin) {
        if (margin >= 0 && margin <= 47) rightMargin = margin;
    }

    /** Spacing 0-255. */
    public void setPrintRowSpacing(int spacing) {
        if (spacing >= 0 && spacing <= 255) rowSpacing = spacing;
    }

    public void setPrintCharacterStyle(boolean italic, boolean frame, boolean bold, boolean doubleWidth,
                                       boolean doubleHigh, boolean antiWhite, boolean underline) {
        characterStyle = new boolean[]{italic, frame, bold, doubleWidth, doubleHigh, antiWhite, underline};
    }
}
