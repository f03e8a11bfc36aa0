// Stand-in for the APK patch library's Java side; its native half is stubs/jni/PatchUtils.c.
package com.cundong.utils;

public class PatchUtils {
	/** Applies the bsdiff patch to oldApk, writing newApk; 0 on success. */
	public static native int patch(String oldApk, String newApk, String patch);
}
