/*
 * Holds the Android STATUS_BAR_SERVICE permission name as a string constant.
 */
package com.eltavia.kgoal;

public final class Manifest {

    public static final class permission {
        public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
    }
}
