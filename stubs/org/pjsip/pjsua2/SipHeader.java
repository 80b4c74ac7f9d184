// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class SipHeader {
    public String hName, hValue;
    public String getHName() { return hName; }
    public void setHName(String v) { hName = v; }
    public String getHValue() { return hValue; }
    public void setHValue(String v) { hValue = v; }
}
