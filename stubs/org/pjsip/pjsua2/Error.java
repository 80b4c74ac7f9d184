// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class Error {
    public final int status, srcLine;
    public final String title, reason, srcFile;
    public Error(int status, String title, String reason, String srcFile, int srcLine) {
        this.status = status; this.title = title; this.reason = reason; this.srcFile = srcFile; this.srcLine = srcLine;
    }
}
