// Stand-in for pjsua2 (pjsip's Java binding; its native SIP stack is not served): only what TKM calls.
package org.pjsip.pjsua2;

public class EpConfig {
    public final LogConfig logConfig = new LogConfig();
    public final MediaConfig medConfig = new MediaConfig();
    public LogConfig getLogConfig() { return logConfig; }
    public MediaConfig getMedConfig() { return medConfig; }
    /**
     * Reads only the log level and media clock rate in this stub, whereas pjsua2's
     * EpConfig.readObject loads the full user-agent, log and media settings.
     */
    public void readObject(ContainerNode node) throws Exception {
        logConfig.setLevel(node.getLong("LogConfig", "level", logConfig.getLevel()));
        medConfig.setClockRate(node.getLong("MediaConfig", "clockRate", medConfig.getClockRate()));
    }

    public static class LogConfig {
        private long level = 5, consoleLevel = 4, decor = 0x1ff;
        private LogWriter writer;
        public long getLevel() { return level; }
        public void setLevel(long v) { level = v; }
        public long getConsoleLevel() { return consoleLevel; }
        public void setConsoleLevel(long v) { consoleLevel = v; }
        public long getDecor() { return decor; }
        public void setDecor(long v) { decor = v; }
        public LogWriter getWriter() { return writer; }
        public void setWriter(LogWriter v) { writer = v; }
    }
    public static class MediaConfig {
        private long ecTailLen = 200, clockRate = 16000, ecOptions;
        public long getEcTailLen() { return ecTailLen; }
        public void setEcTailLen(long v) { ecTailLen = v; }
        public long getClockRate() { return clockRate; }
        public void setClockRate(long v) { clockRate = v; }
        public long getEcOptions() { return ecOptions; }
        public void setEcOptions(long v) { ecOptions = v; }
    }
}
