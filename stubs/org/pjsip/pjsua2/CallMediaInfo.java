// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    public pjmedia_type type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
    public pjsua_call_media_status status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    public pjmedia_type getType() { return type; }
    public pjsua_call_media_status getStatus() { return status; }
}
