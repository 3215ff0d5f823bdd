/*
 * Exposes one permission name as a compile-time string constant.
 */
package de.mirarex.revpager;

public final class Manifest {
    public static final class permission {
        /**
         * The value is prefixed with this package's name.
         */
        public static final java.lang.String C2D_MESSAGE = "de.mirarex.revpager.permission.C2D_MESSAGE";
    }
}
