/*
 * Loads the checkneon native library and exposes its JNI check.
 */
package com.jaldarix.selfiex;

public class CheckNeon
{
	static {
		System.loadLibrary("checkneon");
	}

	public static native int checkNeonFromJNI();
}
