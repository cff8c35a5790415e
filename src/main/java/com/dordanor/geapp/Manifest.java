/*
 * Holds one permission name string as a constant in a nested class.
 */
package com.dordanor.geapp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="info.androidhive.googlemapsv2.permission.MAPS_RECEIVE";
    }
}
