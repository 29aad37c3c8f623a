/*
 * Holds one permission name as a string constant for use elsewhere.
 */
package com.melnolia.powerbooster;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pro4hitech.powersave.permission.C2D_MESSAGE";
    }
}
