/*
 * Stand-in for spnxscard, the maker's JNI binding of SpnxSCard, which can't be had. Each native
 * that the Java code calls is a thin call of the same PC/SC function of pcsc-lite.
 */
#include <jni.h>
#include <string.h>
#include <winscard.h>

#define NATIVE(name) JNICALL Java_com_zennenia_tc_platform_spnxsmartcard_SpnxSCard_##name
#define PACKAGE "com/zennenia/tc/platform/spnxsmartcard/"

/* Throws rv as SpnxCardException, or SpnxCardFatalException where no service is left to talk to;
 * returns nonzero when rv is an error. */
static int failed(JNIEnv *env, LONG rv)
{
    if (rv == SCARD_S_SUCCESS) return 0;
    int fatal = rv == SCARD_E_NO_SERVICE || rv == SCARD_E_SERVICE_STOPPED
        || rv == SCARD_F_INTERNAL_ERROR || rv == SCARD_F_COMM_ERROR;
    (*env)->ThrowNew(env, (*env)->FindClass(env, fatal ? PACKAGE "SpnxCardFatalException" : PACKAGE "SpnxCardException"),
        pcsc_stringify_error(rv));
    return 1;
}

static jbyteArray bytes(JNIEnv *env, const BYTE *data, DWORD length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

static void setFirst(JNIEnv *env, jintArray array, DWORD value)
{
    jint first = value;
    (*env)->SetIntArrayRegion(env, array, 0, 1, &first);
}

JNIEXPORT jlong NATIVE(SCardEstablishContext)(JNIEnv *env, jclass cls, jint scope)
{
    SCARDCONTEXT context = 0;
    failed(env, SCardEstablishContext(scope, NULL, NULL, &context));
    return context;
}

JNIEXPORT jobjectArray NATIVE(SCardListReaders)(JNIEnv *env, jclass cls, jlong context)
{
    char *readers = NULL;
    DWORD length = SCARD_AUTOALLOCATE;
    if (failed(env, SCardListReaders(context, NULL, (LPSTR) &readers, &length))) return NULL;
    jsize count = 0;
    for (char *reader = readers; *reader; reader += strlen(reader) + 1) count++;
    jobjectArray names = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    count = 0;
    for (char *reader = readers; *reader; reader += strlen(reader) + 1)
        (*env)->SetObjectArrayElement(env, names, count++, (*env)->NewStringUTF(env, reader));
    SCardFreeMemory(context, readers);
    return names;
}

JNIEXPORT jlong NATIVE(SCardConnect)(JNIEnv *env, jclass cls, jlong context, jstring name,
    jint shareMode, jint preferredProtocols, jintArray activeProtocol)
{
    const char *reader = (*env)->GetStringUTFChars(env, name, NULL);
    SCARDHANDLE handle = 0;
    DWORD protocol = 0;
    LONG rv = SCardConnect(context, reader, shareMode, preferredProtocols, &handle, &protocol);
    (*env)->ReleaseStringUTFChars(env, name, reader);
    if (failed(env, rv)) return 0;
    setFirst(env, activeProtocol, protocol);
    return handle;
}

/* A timeout is no error: the states are returned as they stand. */
JNIEXPORT jintArray NATIVE(SCardGetStatusChange)(JNIEnv *env, jclass cls, jlong context, jlong timeOut,
    jintArray currentState, jobjectArray readerNames)
{
    jsize count = (*env)->GetArrayLength(env, readerNames);
    SCARD_READERSTATE states[count];
    jint values[count];
    memset(states, 0, sizeof states);
    (*env)->GetIntArrayRegion(env, currentState, 0, count, values);
    for (jsize i = 0; i < count; i++) {
        states[i].szReader = (*env)->GetStringUTFChars(env, (*env)->GetObjectArrayElement(env, readerNames, i), NULL);
        states[i].dwCurrentState = values[i];
    }
    LONG rv = SCardGetStatusChange(context, timeOut, states, count);
    for (jsize i = 0; i < count; i++) {
        values[i] = states[i].dwEventState;
        (*env)->ReleaseStringUTFChars(env, (*env)->GetObjectArrayElement(env, readerNames, i), states[i].szReader);
    }
    if (rv != SCARD_E_TIMEOUT && failed(env, rv)) return NULL;
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, values);
    return result;
}

/* states[0] gets SCARD_STATE_PRESENT with a card in, else SCARD_STATE_EMPTY. */
JNIEXPORT jbyteArray NATIVE(SCardStatus)(JNIEnv *env, jclass cls, jlong handle, jintArray states)
{
    char reader[MAX_READERNAME];
    BYTE atr[MAX_ATR_SIZE];
    DWORD readerLength = sizeof reader, atrLength = sizeof atr, state = 0, protocol = 0;
    if (failed(env, SCardStatus(handle, reader, &readerLength, &state, &protocol, atr, &atrLength))) return NULL;
    setFirst(env, states, state & SCARD_PRESENT ? SCARD_STATE_PRESENT : SCARD_STATE_EMPTY);
    return bytes(env, atr, atrLength);
}

JNIEXPORT jbyteArray NATIVE(SCardTransmit)(JNIEnv *env, jclass cls, jlong handle, jint activeProtocol, jbyteArray sendData)
{
    jsize length = (*env)->GetArrayLength(env, sendData);
    jbyte *command = (*env)->GetByteArrayElements(env, sendData, NULL);
    BYTE response[MAX_BUFFER_SIZE_EXTENDED];
    DWORD responseLength = sizeof response;
    LONG rv = SCardTransmit(handle, activeProtocol == SCARD_PROTOCOL_T0 ? SCARD_PCI_T0 : SCARD_PCI_T1,
        (BYTE *) command, length, NULL, response, &responseLength);
    (*env)->ReleaseByteArrayElements(env, sendData, command, JNI_ABORT);
    if (failed(env, rv)) return NULL;
    return bytes(env, response, responseLength);
}

JNIEXPORT void NATIVE(SCardDisconnect)(JNIEnv *env, jclass cls, jlong handle, jint disposition)
{
    failed(env, SCardDisconnect(handle, disposition));
}

JNIEXPORT void NATIVE(SCardReconnect)(JNIEnv *env, jclass cls, jlong handle, jint shareMode,
    jint preferredProtocol, jint initialization, jintArray activeProtocol)
{
    DWORD protocol = 0;
    if (!failed(env, SCardReconnect(handle, shareMode, preferredProtocol, initialization, &protocol)))
        setFirst(env, activeProtocol, protocol);
}

/* An attribute that the reader does not support gives null. */
JNIEXPORT jbyteArray NATIVE(SCardGetAttr)(JNIEnv *env, jclass cls, jlong handle, jint attrId)
{
    BYTE data[MAX_BUFFER_SIZE];
    DWORD length = sizeof data;
    LONG rv = SCardGetAttrib(handle, attrId, data, &length);
    if (rv == SCARD_E_UNSUPPORTED_FEATURE || failed(env, rv)) return NULL;
    return bytes(env, data, length);
}
