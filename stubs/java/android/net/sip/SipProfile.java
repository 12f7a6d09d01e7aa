/*
 * Stand-in for the android.net.sip SIP API, which the Android 15 API jar no longer holds: a SIP account
 * address (user at domain) with its password.
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {

    private final String userName;
    private final String domain;
    private final String password;

    private SipProfile(String userName, String domain, String password) {
        this.userName = userName;
        this.domain = domain;
        this.password = password;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private String password;

        /**
         * Throws ParseException when the two do not make a SIP address.
         */
        public Builder(String username, String serverDomain) throws ParseException {
            if (username == null || serverDomain == null) {
                throw new NullPointerException("username and serverDomain cannot be null");
            }
            check(username, "@:;");
            check(serverDomain, "@;");
            userName = username;
            domain = serverDomain;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(userName, domain, password);
        }

        /**
         * Only these character rules are checked here. The platform Builder parses the pair as a
         * full SIP URI, so some inputs it would reject can pass this check.
         */
        private static void check(String part, String forbidden) throws ParseException {
            if (part.isEmpty()) {
                throw new ParseException("empty part in sip:" + part, 0);
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (Character.isWhitespace(c) || forbidden.indexOf(c) >= 0) {
                    throw new ParseException("invalid character in " + part, i);
                }
            }
        }
    }
}
