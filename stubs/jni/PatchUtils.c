/* Stand-in for the APK patch library (libApkPatchLibrary): PatchUtils.patch through libbsdiff. */
#include <jni.h>

int bspatch_file(const char *oldfile, const char *newfile, const char *patchfile);

JNIEXPORT jint JNICALL Java_com_cundong_utils_PatchUtils_patch(JNIEnv *env, jclass cls,
		jstring oldApk, jstring newApk, jstring patch)
{
	const char *o = (*env)->GetStringUTFChars(env, oldApk, NULL);
	const char *n = (*env)->GetStringUTFChars(env, newApk, NULL);
	const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
	int ret = bspatch_file(o, n, p);
	(*env)->ReleaseStringUTFChars(env, oldApk, o);
	(*env)->ReleaseStringUTFChars(env, newApk, n);
	(*env)->ReleaseStringUTFChars(env, patch, p);
	return ret;
}
