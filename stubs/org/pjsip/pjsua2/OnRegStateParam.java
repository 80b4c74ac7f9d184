// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    public int status;
    public pjsip_status_code code;
    public String reason;
    public long expiration;
    public int getStatus() { return status; }
    public pjsip_status_code getCode() { return code; }
    public String getReason() { return reason; }
    public long getExpiration() { return expiration; }
}
