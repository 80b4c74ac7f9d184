// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class Call {
    private static int nextId = 0;
    /** Calls by id: incoming ones are put here by FarEnd before Account.onIncomingCall. */
    static final Map<Integer, CallInfo> infos = new HashMap<>();
    static final Map<Integer, Call> calls = new HashMap<>();
    final Account account;
    private int id;
    private final Media media = new AudioMedia();

    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        if (id >= 0) calls.put(id, this);
    }
    public int getId() { return id; }
    /** null once the call is gone, as pjsua2 has no info left for it. */
    public CallInfo getInfo() throws Exception { return infos.get(id); }
    public Media getMedia(long medIdx) throws Exception { return media; }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        id = nextId++ + 1000;
        CallInfo ci = new CallInfo(id, dstUri);
        ci.headers = prm.txOption.headers;
        infos.put(id, ci);
        calls.put(id, this);
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }
    /** 180 rings (EARLY), 2xx takes the call (CONFIRMED, audio active). */
    public void answer(CallOpParam prm) throws Exception {
        CallInfo ci = infos.get(id);
        if (ci == null) throw new Exception("call " + id + " is gone");
        ci.lastStatusCode = prm.statusCode;
        if (prm.statusCode.swigValue() / 100 == 2) confirm(); else setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
    }
    public void hangup(CallOpParam prm) throws Exception {
        CallInfo ci = infos.get(id);
        if (ci == null) throw new Exception("call " + id + " is gone");
        ci.lastStatusCode = prm.statusCode;
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }
    public void delete() { infos.remove(id); calls.remove(id); }

    void confirm() {
        synchronized (Endpoint.class) {
            report(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
            infos.get(id).media.add(new CallMediaInfo());
            onCallMediaState(new OnCallMediaStateParam());
        }
    }
    void setState(pjsip_inv_state state) {
        synchronized (Endpoint.class) { report(state); }
    }

    private void report(pjsip_inv_state state) {
        CallInfo ci = infos.get(id);
        ci.state = state;
        onCallState(new OnCallStateParam());
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) infos.remove(id);
    }

    public void onCallState(OnCallStateParam prm) {}
    public void onCallMediaState(OnCallMediaStateParam prm) {}
}
