// Stand-in for the SIP stack's Address (org.linphone.core, not served): a parsed SIP address,
// "sip:user@host[:port][;params]", optionally written as ["Name"] <sip:...>.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {
    private static final String USER = "(?:[A-Za-z0-9\\-_.!~*'()&=+$,;?/]|%[0-9A-Fa-f]{2})+";
    private static final String LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?";
    private static final Pattern URI = Pattern.compile("(?i)(sips?):(?:(" + USER + "(?::" + USER + ")?)@)?("
            + LABEL + "(?:\\." + LABEL + ")*|\\[[0-9A-Fa-f:.]+\\])(?::(\\d{1,5}))?((?:;[A-Za-z0-9\\-_.!~*'%]+(?:=[^;\\s<>\"]+)?)*)");
    private static final Pattern NAMED = Pattern.compile("\\s*(?:\"([^\"]*)\"|([^<\"]*?))\\s*<([^<>]*)>\\s*");

    private final String scheme, userInfo, host, params;
    private final int port;
    private String displayName;

    private Address(String scheme, String userInfo, String host, int port, String params, String displayName) {
        this.scheme = scheme;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.params = params;
        this.displayName = displayName;
    }

    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String name = null;
        String uri = text.trim();
        Matcher named = NAMED.matcher(text);
        if (named.matches()) {
            name = named.group(1) != null ? named.group(1) : named.group(2);
            uri = named.group(3);
        }
        Matcher m = URI.matcher(uri);
        if (!m.matches()) {
            return null;
        }
        int port = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        if (m.group(4) != null && (port < 1 || port > 65535)) {
            return null;
        }
        return new Address(m.group(1).toLowerCase(), m.group(2), m.group(3), port, m.group(5),
                name == null || name.isEmpty() ? null : name);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The user part, null when the address has none. */
    public String getUsername() {
        return userInfo == null ? null : userInfo.split(":")[0];
    }

    public String getDomain() {
        return host;
    }

    private String uri() {
        return scheme + ":" + (userInfo == null ? "" : userInfo + "@") + host + (port == 0 ? "" : ":" + port) + params;
    }

    public String asString() {
        if (displayName == null || displayName.isEmpty()) {
            return uri();
        }
        return "\"" + displayName.replace("\"", "") + "\" <" + uri() + ">";
    }
}
