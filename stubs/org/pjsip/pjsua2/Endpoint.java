// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class Endpoint {
    private final Set<Thread> threads = new HashSet<>();
    private final AudDevManager audDevManager = new AudDevManager();
    private final CodecInfoVector2 codecs = new CodecInfoVector2();
    private int transports = 0;
    private boolean started;
    public EpConfig config;
    public StringVector stunServers;

    public void libCreate() throws Exception { threads.add(Thread.currentThread()); }
    public void libInit(EpConfig prm) throws Exception { config = prm; }
    /**
     * Opens no socket and ignores type and config, only counting ids up, whereas pjsua2 creates a
     * real SIP transport here.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception { return transports++; }
    public void libStart() throws Exception {
        started = true;
        // A fixed list of four codecs, whereas pjsua2 lists the codecs its library was built with.
        for (String c : new String[] {"PCMA/8000/1", "PCMU/8000/1", "G722/16000/1", "speex/8000/1"}) codecs.add(new CodecInfo(c));
    }
    public boolean isStarted() { return started; }
    public CodecInfoVector2 codecEnum() throws Exception { return codecs; }
    public void codecSetPriority(String codecId, short priority) throws Exception {
        for (CodecInfo c : codecs) if (c.codecId.equals(codecId)) c.priority = priority;
    }
    public boolean libIsThreadRegistered() { return threads.contains(Thread.currentThread()); }
    public void libRegisterThread(String name) throws Exception { threads.add(Thread.currentThread()); }
    public AudDevManager audDevManager() { return audDevManager; }
    public void natUpdateStunServers(StringVector servers, boolean wait) throws Exception { stunServers = servers; }

    public void onSelectAccount(OnSelectAccountParam prm) {}
    public void onNatCheckStunServersComplete(OnNatCheckStunServersCompleteParam prm) {}
    public void onNatDetectionComplete(OnNatDetectionCompleteParam prm) {}
    public void onTransportState(OnTransportStateParam prm) {}
}
