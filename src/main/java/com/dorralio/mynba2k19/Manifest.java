/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.dorralio.mynba2k19;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorralio.mynba2k19.permission.C2D_MESSAGE";
    }
}
