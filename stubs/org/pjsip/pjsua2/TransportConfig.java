// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port = 5060;
    public long getPort() { return port; }
    public void setPort(long v) { port = v; }
    public void readObject(ContainerNode node) throws Exception { port = node.getLong(null, "port", port); }
}
