/*
 * Stand-in for the PCL service's native library (not available): the encoder of the connect
 * request that SendConnectIpTerminals sends to an IP terminal (UDP port 65004).
 * The request is a TLV tree: tag 0xA1, 2-byte big-endian length, then the fields
 *   0x01 len 4  IPv4 address of this device (in address order)
 *   0x02 len n  device name
 *   0x03 len m  MAC address of the terminal
 *   0x04 len 1  SSL (0 or 1)
 * Loaded by PclService through PclNativeLinker.load(context, "pclconnect") (not named after the
 * service: stubs/native/PCLService.c is the desktop JNA stand-in).
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclservice_SendConnectIpTerminals_encodeConnectRequestC(JNIEnv *env, jobject self,
        jint ip, jbyteArray name, jint nameLen, jbyteArray mac, jint macLen, jint isSsl,
        jbyteArray buffer, jintArray lenBuffer)
{
    (void) self;
    if (name == NULL || mac == NULL || buffer == NULL || lenBuffer == NULL) return JNI_FALSE;
    if (nameLen < 0 || nameLen > 255 || nameLen > (*env)->GetArrayLength(env, name)) return JNI_FALSE;
    if (macLen < 0 || macLen > 255 || macLen > (*env)->GetArrayLength(env, mac)) return JNI_FALSE;
    if ((*env)->GetArrayLength(env, lenBuffer) < 1) return JNI_FALSE;
    int inner = (2 + 4) + (2 + nameLen) + (2 + macLen) + (2 + 1);
    int total = 3 + inner;
    if (total > (*env)->GetArrayLength(env, buffer)) return JNI_FALSE;

    unsigned char out[3 + 6 + 257 + 257 + 3];
    int i = 0;
    out[i++] = 0xA1;
    out[i++] = (unsigned char) (inner >> 8);
    out[i++] = (unsigned char) inner;
    out[i++] = 0x01; out[i++] = 4;
    for (int k = 0; k < 4; k++) out[i++] = (unsigned char) (((unsigned int) ip) >> (8 * k));
    out[i++] = 0x02; out[i++] = (unsigned char) nameLen;
    (*env)->GetByteArrayRegion(env, name, 0, nameLen, (jbyte *) (out + i)); i += nameLen;
    out[i++] = 0x03; out[i++] = (unsigned char) macLen;
    (*env)->GetByteArrayRegion(env, mac, 0, macLen, (jbyte *) (out + i)); i += macLen;
    out[i++] = 0x04; out[i++] = 1;
    out[i++] = isSsl ? 1 : 0;

    (*env)->SetByteArrayRegion(env, buffer, 0, i, (const jbyte *) out);
    jint len = i;
    (*env)->SetIntArrayRegion(env, lenBuffer, 0, 1, &len);
    return JNI_TRUE;
}
