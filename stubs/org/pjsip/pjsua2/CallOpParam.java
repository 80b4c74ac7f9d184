// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class CallOpParam {
    public pjsip_status_code statusCode;
    public final CallSetting opt = new CallSetting();
    public final SipTxOption txOption = new SipTxOption();
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    public CallSetting getOpt() { return opt; }
    public SipTxOption getTxOption() { return txOption; }

    public static class CallSetting {
        /**
         * The audio count starts at one here, and this stub lacks the constructor with a
         * useDefaultCallSetting flag that pjsua2's CallOpParam has.
         */
        public long audioCount = 1, videoCount;
        public long getAudioCount() { return audioCount; }
        public void setAudioCount(long v) { audioCount = v; }
        public long getVideoCount() { return videoCount; }
        public void setVideoCount(long v) { videoCount = v; }
    }
    public static class SipTxOption {
        public SipHeaderVector headers = new SipHeaderVector();
        public SipHeaderVector getHeaders() { return headers; }
        public void setHeaders(SipHeaderVector v) { headers = v; }
    }
}
