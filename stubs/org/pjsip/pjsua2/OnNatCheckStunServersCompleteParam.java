// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class OnNatCheckStunServersCompleteParam {
    public int status; public String name = "", addr = "";
    public int getStatus() { return status; } public String getName() { return name; } public String getAddr() { return addr; }
}
