/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package jp.lanteno.us.android.lulodaruma;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.lanteno.us.android.lulodaruma.permission.C2D_MESSAGE";
    }
}
