// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class OnNatDetectionCompleteParam {
    public int status; public String reason = "", natTypeName = "";
    public int getStatus() { return status; } public String getReason() { return reason; } public String getNatTypeName() { return natTypeName; }
}
