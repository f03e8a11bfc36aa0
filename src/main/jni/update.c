/* libUpdate: HotUpdateActivity.update(String[] { source, target, patch }) applies a bsdiff patch
 * through libbsdiff and returns "ok", or "fail <code>". */
#include <jni.h>
#include <stdio.h>

int bspatch_file(const char *oldfile, const char *newfile, const char *patchfile);

JNIEXPORT jstring JNICALL Java_com_selreria_gun_HotUpdateActivity_update(JNIEnv *env, jobject obj,
		jobjectArray args)
{
	jstring s[3];
	const char *c[3];
	char result[32] = "fail args";
	int i, ret;

	if (args == NULL || (*env)->GetArrayLength(env, args) < 3)
		return (*env)->NewStringUTF(env, result);
	for (i = 0; i < 3; i++) {
		s[i] = (jstring)(*env)->GetObjectArrayElement(env, args, i);
		c[i] = (*env)->GetStringUTFChars(env, s[i], NULL);
	}
	ret = bspatch_file(c[0], c[1], c[2]);
	for (i = 0; i < 3; i++)
		(*env)->ReleaseStringUTFChars(env, s[i], c[i]);
	if (ret == 0)
		snprintf(result, sizeof(result), "ok");
	else
		snprintf(result, sizeof(result), "fail %d", ret);
	return (*env)->NewStringUTF(env, result);
}
