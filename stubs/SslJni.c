/*
 * Stand-in for the vendor's native library SslJni (with dtssl and dtcsp behind it), which can't be had.
 * A thin JNI bridge: each native that the program calls is handed on to the static method of the same
 * name (less the JNI_SSL_ prefix) in class DtSsl (stubs/DtSsl.java), which does the work with the JDK.
 */
#include <jni.h>
#include <stdarg.h>

static jint callDtSsl(JNIEnv *env, const char *name, const char *signature, ...) {
	jint rv = -1;
	jclass dtSsl = (*env)->FindClass(env, "DtSsl");
	jmethodID method = dtSsl ? (*env)->GetStaticMethodID(env, dtSsl, name, signature) : NULL;
	if (method) {
		va_list args;
		va_start(args, signature);
		rv = (*env)->CallStaticIntMethodV(env, dtSsl, method, args);
		va_end(args);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		rv = -1;
	}
	return rv;
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1Initialize(JNIEnv *env, jobject self,
		jbyteArray sslContext, jstring szCfgFile, jint nRole, jint nKeyGroup) {
	return callDtSsl(env, "Initialize", "([BLjava/lang/String;II)I", sslContext, szCfgFile, nRole, nKeyGroup);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1Finalize(JNIEnv *env, jobject self, jbyteArray sslContext) {
	return callDtSsl(env, "Finalize", "([B)I", sslContext);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1ClientHello(JNIEnv *env, jobject self,
		jbyteArray sslContext, jbyteArray clientId, jint nClientIdLen, jbyteArray serverPublicKey,
		jint nServerPublicKeyLen, jbyteArray clientHello) {
	return callDtSsl(env, "ClientHello", "([B[BI[BI[B)I", sslContext, clientId, nClientIdLen,
			serverPublicKey, nServerPublicKeyLen, clientHello);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1ServerHello(JNIEnv *env, jobject self,
		jbyteArray sslContext, jbyteArray serverId, jint nServerIdLen, jbyteArray serverPublicKey,
		jint nServerPublicKeyLen, jbyteArray clientHello, jint nClientHelloLen, jbyteArray serverHello) {
	return callDtSsl(env, "ServerHello", "([B[BI[BI[BI[B)I", sslContext, serverId, nServerIdLen,
			serverPublicKey, nServerPublicKeyLen, clientHello, nClientHelloLen, serverHello);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1ClientKeyExchange(JNIEnv *env, jobject self,
		jbyteArray sslContext, jbyteArray serverHello, jint nServerHelloLen, jbyteArray clientKeyExchange) {
	return callDtSsl(env, "ClientKeyExchange", "([B[BI[B)I", sslContext, serverHello, nServerHelloLen, clientKeyExchange);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1ServerFinished(JNIEnv *env, jobject self,
		jbyteArray sslContext, jbyteArray clientKeyExchange, jint nClientKeyExchangeLen, jbyteArray serverFinished) {
	return callDtSsl(env, "ServerFinished", "([B[BI[B)I", sslContext, clientKeyExchange, nClientKeyExchangeLen, serverFinished);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1ClientFinished(JNIEnv *env, jobject self,
		jbyteArray sslContext, jbyteArray serverFinished, jint nServerFinishedLen) {
	return callDtSsl(env, "ClientFinished", "([B[BI)I", sslContext, serverFinished, nServerFinishedLen);
}

JNIEXPORT jint JNICALL Java_com_dalverio_SslJni_JNI_1SSL_1Enc(JNIEnv *env, jobject self, jbyteArray sslContext,
		jint type, jbyteArray id, jint id_len, jbyteArray data, jint data_len, jbyteArray encData) {
	return callDtSsl(env, "Enc", "([BI[BI[BI[B)I", sslContext, type, id, id_len, data, data_len, encData);
}
