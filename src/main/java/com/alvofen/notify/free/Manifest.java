/*
 * Declares one Android permission name as a string constant, nested under a permission class.
 */
package com.alvofen.notify.free;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String CHANGE_COMPONENT_ENABLED_STATE = "android.permission.CHANGE_COMPONENT_ENABLED_STATE";
    }
}
