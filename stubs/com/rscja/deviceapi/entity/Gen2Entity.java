// Stand-in for the handheld's device SDK: the Gen2 Query settings a reader keeps (Sel, Session,
// Target, Q), read and written as a whole.
package com.rscja.deviceapi.entity;

public class Gen2Entity {
    private int querySel;
    private int querySession;
    private int queryTarget;
    private int q;

    public int getQuerySel() {
        return querySel;
    }

    public void setQuerySel(int querySel) {
        this.querySel = querySel;
    }

    public int getQuerySession() {
        return querySession;
    }

    public void setQuerySession(int querySession) {
        this.querySession = querySession;
    }

    public int getQueryTarget() {
        return queryTarget;
    }

    public void setQueryTarget(int queryTarget) {
        this.queryTarget = queryTarget;
    }

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }
}
