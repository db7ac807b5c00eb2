/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package jp.dc7.dokodemocatcher;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "jp.dc7.dokodemocatcher.permission.C2D_MESSAGE";
	}}
