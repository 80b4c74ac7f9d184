// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    public int callId;
    public final SipRxData rdata = new SipRxData();
    public int getCallId() { return callId; }
    public SipRxData getRdata() { return rdata; }
}
