/* ShakeAccessCtrlJni: the cipher and the CRC behind EncryptCalculate.
 * encrypt/decrypt: XTEA (32 rounds) on 8-byte blocks, big-endian words, with the app's fixed key.
 * crc: CRC-32 as zlib computes it, stored low byte first. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static const uint32_t KEY[4] = { 0x4D69736Cu, 0x5368616Bu, 0x65416363u, 0x65737343u };
#define DELTA 0x9E3779B9u

static uint32_t load32(const jbyte *p)
{
	return ((uint32_t)(uint8_t)p[0] << 24) | ((uint32_t)(uint8_t)p[1] << 16) |
		((uint32_t)(uint8_t)p[2] << 8) | (uint8_t)p[3];
}

static void store32(jbyte *p, uint32_t v)
{
	p[0] = (jbyte)(v >> 24);
	p[1] = (jbyte)(v >> 16);
	p[2] = (jbyte)(v >> 8);
	p[3] = (jbyte)v;
}

static void block(jbyte *p, int bEncrypt)
{
	uint32_t v0 = load32(p), v1 = load32(p + 4);
	uint32_t sum = bEncrypt ? 0 : DELTA * 32;
	int i;

	for (i = 0; i < 32; i++) {
		if (bEncrypt) {
			v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + KEY[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + KEY[(sum >> 11) & 3]);
		} else {
			v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + KEY[(sum >> 11) & 3]);
			sum -= DELTA;
			v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + KEY[sum & 3]);
		}
	}
	store32(p, v0);
	store32(p + 4, v1);
}

JNIEXPORT void JNICALL Java_com_misalia_shakeaccessctrl_EncryptCalculate_encrypt(
	JNIEnv *env, jobject thiz, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
	jbyte *buf;
	int i;

	if (outLen <= 0)
		return;
	buf = calloc(outLen, 1);
	(*env)->GetByteArrayRegion(env, in, 0, inLen < outLen ? inLen : outLen, buf);
	if (!(*env)->ExceptionCheck(env)) {
		for (i = 0; i + 8 <= outLen; i += 8)
			block(buf + i, 1);
		(*env)->SetByteArrayRegion(env, out, 0, outLen, buf);
	}
	free(buf);
}

JNIEXPORT jboolean JNICALL Java_com_misalia_shakeaccessctrl_EncryptCalculate_decrypt(
	JNIEnv *env, jobject thiz, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
	jbyte *buf;
	jboolean bRet = JNI_FALSE;
	int i;

	if (inLen <= 0 || inLen % 8 != 0 || outLen < inLen)
		return JNI_FALSE;
	buf = malloc(inLen);
	(*env)->GetByteArrayRegion(env, in, 0, inLen, buf);
	if (!(*env)->ExceptionCheck(env)) {
		for (i = 0; i < inLen; i += 8)
			block(buf + i, 0);
		(*env)->SetByteArrayRegion(env, out, 0, inLen, buf);
		bRet = !(*env)->ExceptionCheck(env);
	}
	free(buf);
	return bRet;
}

JNIEXPORT void JNICALL Java_com_misalia_shakeaccessctrl_EncryptCalculate_crc(
	JNIEnv *env, jobject thiz, jbyteArray data, jint len, jbyteArray out)
{
	jbyte *buf, res[4];
	uint32_t crc = 0xFFFFFFFFu;
	int i, k;

	if (len < 0)
		return;
	buf = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, data, 0, len, buf);
	if (!(*env)->ExceptionCheck(env)) {
		for (i = 0; i < len; i++) {
			crc ^= (uint8_t)buf[i];
			for (k = 0; k < 8; k++)
				crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1)));
		}
		crc = ~crc;
		for (i = 0; i < 4; i++)
			res[i] = (jbyte)(crc >> (8 * i));
		(*env)->SetByteArrayRegion(env, out, 0, 4, res);
	}
	free(buf);
}
