// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class CodecInfo {
    public final String codecId, desc = "";
    public short priority = 128;
    CodecInfo(String id) { codecId = id; }
    public String getCodecId() { return codecId; }
    public String getDesc() { return desc; }
    public short getPriority() { return priority; }
}
