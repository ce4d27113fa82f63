/*
 * Declares the permission name string C2D_MESSAGE as a nested constant.
 */
package com.galsaro.mbank;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.galsaro.mbank.permission.C2D_MESSAGE";
	}
}
