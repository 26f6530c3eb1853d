// Stand-in for the handheld's device SDK: device information; the model is the one Android reports.
package com.rscja;

import android.os.Build;

public class CWDeviceInfo {
    public static CWDeviceInfo getDeviceInfo() {
        return new CWDeviceInfo();
    }

    public String getModel() {
        return Build.MODEL;
    }
}
