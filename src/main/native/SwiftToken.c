/*
 * SwiftToken.dll: the native half of com.ellaria.token.pkcs11.Pkcs11Api. It is linked against the
 * token's PKCS#11 module and calls its C_ functions. Slot IDs and handles cross as Java int,
 * converted as unsigned 32-bit numbers. Any rv other than CKR_OK throws P11Exception(rv).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define PKG "com/ellaria/token/pkcs11/"
#define API(name) JNICALL Java_com_ellaria_token_pkcs11_Pkcs11Api_##name

/* DataType indices (DataType.java) */
enum { CK_OBJECT_CLASS_T, CK_CHAR_T, CK_BBOOL_T, CK_BYTEARRAY_T, CK_DATE_T, CK_KEY_TYPE_T,
	CK_BIGINTEGER_T, CK_FLAGS_T, CK_ULONG_T, CK_CERTIFICATE_TYPE_T };

#define TO_ULONG(x) ((CK_ULONG) (uint32_t) (x))
#define TO_JINT(x) ((jint) (uint32_t) (x))

static int isIntDataType(jint dataType)
{
	return dataType == CK_OBJECT_CLASS_T || dataType == CK_KEY_TYPE_T || dataType == CK_ULONG_T
		|| dataType == CK_FLAGS_T || dataType == CK_CERTIFICATE_TYPE_T;
}

/* Throws P11Exception(rv) when rv is not CKR_OK; returns non-zero if it threw. */
static int check(JNIEnv *env, CK_RV rv)
{
	if (rv == CKR_OK)
		return 0;
	if (!(*env)->ExceptionCheck(env)) {
		jclass cls = (*env)->FindClass(env, PKG "P11Exception");
		jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
		jobject e = (*env)->NewObject(env, cls, ctor, (jlong) rv);
		if (e != NULL)
			(*env)->Throw(env, (jthrowable) e);
	}
	return 1;
}

/* A PKCS#11 string without its blank padding; each byte becomes one char. */
static jstring newString(JNIEnv *env, const CK_UTF8CHAR *s, size_t len)
{
	jchar buf[256];
	size_t i;
	while (len > 0 && (s[len - 1] == ' ' || s[len - 1] == '\0'))
		len--;
	for (i = 0; i < len && i < 256; i++)
		buf[i] = s[i];
	return (*env)->NewString(env, buf, (jsize) i);
}

static jstring newVersion(JNIEnv *env, CK_VERSION v)
{
	char buf[16];
	snprintf(buf, sizeof buf, "%d.%d", v.major, v.minor);
	return (*env)->NewStringUTF(env, buf);
}

/* Copies a char[] PIN into bytes; the caller frees the result. A null PIN gives NULL. */
static CK_UTF8CHAR *getPin(JNIEnv *env, jcharArray pin, CK_ULONG *len)
{
	jsize i, n;
	jchar *chars;
	CK_UTF8CHAR *out;
	*len = 0;
	if (pin == NULL)
		return NULL;
	n = (*env)->GetArrayLength(env, pin);
	out = malloc(n + 1);
	chars = (*env)->GetCharArrayElements(env, pin, NULL);
	for (i = 0; i < n; i++)
		out[i] = (CK_UTF8CHAR) chars[i];
	(*env)->ReleaseCharArrayElements(env, pin, chars, JNI_ABORT);
	*len = n;
	return out;
}

static jint callInt(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
}

/*
 * Fills a template from CkAttribute objects: integer kinds read getIntValue(), the others
 * getByteArray(). Returns the template, which freeTemplate releases, and its size in *count.
 */
static CK_ATTRIBUTE *getTemplate(JNIEnv *env, jobjectArray attributes, CK_ULONG *count)
{
	jsize i, n = attributes == NULL ? 0 : (*env)->GetArrayLength(env, attributes);
	CK_ATTRIBUTE *t = calloc(n + 1, sizeof(CK_ATTRIBUTE));
	jclass attrCls = (*env)->FindClass(env, PKG "CkAttribute");
	jmethodID getType = (*env)->GetMethodID(env, attrCls, "getCkaType", "()L" PKG "CkaType;");
	jmethodID getBytes = (*env)->GetMethodID(env, attrCls, "getByteArray", "()[B");
	for (i = 0; i < n; i++) {
		jobject attr = (*env)->GetObjectArrayElement(env, attributes, i);
		jobject type = (*env)->CallObjectMethod(env, attr, getType);
		t[i].type = TO_ULONG(callInt(env, type, "getIntValue"));
		if (isIntDataType(callInt(env, type, "getIntDataType"))) {
			CK_ULONG *v = malloc(sizeof(CK_ULONG));
			*v = TO_ULONG(callInt(env, attr, "getIntValue"));
			t[i].pValue = v;
			t[i].ulValueLen = sizeof(CK_ULONG);
		} else {
			jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, attr, getBytes);
			jsize len = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
			t[i].pValue = malloc(len + 1);
			if (len > 0)
				(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) t[i].pValue);
			t[i].ulValueLen = len;
		}
	}
	*count = n;
	return t;
}

static void freeTemplate(CK_ATTRIBUTE *t, CK_ULONG count)
{
	CK_ULONG i;
	for (i = 0; i < count; i++)
		free(t[i].pValue);
	free(t);
}

static jintArray newIntArray(JNIEnv *env, const CK_ULONG *values, CK_ULONG count)
{
	CK_ULONG i;
	jintArray result = (*env)->NewIntArray(env, (jsize) count);
	for (i = 0; i < count; i++) {
		jint v = TO_JINT(values[i]);
		(*env)->SetIntArrayRegion(env, result, (jsize) i, 1, &v);
	}
	return result;
}

JNIEXPORT void API(c_1initialize)(JNIEnv *env, jclass cls)
{
	CK_C_INITIALIZE_ARGS args;
	memset(&args, 0, sizeof args);
	args.flags = CKF_OS_LOCKING_OK;
	check(env, C_Initialize(&args));
}

JNIEXPORT void API(c_1finalize)(JNIEnv *env, jclass cls)
{
	check(env, C_Finalize(NULL));
}

JNIEXPORT jobject API(c_1getInfo)(JNIEnv *env, jclass cls)
{
	CK_INFO info;
	jclass infoCls;
	if (check(env, C_GetInfo(&info)))
		return NULL;
	infoCls = (*env)->FindClass(env, PKG "CkInfo");
	return (*env)->NewObject(env, infoCls,
			(*env)->GetMethodID(env, infoCls, "<init>",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
			newVersion(env, info.cryptokiVersion),
			newString(env, info.libraryDescription, sizeof info.libraryDescription),
			newVersion(env, info.libraryVersion),
			newString(env, info.manufacturerID, sizeof info.manufacturerID));
}

JNIEXPORT jintArray API(c_1getSlotList)(JNIEnv *env, jclass cls, jboolean tokenPresent)
{
	CK_ULONG count = 0;
	CK_SLOT_ID *slots;
	jintArray result = NULL;
	if (check(env, C_GetSlotList(tokenPresent ? CK_TRUE : CK_FALSE, NULL, &count)))
		return NULL;
	slots = calloc(count + 1, sizeof(CK_SLOT_ID));
	if (!check(env, C_GetSlotList(tokenPresent ? CK_TRUE : CK_FALSE, slots, &count)))
		result = newIntArray(env, slots, count);
	free(slots);
	return result;
}

JNIEXPORT jobject API(c_1getSlotInfo)(JNIEnv *env, jclass cls, jint slotId)
{
	CK_SLOT_INFO info;
	jclass slotCls;
	if (check(env, C_GetSlotInfo(TO_ULONG(slotId), &info)))
		return NULL;
	slotCls = (*env)->FindClass(env, PKG "P11Slot");
	return (*env)->NewObject(env, slotCls,
			(*env)->GetMethodID(env, slotCls, "<init>",
					"(IJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
			slotId, (jlong) info.flags,
			newString(env, info.slotDescription, sizeof info.slotDescription),
			newString(env, info.manufacturerID, sizeof info.manufacturerID),
			newVersion(env, info.hardwareVersion),
			newVersion(env, info.firmwareVersion));
}

static void setString(JNIEnv *env, jobject obj, const char *name, jstring value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), value);
}

static void setLong(JNIEnv *env, jobject obj, const char *name, CK_ULONG value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"), (jlong) value);
}

static void setInt(JNIEnv *env, jobject obj, const char *name, CK_ULONG value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), (jint) value);
}

JNIEXPORT jobject API(c_1getTokenInfo)(JNIEnv *env, jclass cls, jint slotId)
{
	CK_TOKEN_INFO info;
	jclass infoCls;
	jobject o;
	if (check(env, C_GetTokenInfo(TO_ULONG(slotId), &info)))
		return NULL;
	infoCls = (*env)->FindClass(env, PKG "CkTokenInfo");
	o = (*env)->NewObject(env, infoCls, (*env)->GetMethodID(env, infoCls, "<init>", "()V"));
	setString(env, o, "serialNumber", newString(env, info.serialNumber, sizeof info.serialNumber));
	setString(env, o, "manufacturerID", newString(env, info.manufacturerID, sizeof info.manufacturerID));
	setString(env, o, "label", newString(env, info.label, sizeof info.label));
	setString(env, o, "model", newString(env, info.model, sizeof info.model));
	setLong(env, o, "flags", info.flags);
	setInt(env, o, "minPinLen", info.ulMinPinLen);
	setInt(env, o, "maxPinLen", info.ulMaxPinLen);
	setString(env, o, "hardwareVersion", newVersion(env, info.hardwareVersion));
	setString(env, o, "firmwareVersion", newVersion(env, info.firmwareVersion));
	setLong(env, o, "totalPrivateMemory", info.ulTotalPrivateMemory);
	setLong(env, o, "totalPublicMemory", info.ulTotalPublicMemory);
	setLong(env, o, "freePrivateMemory", info.ulFreePrivateMemory);
	setLong(env, o, "freePublicMemory", info.ulFreePublicMemory);
	setInt(env, o, "maxSessionCount", info.ulMaxSessionCount);
	setInt(env, o, "maxRwSessionCount", info.ulMaxRwSessionCount);
	return o;
}

JNIEXPORT void API(c_1initToken)(JNIEnv *env, jclass cls, jint slotId, jstring label, jcharArray soPassword)
{
	CK_UTF8CHAR padded[32];
	CK_ULONG pinLen;
	CK_UTF8CHAR *pin = getPin(env, soPassword, &pinLen);
	const char *s = (*env)->GetStringUTFChars(env, label, NULL);
	size_t n = strlen(s);
	memset(padded, ' ', sizeof padded);
	memcpy(padded, s, n < sizeof padded ? n : sizeof padded);
	(*env)->ReleaseStringUTFChars(env, label, s);
	check(env, C_InitToken(TO_ULONG(slotId), pin, pinLen, padded));
	free(pin);
}

JNIEXPORT void API(c_1initPIN)(JNIEnv *env, jclass cls, jint session, jcharArray pin)
{
	CK_ULONG len;
	CK_UTF8CHAR *p = getPin(env, pin, &len);
	check(env, C_InitPIN(TO_ULONG(session), p, len));
	free(p);
}

JNIEXPORT void API(c_1setPIN)(JNIEnv *env, jclass cls, jint session, jcharArray oldPin, jcharArray newPin)
{
	CK_ULONG oldLen, newLen;
	CK_UTF8CHAR *o = getPin(env, oldPin, &oldLen);
	CK_UTF8CHAR *n = getPin(env, newPin, &newLen);
	check(env, C_SetPIN(TO_ULONG(session), o, oldLen, n, newLen));
	free(o);
	free(n);
}

JNIEXPORT jint API(c_1openSession)(JNIEnv *env, jclass cls, jint slotId, jint flags)
{
	CK_SESSION_HANDLE session = 0;
	check(env, C_OpenSession(TO_ULONG(slotId), TO_ULONG(flags), NULL, NULL, &session));
	return TO_JINT(session);
}

JNIEXPORT void API(c_1closeSession)(JNIEnv *env, jclass cls, jint session)
{
	check(env, C_CloseSession(TO_ULONG(session)));
}

JNIEXPORT void API(c_1login)(JNIEnv *env, jclass cls, jint session, jboolean soLogin, jcharArray pin)
{
	CK_ULONG len;
	CK_UTF8CHAR *p = getPin(env, pin, &len);
	check(env, C_Login(TO_ULONG(session), soLogin ? CKU_SO : CKU_USER, p, len));
	free(p);
}

JNIEXPORT void API(c_1logout)(JNIEnv *env, jclass cls, jint session)
{
	check(env, C_Logout(TO_ULONG(session)));
}

JNIEXPORT jobject API(c_1getSessionInfo)(JNIEnv *env, jclass cls, jint session)
{
	CK_SESSION_INFO info;
	jclass infoCls;
	if (check(env, C_GetSessionInfo(TO_ULONG(session), &info)))
		return NULL;
	infoCls = (*env)->FindClass(env, PKG "P11SessionInfo");
	return (*env)->NewObject(env, infoCls, (*env)->GetMethodID(env, infoCls, "<init>", "(IIJ)V"),
			(jint) info.state, (jint) info.flags, (jlong) info.ulDeviceError);
}

JNIEXPORT void API(c_1findObjectsInit)(JNIEnv *env, jclass cls, jint session, jobjectArray attributes)
{
	CK_ULONG count;
	CK_ATTRIBUTE *t = getTemplate(env, attributes, &count);
	check(env, C_FindObjectsInit(TO_ULONG(session), t, count));
	freeTemplate(t, count);
}

JNIEXPORT jintArray API(c_1findObjects)(JNIEnv *env, jclass cls, jint session, jint maxCount)
{
	CK_ULONG count = 0;
	CK_OBJECT_HANDLE *handles = calloc(maxCount + 1, sizeof(CK_OBJECT_HANDLE));
	jintArray result = NULL;
	if (!check(env, C_FindObjects(TO_ULONG(session), handles, TO_ULONG(maxCount), &count)))
		result = newIntArray(env, handles, count);
	free(handles);
	return result;
}

JNIEXPORT void API(c_1findObjectsFinal)(JNIEnv *env, jclass cls, jint session)
{
	check(env, C_FindObjectsFinal(TO_ULONG(session)));
}

/* Builds the CkAttribute for one value through the CkAttribute factory of its kind. */
static jobject newAttribute(JNIEnv *env, jobject type, jint dataType, CK_ATTRIBUTE *a)
{
	jclass cls = (*env)->FindClass(env, PKG "CkAttribute");
	const char *typeSig = "(L" PKG "CkaType;";
	char sig[128];
	jmethodID m;
	switch (dataType) {
	case CK_OBJECT_CLASS_T:
	case CK_KEY_TYPE_T:
	case CK_ULONG_T:
	case CK_FLAGS_T:
	case CK_CERTIFICATE_TYPE_T:
		snprintf(sig, sizeof sig, "%sI)L" PKG "%s;", typeSig,
				dataType == CK_OBJECT_CLASS_T ? "CkAttributeClass"
				: dataType == CK_KEY_TYPE_T ? "CkAttributeKeyType" : "CkAttributeInt");
		m = (*env)->GetStaticMethodID(env, cls,
				dataType == CK_OBJECT_CLASS_T ? "newCkAttributeClass"
				: dataType == CK_KEY_TYPE_T ? "newCkAttributeKeyType" : "newCkAttributeInt", sig);
		return (*env)->CallStaticObjectMethod(env, cls, m, type, TO_JINT(*(CK_ULONG *) a->pValue));
	case CK_BBOOL_T:
		snprintf(sig, sizeof sig, "%sZ)L" PKG "CkAttributeBoolean;", typeSig);
		m = (*env)->GetStaticMethodID(env, cls, "newCkAttributeBoolean", sig);
		return (*env)->CallStaticObjectMethod(env, cls, m, type,
				(jboolean) (*(CK_BBOOL *) a->pValue ? JNI_TRUE : JNI_FALSE));
	case CK_CHAR_T: {
		CK_ULONG i;
		jcharArray chars = (*env)->NewCharArray(env, (jsize) a->ulValueLen);
		for (i = 0; i < a->ulValueLen; i++) {
			jchar c = ((CK_BYTE *) a->pValue)[i];
			(*env)->SetCharArrayRegion(env, chars, (jsize) i, 1, &c);
		}
		snprintf(sig, sizeof sig, "%s[C)L" PKG "CkAttributeCharArray;", typeSig);
		m = (*env)->GetStaticMethodID(env, cls, "newCkAttributeCharArray", sig);
		return (*env)->CallStaticObjectMethod(env, cls, m, type, chars);
	}
	default: {
		jbyteArray bytes = (*env)->NewByteArray(env, (jsize) a->ulValueLen);
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) a->ulValueLen, (jbyte *) a->pValue);
		snprintf(sig, sizeof sig, "%s[B)L" PKG "CkAttributeByteArray;", typeSig);
		m = (*env)->GetStaticMethodID(env, cls, "newCkAttributeByteArray", sig);
		return (*env)->CallStaticObjectMethod(env, cls, m, type, bytes);
	}
	}
}

static jobject newInvalidAttribute(JNIEnv *env, jobject type, CK_RV rv)
{
	jclass cls = (*env)->FindClass(env, PKG "CkAttribute");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "newCkAttributeInvalid",
			"(L" PKG "CkaType;J)L" PKG "CkAttributeInvalid;");
	return (*env)->CallStaticObjectMethod(env, cls, m, type, (jlong) rv);
}

/*
 * Reads each attribute on its own. One that the token won't give (an attribute error, or an
 * unavailable length) becomes CkAttributeInvalid; any other error throws.
 */
JNIEXPORT jobjectArray API(c_1getAttributeValue)(JNIEnv *env, jclass cls, jint session, jint object,
		jobjectArray types)
{
	jsize i, n = types == NULL ? 0 : (*env)->GetArrayLength(env, types);
	jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, PKG "CkAttribute"), NULL);
	for (i = 0; i < n; i++) {
		jobject type = (*env)->GetObjectArrayElement(env, types, i);
		jint dataType = callInt(env, type, "getIntDataType");
		CK_ATTRIBUTE a = { TO_ULONG(callInt(env, type, "getIntValue")), NULL, 0 };
		jobject attr;
		CK_RV rv = C_GetAttributeValue(TO_ULONG(session), TO_ULONG(object), &a, 1);
		if (rv == CKR_OK && a.ulValueLen != CK_UNAVAILABLE_INFORMATION) {
			a.pValue = calloc(1, a.ulValueLen + sizeof(CK_ULONG));
			rv = C_GetAttributeValue(TO_ULONG(session), TO_ULONG(object), &a, 1);
		}
		if (rv == CKR_OK && a.ulValueLen != CK_UNAVAILABLE_INFORMATION)
			attr = newAttribute(env, type, dataType, &a);
		else if (rv == CKR_OK || rv == CKR_ATTRIBUTE_SENSITIVE || rv == CKR_ATTRIBUTE_TYPE_INVALID)
			attr = newInvalidAttribute(env, type, rv);
		else {
			free(a.pValue);
			check(env, rv);
			return NULL;
		}
		free(a.pValue);
		if ((*env)->ExceptionCheck(env))
			return NULL;
		(*env)->SetObjectArrayElement(env, result, i, attr);
	}
	return result;
}

JNIEXPORT void API(c_1setAttributeValue)(JNIEnv *env, jclass cls, jint session, jint object,
		jobjectArray attributes)
{
	CK_ULONG count;
	CK_ATTRIBUTE *t = getTemplate(env, attributes, &count);
	check(env, C_SetAttributeValue(TO_ULONG(session), TO_ULONG(object), t, count));
	freeTemplate(t, count);
}

JNIEXPORT jint API(c_1createObject)(JNIEnv *env, jclass cls, jint session, jobjectArray attributes)
{
	CK_ULONG count;
	CK_OBJECT_HANDLE object = 0;
	CK_ATTRIBUTE *t = getTemplate(env, attributes, &count);
	check(env, C_CreateObject(TO_ULONG(session), t, count, &object));
	freeTemplate(t, count);
	return TO_JINT(object);
}

JNIEXPORT void API(c_1destroyObject)(JNIEnv *env, jclass cls, jint session, jint object)
{
	check(env, C_DestroyObject(TO_ULONG(session), TO_ULONG(object)));
}

JNIEXPORT jint API(c_1waitForSlotEvent)(JNIEnv *env, jclass cls, jboolean blocking)
{
	CK_SLOT_ID slot = 0;
	check(env, C_WaitForSlotEvent(blocking ? 0 : CKF_DONT_BLOCK, &slot, NULL));
	return TO_JINT(slot);
}
