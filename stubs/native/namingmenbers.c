/*
 * Stand-in for the vendor's native library "namingmenbers", which com.welnotix.TWCANamingMembers
 * loads. It backs the one native method, getM2(), the passphrase the certificate database opens
 * with. The vendor's library is not to be had; this one returns a passphrase of its own.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_welnotix_TWCANamingMembers_getM2(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->NewStringUTF(env, "namingmenbers-stand-in");
}
