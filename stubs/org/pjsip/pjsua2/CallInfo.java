// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class CallInfo {
    public final int id;
    public final String remoteUri, callIdString;
    public pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    public final CallMediaInfoVector media = new CallMediaInfoVector();
    /** What the app last answered (180, 200, 486), and the headers it sent: the far end reads them. */
    public pjsip_status_code lastStatusCode;
    public SipHeaderVector headers;

    CallInfo(int id, String remoteUri) { this.id = id; this.remoteUri = remoteUri; callIdString = "call-" + id + "@tkm"; }
    public String getRemoteUri() { return remoteUri; }
    public String getCallIdString() { return callIdString; }
    public pjsip_inv_state getState() { return state; }
    public CallMediaInfoVector getMedia() { return media; }
}
