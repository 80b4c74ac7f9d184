// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class SipRxData { public String wholeMsg = ""; public String getWholeMsg() { return wholeMsg; } }
