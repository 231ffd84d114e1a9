// Stand-in for the SIP stack's Core (org.linphone.core, native, not served). It keeps auth infos
// and proxy configs (accounts) in memory, lists audio codecs that can be enabled, and, having no
// SIP server to reach, ends each call it is asked to place at once as a failed outgoing call,
// recorded in its call log.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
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

    Core() {
    }

    /** Adds the credentials, replacing those of the same user and domain. */
    public void addAuthInfo(AuthInfo info) {
        for (int i = authInfos.size() - 1; i >= 0; i--) {
            AuthInfo old = authInfos.get(i);
            if (String.valueOf(old.getUsername()).equals(String.valueOf(info.getUsername()))
                    && String.valueOf(old.getDomain()).equals(String.valueOf(info.getDomain()))) {
                authInfos.remove(i);
            }
        }
        authInfos.add(info);
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void addProxyConfig(ProxyConfig config) {
        if (!proxyConfigs.contains(config)) {
            proxyConfigs.add(config);
        }
    }

    /** null leaves the core without a default account. */
    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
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
}
