// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class CallMediaInfoVector {
    private final java.util.ArrayList<CallMediaInfo> items = new java.util.ArrayList<>();
    public long size() { return items.size(); }
    public CallMediaInfo get(int i) { return items.get(i); }
    void add(CallMediaInfo cmi) { items.add(cmi); }
}
