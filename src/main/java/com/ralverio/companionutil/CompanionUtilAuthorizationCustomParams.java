/*
 * Optional authorization values kept in a map keyed by the enum and read back by type; each getter
 * returns null when the key is absent or holds another type.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

import java.util.EnumMap;

/** @hide
 * Values that replace or extend the sign-in's authorization request; none is set by default.
 */
public class CompanionUtilAuthorizationCustomParams {
    enum PARAM_KEY {
        EXTRA_QUERIES,
        ADDITIONAL_REDIRECT_URI_PARAMS,
        SCOPE,
        SERVICE_ENTITY
    }

    /**
     * Holds one value per key; initialize empties it, and nothing in this class adds values.
     */
    private final EnumMap<PARAM_KEY, Object> params = new EnumMap<>(PARAM_KEY.class);

    void initialize() {
        params.clear();
    }

    String getStringParam(PARAM_KEY key) {
        Object value = params.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    Bundle getBundleParam(PARAM_KEY key) {
        Object value = params.get(key);
        return (value instanceof Bundle) ? (Bundle) value : null;
    }
}
