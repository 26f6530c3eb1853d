// Stand-in for the handheld's device SDK: the built-in UHF reader on the serial port, powered on by
// init_R2000 and off by free. The reader itself is the shared simulated one (UHFReader).
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

public class RFIDWithUHFUART extends UHFReader {
    private static final RFIDWithUHFUART INSTANCE = new RFIDWithUHFUART();
    private volatile boolean powerOn;

    private RFIDWithUHFUART() {
        super("uart");
    }

    /** Throws when the simulated field cannot be read. */
    public static RFIDWithUHFUART getInstance() throws ConfigurationException {
        try {
            Field.get();
        } catch (RuntimeException e) {
            throw new ConfigurationException("field file cannot be read", e);
        }
        return INSTANCE;
    }

    @Override
    boolean ready() {
        return powerOn;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public boolean init_R2000() {
        powerOn = true;
        return true;
    }

    public boolean free() {
        powerOn = false;
        halt();
        return true;
    }

    public String getHardwareVersion() {
        return ready() ? Field.get().reading("hardwareVersion") : null;
    }
}
