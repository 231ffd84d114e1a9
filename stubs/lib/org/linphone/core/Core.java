// Stand-in for the SIP stack's Core (org.linphone.core, native, not served). It keeps auth infos,
// proxy configs (accounts, and which one is the default) and its call logs in one plain
// java.util.Properties file, named when the core is created: it loads them then and writes them
// whenever they change. It lists audio codecs that can be enabled and, having no SIP server to
// reach, ends each call it is asked to place at once as a failed outgoing call, recorded in its
// call log.
package org.linphone.core;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Core {
    private final File file;
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private final List<Call> calls = new ArrayList<>();
    private final List<CallLog> callLogs = new ArrayList<>();
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("OPUS", true), new PayloadType("speex", false), new PayloadType("PCMU", true),
            new PayloadType("PCMA", true), new PayloadType("GSM", false), new PayloadType("G722", false),
            new PayloadType("G729", false)};
    private final VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy(false);
    private MediaEncryption mediaEncryption = MediaEncryption.None;

    Core(File file) {
        this.file = file;
        load();
    }

    private void load() {
        Properties p = new Properties();
        try (Reader in = new FileReader(file)) {
            p.load(in);
        } catch (IOException e) {
            return; // no file yet: a core without accounts or history
        }
        for (int i = 0; i < count(p, "auth"); i++) {
            authInfos.add(new AuthInfo(p.getProperty("auth." + i + ".username"), p.getProperty("auth." + i + ".domain")));
        }
        for (int i = 0; i < count(p, "proxy"); i++) {
            String key = "proxy." + i + ".";
            ProxyConfig config = new ProxyConfig(this);
            config.setIdentityAddress(Address.parse(p.getProperty(key + "identity")));
            config.setServerAddr(p.getProperty(key + "server"));
            config.setRoute(p.getProperty(key + "route"));
            config.setDialPrefix(p.getProperty(key + "prefix"));
            config.setExpires(Integer.parseInt(p.getProperty(key + "expires")));
            proxyConfigs.add(config);
        }
        int defaultIndex = Integer.parseInt(p.getProperty("proxy.default", "-1"));
        defaultProxyConfig = defaultIndex < 0 ? null : proxyConfigs.get(defaultIndex);
        for (int i = 0; i < count(p, "log"); i++) {
            String key = "log." + i + ".";
            callLogs.add(new CallLog(Call.Dir.valueOf(p.getProperty(key + "dir")), Address.parse(p.getProperty(key + "address")),
                    Long.parseLong(p.getProperty(key + "start")), Call.Status.valueOf(p.getProperty(key + "status")),
                    Integer.parseInt(p.getProperty(key + "duration"))));
        }
    }

    private static int count(Properties p, String section) {
        return Integer.parseInt(p.getProperty(section + ".count", "0"));
    }

    private static void put(Properties p, String key, Object value) {
        if (value != null) {
            p.setProperty(key, value.toString());
        }
    }

    /** Writes the auth infos, accounts and call logs to the core's file. */
    void save() {
        Properties p = new Properties();
        put(p, "auth.count", authInfos.size());
        for (int i = 0; i < authInfos.size(); i++) {
            put(p, "auth." + i + ".username", authInfos.get(i).username);
            put(p, "auth." + i + ".domain", authInfos.get(i).domain);
        }
        put(p, "proxy.count", proxyConfigs.size());
        for (int i = 0; i < proxyConfigs.size(); i++) {
            ProxyConfig config = proxyConfigs.get(i);
            String key = "proxy." + i + ".";
            put(p, key + "identity", config.getIdentityAddress() == null ? null : config.getIdentityAddress().asString());
            put(p, key + "server", config.serverAddr);
            put(p, key + "route", config.route);
            put(p, key + "prefix", config.dialPrefix);
            put(p, key + "expires", config.expires);
        }
        put(p, "proxy.default", proxyConfigs.indexOf(defaultProxyConfig));
        put(p, "log.count", callLogs.size());
        for (int i = 0; i < callLogs.size(); i++) {
            CallLog log = callLogs.get(i);
            String key = "log." + i + ".";
            put(p, key + "dir", log.getDir());
            put(p, key + "address", log.getRemoteAddress().asString());
            put(p, key + "start", log.getStartDate());
            put(p, key + "status", log.getStatus());
            put(p, key + "duration", log.getDuration());
        }
        try (Writer out = new FileWriter(file)) {
            p.store(out, "SIP core: accounts and call history");
        } catch (IOException e) {
            org.linphone.core.tools.Log.e("[Core] cannot write ", file, ": ", e);
        }
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
        save();
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
        save();
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    public void addProxyConfig(ProxyConfig config) {
        if (!proxyConfigs.contains(config)) {
            proxyConfigs.add(config);
            save();
        }
    }

    /** null leaves the core without a default account. */
    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
        save();
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public void clearProxyConfig() {
        proxyConfigs.clear();
        defaultProxyConfig = null;
        save();
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public VideoActivationPolicy getVideoActivationPolicy() {
        return videoActivationPolicy;
    }

    public void setMediaEncryption(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    /**
     * Places a call to the SIP address; null when the text is no SIP address. No server answers
     * here, so the call ends at once, aborted, and its log entry (outgoing, duration 0) is kept.
     */
    public Call invite(String url) {
        Address to = Address.parse(url);
        if (to == null) {
            return null;
        }
        Call call = new Call(new CallLog(Call.Dir.Outgoing, to, System.currentTimeMillis(), Call.Status.Aborted, 0));
        calls.add(call);
        end(call);
        return call;
    }

    private void end(Call call) {
        calls.remove(call);
        callLogs.add(0, call.getCallLog());
        save();
    }

    public int getCallsNb() {
        return calls.size();
    }

    public Call getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Hands a running call over to the given address, which ends it here; -1 when that can't be done. */
    public int transferCall(Call call, String referTo) {
        if (!calls.contains(call) || Address.parse(referTo) == null) {
            return -1;
        }
        end(call);
        return 0;
    }

    /** The call history, newest first. */
    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    public void removeCallLog(CallLog log) {
        callLogs.remove(log);
        save();
    }
}
