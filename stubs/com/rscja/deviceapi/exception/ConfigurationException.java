// Stand-in for the handheld's device SDK: the checked exception a device handle throws when the
// device cannot be set up (here: when the simulated field file cannot be read).
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
