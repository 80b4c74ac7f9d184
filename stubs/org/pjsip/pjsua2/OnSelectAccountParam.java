// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class OnSelectAccountParam { public final SipRxData rdata = new SipRxData(); public SipRxData getRdata() { return rdata; } }
