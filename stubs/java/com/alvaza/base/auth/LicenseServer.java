// STAND-IN for the SDK's licence server: the outside service that checks an app key and its
// licence and answers which features the app may use. That server cannot be reached here, so this
// stand-in plays it and ALWAYS REFUSES: whatever key, secret, licence or app it is given, it
// answers "not available" (-1) with a refusal message. AlvaZaAuth (src/main) hands it the keys
// from its init.
package com.alvaza.base.auth;

final class LicenseServer {

    /**
     * The server's answer: status 0 enabled, 1 expired, -1 not available; message tells why.
     */
    static final class Reply {
        final int status;
        final String message;

        Reply(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    private LicenseServer() {
    }

    /**
     * Always a refusal.
     */
    static Reply verify(String packageName, String appKey, String appSecret, String license) {
        return new Reply(-1, "AlvaZa auth failed: the licence server refused the app key"
                + " (no licence server here; this build has no licence).");
    }
}
