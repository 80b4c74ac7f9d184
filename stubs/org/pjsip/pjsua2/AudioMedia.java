// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    public float rxAdjust = 1f, txAdjust = 1f;
    public AudioMedia transmitsTo;
    public static AudioMedia typecastFromMedia(Media media) { return (AudioMedia) media; }
    public void adjustRxLevel(float level) throws Exception { rxAdjust = level; }
    public void adjustTxLevel(float level) throws Exception { txAdjust = level; }
    /** Levels as pjsua2 reports them, 0..255. */
    public long getRxLevel() throws Exception { return Math.min(255, Math.round(rxAdjust * 100)); }
    public long getTxLevel() throws Exception { return Math.min(255, Math.round(txAdjust * 100)); }
    public void startTransmit(AudioMedia sink) throws Exception { transmitsTo = sink; }
}
