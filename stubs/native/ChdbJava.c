/*
 * Stand-in for the native ChdbJava library that CaiBianCrypto loads, which no registry serves.
 * Its cipher is unknown, so decrypt and encrypt both copy the input file to the output file and
 * report whether that worked.
 */
#include <jni.h>
#include <stdio.h>

static jboolean copy_file(JNIEnv *env, jstring input, jstring output)
{
	const char *in_path = (*env)->GetStringUTFChars(env, input, NULL);
	const char *out_path = (*env)->GetStringUTFChars(env, output, NULL);
	jboolean ok = JNI_FALSE;
	FILE *in = fopen(in_path, "rb");
	FILE *out = in ? fopen(out_path, "wb") : NULL;
	if (out) {
		char buf[8192];
		size_t n;
		ok = JNI_TRUE;
		while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
			if (fwrite(buf, 1, n, out) != n) {
				ok = JNI_FALSE;
				break;
			}
		}
		if (ferror(in) || fclose(out) != 0)
			ok = JNI_FALSE;
	}
	if (in)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, input, in_path);
	(*env)->ReleaseStringUTFChars(env, output, out_path);
	return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_galvovex_enp_util_crypto_CaiBianCrypto_decrypt(JNIEnv *env, jclass cls, jstring input, jstring output)
{
	return copy_file(env, input, output);
}

JNIEXPORT jboolean JNICALL
Java_com_galvovex_enp_util_crypto_CaiBianCrypto_encrypt(JNIEnv *env, jclass cls, jstring input, jstring output)
{
	return copy_file(env, input, output);
}
