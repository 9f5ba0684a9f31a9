/*
 * Stand-in for the maker's native protocol library libICBleProtocol (not served by any registry).
 * It implements the four native methods of cn.galvilio.icbleprotocol.ICBleProtocol by forwarding
 * them to the Java class cn.galvilio.icbleprotocol.standin.ICBleProtocolCodec, whose top comment
 * gives the byte layout. Built by the Maven build with gcc into target/native.
 */
#include <jni.h>
#include <stdarg.h>

static const char *CODEC = "cn/galvilio/icbleprotocol/standin/ICBleProtocolCodec";

static jobject call(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass codec = (*env)->FindClass(env, CODEC);
    if (codec == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, codec, name, signature);
    if (method == NULL) {
        return NULL;
    }
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, codec, method, args);
    va_end(args);
    return result;
}

JNIEXPORT jobject JNICALL Java_cn_galvilio_icbleprotocol_ICBleProtocol_getProtocolData(
        JNIEnv *env, jobject self, jobject byteData, jbyteArray protocolData, jobject sendInfo, jint protocolVer) {
    return call(env, "getProtocolData", "(Ljava/util/List;[BLjava/lang/Object;I)Ljava/util/Map;",
                byteData, protocolData, sendInfo, protocolVer);
}

JNIEXPORT jobject JNICALL Java_cn_galvilio_icbleprotocol_ICBleProtocol_decode(
        JNIEnv *env, jobject self, jbyteArray data, jint packetIndex, jint protocolVer, jobject devInfo) {
    return call(env, "decode", "([BIILjava/lang/Object;)Ljava/util/List;", data, packetIndex, protocolVer, devInfo);
}

JNIEXPORT jobject JNICALL Java_cn_galvilio_icbleprotocol_ICBleProtocol_encode(
        JNIEnv *env, jobject self, jobject dataDic, jint type, jint protocolVer) {
    return call(env, "encode", "(Ljava/util/Map;II)Ljava/util/List;", dataDic, type, protocolVer);
}

JNIEXPORT jstring JNICALL Java_cn_galvilio_icbleprotocol_ICBleProtocol_procotolVersion(JNIEnv *env, jclass clazz) {
    return (jstring) call(env, "procotolVersion", "()Ljava/lang/String;");
}
