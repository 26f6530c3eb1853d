// Stand-in for the handheld's device SDK: one tag seen by an inventory round (hex EPC, TID and
// USER words, RSSI in dBm). TID and USER are null where the scan mode did not read them.
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc;
    private final String tid;
    private final String user;
    private final String rssi;

    public UHFTAGInfo(String epc, String tid, String user, String rssi) {
        this.epc = epc;
        this.tid = tid;
        this.user = user;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getUser() {
        return user;
    }

    public String getRssi() {
        return rssi;
    }
}
