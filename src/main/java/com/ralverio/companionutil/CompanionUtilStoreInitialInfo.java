/*
 * Holds the initial client settings (a CompanionUtilInitialInfo) together with custom
 * authorization parameters and merges them when values are requested. For scope and service
 * entity, a custom string replaces the initial value when one is present. For the redirect URI,
 * the custom string is appended after "?". Extra queries fall back to an empty Bundle. The
 * constructor calls clear, so both objects exist from the start.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

/** @hide */
public class CompanionUtilStoreInitialInfo {
    private static CompanionUtilStoreInitialInfo instance = null;

    private CompanionUtilInitialInfo initialInfo = null;
    private CompanionUtilAuthorizationCustomParams customParams = null;

    private CompanionUtilStoreInitialInfo() {
        clear();
    }

    public static CompanionUtilStoreInitialInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreInitialInfo();
        }
        return instance;
    }

    /**
     * Each clear also discards any custom parameters, starting again from a newly initialized set.
     */
    protected void clear() {
        initialInfo = new CompanionUtilInitialInfo();
        customParams = new CompanionUtilAuthorizationCustomParams();
        customParams.initialize();
    }

    protected String getClientId() {
        return initialInfo.getClientId();
    }

    protected String getClientSecret() {
        return initialInfo.getClientSecret();
    }

    /**
     * Callers always get a Bundle, never null.
     */
    public Bundle getExtraQueries() {
        Bundle bundleParam = customParams.getBundleParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES);
        if (bundleParam == null) {
            bundleParam = new Bundle();
        }
        return bundleParam;
    }

    /**
     * Example: base URI U with the custom string "a=1" gives "U?a=1"; without it, U is returned as
     * is.
     */
    public String getRedirectUri(String language) {
        String stringParam = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.ADDITIONAL_REDIRECT_URI_PARAMS);
        return (stringParam == null) ?
                initialInfo.getRedirectUri(language) :
                initialInfo.getRedirectUri(language) + "?" + stringParam;

    }

    /**
     * A custom scope replaces the computed one entirely, so accountFlag and the added scope then
     * have no effect.
     */
    public String getScope(boolean accountFlag) {
        String stringParam = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SCOPE);
        return (stringParam == null) ?
                initialInfo.getScope(accountFlag, initialInfo.getAddScope()) :
                stringParam ;
    }

    protected int getServer() {
        return initialInfo.getServer();
    }

    protected String getServerName() {
        return initialInfo.getServerName(getServer());
    }

    public String getServiceEntity() {
        String stringParam = customParams.getStringParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.SERVICE_ENTITY);
        return (stringParam == null) ? initialInfo.getServiceEntity() : stringParam;
    }

    /**
     * True when client ID and secret are both non-null and at least one is non-empty: ID "abc"
     * with secret "" counts, but both empty does not.
     */
    protected boolean hasInitialData() {
        return (initialInfo.getClientId() != null)
                && (initialInfo.getClientSecret() != null)
                && !(initialInfo.getClientId().isEmpty()
                && initialInfo.getClientSecret().isEmpty());
    }

    /**
     * Null resets to a fresh CompanionUtilInitialInfo so the getters always have an object to
     * call; otherwise the result of clone() is stored.
     */
    protected void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
        if (initialInfo == null) {
            this.initialInfo = new CompanionUtilInitialInfo();
        } else {
            this.initialInfo = initialInfo.clone();
        }
    }

    /**
     * Changes the held initial info in place, so a later setInitialInfo or clear drops this flag.
     */
    protected void setSigninBackground(boolean flag) {
        initialInfo.setSigninBackground(flag);
    }
}
