/*
 * Holds the custom permission name string as a compile-time constant.
 */
package com.drarano.dviewcam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE= "com.drarano.dviewcam.permission.C2D_MESSAGE";
    }
}
