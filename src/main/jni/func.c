/*
 * libfunc: the Speex decoder behind AStudent's sound threads.
 * speexInit() makes a new ultra-wideband decoder and gives back a 4-byte handle to it
 * (an index into this library's table, so it stays valid on 64-bit machines);
 * speexRet(handle + 560 bytes) decodes 10 frames of 56 bytes into 12800 bytes of 16-bit PCM.
 */
#include <jni.h>
#include <string.h>
#include <speex/speex.h>

#define MAXDECODERS 1024
#define FRAMES 10
#define FRAMEBYTES 56
#define FRAMESAMPLES 640

static void *decoders[MAXDECODERS];
static int decoderCount = 0;

JNIEXPORT jbyteArray JNICALL Java_jm_AStudent_AStudent_speexInit(JNIEnv *env, jobject obj)
{
	/* the three sound threads start together */
	jint handle = __sync_fetch_and_add(&decoderCount, 1);
	jbyteArray ret = (*env)->NewByteArray(env, 4);

	if (handle >= MAXDECODERS) handle = -1;
	else decoders[handle] = speex_decoder_init(speex_lib_get_mode(SPEEX_MODEID_UWB));
	(*env)->SetByteArrayRegion(env, ret, 0, 4, (jbyte *)&handle);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_jm_AStudent_AStudent_speexRet(JNIEnv *env, jobject obj, jbyteArray speexBuf)
{
	jbyte in[4 + FRAMES * FRAMEBYTES];
	spx_int16_t out[FRAMES * FRAMESAMPLES];
	SpeexBits bits;
	jint handle;
	int i;
	jbyteArray ret = (*env)->NewByteArray(env, sizeof(out));

	(*env)->GetByteArrayRegion(env, speexBuf, 0, sizeof(in), in);
	memcpy(&handle, in, 4);
	if (handle < 0 || handle >= MAXDECODERS || decoders[handle] == NULL) return ret;
	speex_bits_init(&bits);
	for (i = 0; i < FRAMES; i++) {
		speex_bits_read_from(&bits, (char *)in + 4 + i * FRAMEBYTES, FRAMEBYTES);
		speex_decode_int(decoders[handle], &bits, out + i * FRAMESAMPLES);
	}
	speex_bits_destroy(&bits);
	(*env)->SetByteArrayRegion(env, ret, 0, sizeof(out), (jbyte *)out);
	return ret;
}
