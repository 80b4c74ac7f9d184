// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();
    public AudioMedia getCaptureDevMedia() throws Exception { return capture; }
    public AudioMedia getPlaybackDevMedia() throws Exception { return playback; }
}
