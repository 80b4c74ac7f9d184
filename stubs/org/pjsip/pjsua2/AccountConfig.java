// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AccountConfig {
    public String idUri;
    public final AccountNatConfig natConfig = new AccountNatConfig();
    public final AccountSipConfig sipConfig = new AccountSipConfig();
    public final AccountRegConfig regConfig = new AccountRegConfig();

    public String getIdUri() { return idUri; }
    public void setIdUri(String v) { idUri = v; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountRegConfig getRegConfig() { return regConfig; }

    public static class AccountSipConfig {
        public final ArrayList<AuthCredInfo> authCreds = new ArrayList<>();
        public ArrayList<AuthCredInfo> getAuthCreds() { return authCreds; }
    }
    public static class AccountRegConfig {
        /**
         * The registrar URI starts null in this stub, while pjsua2's string fields start empty.
         */
        public String registrarUri;
        public String getRegistrarUri() { return registrarUri; }
        public void setRegistrarUri(String v) { registrarUri = v; }
    }
}
