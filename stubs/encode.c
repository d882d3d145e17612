/*
 * Stand-in for libencode, the vendor's native broadcast codec behind com.cyrovan.encodelib.Tool2,
 * which can't be had: a small working replacement over JNI, with a format of its own.
 *
 * encode gives 15 leading bytes, which the plugin drops (zeros, then the raw field header
 * [length][FF][F0][FF] of what follows), and the payload advertised as manufacturer data 0xfff0:
 *   [flags][head, 4 bytes][data, 12 bytes for FormatType value 0 or 18 for 1][check]
 * flags: bit 0 relay, bit 1 iOS, bit 2 data encrypted, bits 4-5 the FormatType value.
 * check: the low byte of the sum of the plain flags, head and data bytes.
 * Head and data are XORed with each code that setBleCode and setPairBleCode keep, each cycled.
 * decode takes the raw field [length][FF][F0][FF][payload] and undoes that.
 * successFlag is 0 on success, 1 otherwise.
 */
#include <jni.h>
#include <string.h>

#define LEAD 15
#define HEAD 4
#define MAX_PAYLOAD 24
#define MAX_CODE 64

static jbyte bleCode[MAX_CODE], pairBleCode[MAX_CODE];
static jsize bleCodeLength, pairBleCodeLength;

static void keep(JNIEnv *env, jbyteArray code, jbyte *store, jsize *length) {
    *length = code == NULL ? 0 : (*env)->GetArrayLength(env, code);
    if (*length > MAX_CODE) *length = MAX_CODE;
    if (*length > 0) (*env)->GetByteArrayRegion(env, code, 0, *length, store);
}

JNIEXPORT void JNICALL Java_com_cyrovan_encodelib_Tool2_setBleCode(JNIEnv *env, jclass cls, jbyteArray code) {
    keep(env, code, bleCode, &bleCodeLength);
}

JNIEXPORT void JNICALL Java_com_cyrovan_encodelib_Tool2_setPairBleCode(JNIEnv *env, jclass cls, jbyteArray code) {
    keep(env, code, pairBleCode, &pairBleCodeLength);
}

static void scramble(jbyte *bytes, int length) {
    for (int i = 0; i < length; i++) {
        if (bleCodeLength > 0) bytes[i] ^= bleCode[i % bleCodeLength];
        if (pairBleCodeLength > 0) bytes[i] ^= pairBleCode[i % pairBleCodeLength];
    }
}

static jbyte check(const jbyte *plain, int length) {
    unsigned sum = 0;
    for (int i = 0; i < length; i++) sum += (unsigned char) plain[i];
    return (jbyte) sum;
}

static int dataLength(int formatType) {
    return formatType == 0 ? 12 : formatType == 1 ? 18 : -1;
}

static jobject newBean(JNIEnv *env, const char *name, jclass *beanClass) {
    *beanClass = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, *beanClass, (*env)->GetMethodID(env, *beanClass, "<init>", "()V"));
}

static jobject failed(JNIEnv *env, jobject bean, jclass beanClass) {
    (*env)->SetIntField(env, bean, (*env)->GetFieldID(env, beanClass, "successFlag", "I"), 1);
    return bean;
}

static jbyteArray newArray(JNIEnv *env, const jbyte *bytes, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
    return array;
}

JNIEXPORT jobject JNICALL Java_com_cyrovan_encodelib_Tool2_encode(JNIEnv *env, jclass cls, jbyteArray head,
        jbyteArray data, jboolean relay, jboolean ios, jboolean encrypted, jint formatType) {
    jclass beanClass;
    jobject bean = newBean(env, "com/cyrovan/encodelib/BleFastEncodeBean", &beanClass);
    int length = dataLength(formatType);
    if (head == NULL || data == NULL || length < 0 || (*env)->GetArrayLength(env, head) != HEAD
            || (*env)->GetArrayLength(env, data) != length) {
        return failed(env, bean, beanClass);
    }
    jbyte out[LEAD + MAX_PAYLOAD] = {0};
    jbyte *payload = out + LEAD;
    int size = 1 + HEAD + length + 1;
    payload[0] = (jbyte) ((relay ? 1 : 0) | (ios ? 2 : 0) | (encrypted ? 4 : 0) | formatType << 4);
    (*env)->GetByteArrayRegion(env, head, 0, HEAD, payload + 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, payload + 1 + HEAD);
    payload[size - 1] = check(payload, size - 1);
    scramble(payload + 1, HEAD + length);
    out[LEAD - 4] = (jbyte) (size + 3);
    out[LEAD - 3] = (jbyte) 0xFF;
    out[LEAD - 2] = (jbyte) 0xF0;
    out[LEAD - 1] = (jbyte) 0xFF;
    (*env)->SetObjectField(env, bean, (*env)->GetFieldID(env, beanClass, "encode", "[B"),
            newArray(env, out, LEAD + size));
    return bean;
}

JNIEXPORT jobject JNICALL Java_com_cyrovan_encodelib_Tool2_decode(JNIEnv *env, jclass cls, jbyteArray raw) {
    jclass beanClass;
    jobject bean = newBean(env, "com/cyrovan/encodelib/BleFastDecodeBean", &beanClass);
    jsize rawLength = raw == NULL ? 0 : (*env)->GetArrayLength(env, raw);
    jbyte field[4 + MAX_PAYLOAD];
    jbyte *payload = field + 4;
    int size = rawLength - 4, length = -1;
    if (size >= 1 + HEAD + 1 && size <= MAX_PAYLOAD) {
        (*env)->GetByteArrayRegion(env, raw, 0, rawLength, field);
        length = dataLength((payload[0] >> 4) & 3);
    }
    if (length < 0 || size != 1 + HEAD + length + 1 || (unsigned char) field[0] != size + 3
            || field[1] != (jbyte) 0xFF || field[2] != (jbyte) 0xF0 || field[3] != (jbyte) 0xFF) {
        return failed(env, bean, beanClass);
    }
    scramble(payload + 1, HEAD + length);
    if (check(payload, size - 1) != payload[size - 1]) {
        return failed(env, bean, beanClass);
    }
    (*env)->SetObjectField(env, bean, (*env)->GetFieldID(env, beanClass, "head", "[B"), newArray(env, payload + 1, HEAD));
    (*env)->SetObjectField(env, bean, (*env)->GetFieldID(env, beanClass, "data", "[B"),
            newArray(env, payload + 1 + HEAD, length));
    (*env)->SetByteField(env, bean, (*env)->GetFieldID(env, beanClass, "bIsRelay", "B"), (jbyte) (payload[0] & 1));
    (*env)->SetByteField(env, bean, (*env)->GetFieldID(env, beanClass, "bIsIos", "B"), (jbyte) (payload[0] >> 1 & 1));
    (*env)->SetByteField(env, bean, (*env)->GetFieldID(env, beanClass, "bIsDataEncrypted", "B"),
            (jbyte) (payload[0] >> 2 & 1));
    (*env)->SetIntField(env, bean, (*env)->GetFieldID(env, beanClass, "enFltype", "I"), (payload[0] >> 4) & 3);
    return bean;
}
