package com.ralverio.companionutil;

import android.content.Context;

/**
 * The library's resources live in the application that holds it, so they are found by name.
 */
public class CompanionUtilResource {
    private CompanionUtilResource() {}

    /** 0 when the application has no resource of that type and name. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
