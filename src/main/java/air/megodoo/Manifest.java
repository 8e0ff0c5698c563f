/*
 * Permission name string for cloud-to-device messaging under the app's package.
 */
package air.megodoo;

public final class Manifest {
	
	public static final class permission {
		public static final String C2D_MESSAGE = "air.megodoo.permission.C2D_MESSAGE";
	}
}
