/*
 * Holds the permission string that names this app's cloud-to-device message permission.
 */
package com.eltelor.beevision;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obsazo.HeroVisionBumblebeeEnterprise.permission.C2D_MESSAGE";
    }
}
