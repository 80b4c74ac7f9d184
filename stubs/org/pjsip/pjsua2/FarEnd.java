// Stand-in for pjsua2: what the far end of a SIP dialog does (the gateway ringing the app for a door
// bell, the door taking or ending a call), reported through the callbacks pjsip itself calls.
package org.pjsip.pjsua2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FarEnd {
    private static int nextId = 0;
    private FarEnd() {}

    /** An INVITE reaches the default account; returns the new call id. */
    public static int invite(String wholeMsg) {
        Account acc = null;
        for (Account a : Account.all) if (a.isDefault()) acc = a;
        if (acc == null) throw new IllegalStateException("no account to ring");
        Matcher from = Pattern.compile("(?m)^From:\\s*(.*?)(;tag=.*)?\\r?$").matcher(wholeMsg);
        int id = nextId++ + 2000;
        CallInfo ci = new CallInfo(id, from.find() ? from.group(1) : "");
        ci.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        Call.infos.put(id, ci);
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.callId = id;
        prm.rdata.wholeMsg = wholeMsg;
        synchronized (Endpoint.class) { acc.onIncomingCall(prm); }
        return id;
    }
    public static CallInfo info(int callId) { return Call.infos.get(callId); }
    public static Call call(int callId) { return Call.calls.get(callId); }
    /** The far end rings (180) and takes (200) the app's outgoing call. */
    public static void answer(int callId) {
        Call call = Call.calls.get(callId);
        call.setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        call.confirm();
    }
    /** The far end hangs up. */
    public static void hangup(int callId) { Call.calls.get(callId).setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED); }
}
