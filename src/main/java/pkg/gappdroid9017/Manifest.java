/*
 * Exposes the package's cloud-to-device messaging permission name as a constant.
 */
package pkg.gappdroid9017;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "pkg.gappdroid9017.permission.C2D_MESSAGE";
    }
}
