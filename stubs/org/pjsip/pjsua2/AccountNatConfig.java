// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private pjsua_stun_use sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT, mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT;
    private int contactRewriteUse, viaRewriteUse;
    public pjsua_stun_use getSipStunUse() { return sipStunUse; }
    public void setSipStunUse(pjsua_stun_use v) { sipStunUse = v; }
    public pjsua_stun_use getMediaStunUse() { return mediaStunUse; }
    public void setMediaStunUse(pjsua_stun_use v) { mediaStunUse = v; }
    public int getContactRewriteUse() { return contactRewriteUse; }
    public void setContactRewriteUse(int v) { contactRewriteUse = v; }
    public int getViaRewriteUse() { return viaRewriteUse; }
    public void setViaRewriteUse(int v) { viaRewriteUse = v; }
}
