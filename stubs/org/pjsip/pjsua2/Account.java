// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Account {
    /** Every created account, so the far end (FarEnd) can reach it. */
    public static final List<Account> all = new ArrayList<>();
    private static int nextId = 0;
    private int id = -1;
    private boolean isDefault;
    private final AccountInfo info = new AccountInfo();
    AccountConfig config;

    public void create(AccountConfig cfg) throws Exception {
        config = cfg;
        id = nextId++;
        all.add(this);
        if (cfg.regConfig.registrarUri != null && !cfg.regConfig.registrarUri.isEmpty()) setRegistration(true);
    }
    /**
     * Sends REGISTER (expiration 300) or un-REGISTER (0); the stand-in registrar accepts both, its
     * answer arriving on pjsip's own thread as the network's would, once the callback under way
     * is done (pjsip runs its callbacks under one lock, Endpoint.class here).
     */
    public void setRegistration(boolean renew) throws Exception {
        info.regIsActive = renew;
        OnRegStateParam prm = new OnRegStateParam();
        prm.code = pjsip_status_code.PJSIP_SC_OK;
        prm.reason = "OK";
        prm.expiration = renew ? 300 : 0;
        new Thread(() -> { synchronized (Endpoint.class) { onRegState(prm); } }, "pjsip").start();
    }
    public void setDefault() throws Exception { for (Account a : all) a.isDefault = false; isDefault = true; }
    public boolean isDefault() { return isDefault; }
    public int getId() { return id; }
    public AccountInfo getInfo() throws Exception { return info; }
    public void delete() { info.regIsActive = false; all.remove(this); }

    public void onRegState(OnRegStateParam prm) {}
    public void onIncomingCall(OnIncomingCallParam prm) {}
    public void onInstantMessage(OnInstantMessageParam prm) {}
}
