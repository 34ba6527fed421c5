package com.ralverio.companionutil;

/**
 * What the application hands the manager once, before any sign-in: its client id and secret at
 * the console network's sign-in server, and which server (0 the live one, 1 the development one).
 */
public class CompanionUtilInitialInfo implements Cloneable {
    private static final String[] SERVER_NAMES = { "live", "dev" };
    private static final String SCOPE = "companion:console userProfile:friends";
    private static final String ACCOUNT_SCOPE = "account:get";
    private static final String REDIRECT_URI = "com.ralverio.companionutil://redirect/";

    private String clientId = null;
    private String clientSecret = null;
    private int server = 0;
    private String addScope = null;
    private boolean signinBackground = false;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setServer(int server) {
        this.server = server;
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }

    int getServer() {
        return server;
    }

    String getAddScope() {
        return addScope;
    }

    /** An unknown server number names the live server. */
    String getServerName(int server) {
        return (server >= 0 && server < SERVER_NAMES.length) ? SERVER_NAMES[server] : SERVER_NAMES[0];
    }

    String getRedirectUri(String language) {
        return REDIRECT_URI + language;
    }

    /** The account scope is asked for only when accountFlag is set; addScope, if any, is appended. */
    String getScope(boolean accountFlag, String addScope) {
        String scope = accountFlag ? SCOPE + " " + ACCOUNT_SCOPE : SCOPE;
        return (addScope == null || addScope.isEmpty()) ? scope : scope + " " + addScope;
    }

    String getServiceEntity() {
        return "urn:service-entity:" + getServerName(server);
    }

    void setSigninBackground(boolean flag) {
        signinBackground = flag;
    }

    @Override
    public CompanionUtilInitialInfo clone() {
        try {
            return (CompanionUtilInitialInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
