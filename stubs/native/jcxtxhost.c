/*
 * Stand-in for jcxtxhost.dll, the Windows JNI host of ActiveX controls, on a machine without COM.
 * It implements ActivexHost's six natives by handing them to the Java COM stand-in stubs.ComStub;
 * the component's handle is a JNI global reference kept in ActivexHost._this_disp.
 */
#include <jni.h>
#include <stdint.h>

#define REGDB_E_CLASSNOTREG ((jint) 0x80040154)
#define E_POINTER ((jint) 0x80004003)

static jclass stub(JNIEnv *env)
{
	return (*env)->FindClass(env, "stubs/ComStub");
}

static jfieldID dispField(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_this_disp", "J");
}

static jobject component(JNIEnv *env, jobject self)
{
	return (jobject) (intptr_t) (*env)->GetLongField(env, self, dispField(env, self));
}

JNIEXPORT jint JNICALL Java_org_fenvavia_xtxapp_ActivexHost_coInitialize(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvavia_xtxapp_ActivexHost_coUninitialze(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvavia_xtxapp_ActivexHost_newInstance(JNIEnv *env, jobject self)
{
	jclass cls = stub(env);
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_classid", "Ljava/lang/String;");
	jmethodID create = (*env)->GetStaticMethodID(env, cls, "create", "(Ljava/lang/String;)Ljava/lang/Object;");
	jobject c = (*env)->CallStaticObjectMethod(env, cls, create, (*env)->GetObjectField(env, self, fid));
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	if (c == NULL)
		return REGDB_E_CLASSNOTREG;
	(*env)->SetLongField(env, self, dispField(env, self), (jlong) (intptr_t) (*env)->NewGlobalRef(env, c));
	return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvavia_xtxapp_ActivexHost_destroyDispatch(JNIEnv *env, jobject self)
{
	jobject c = component(env, self);
	if (c == NULL)
		return E_POINTER;
	jclass cls = stub(env);
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "release", "(Ljava/lang/Object;)V"), c);
	(*env)->DeleteGlobalRef(env, c);
	(*env)->SetLongField(env, self, dispField(env, self), 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvavia_xtxapp_ActivexHost_invoken(JNIEnv *env, jobject self,
	jstring name, jobjectArray params, jobject result)
{
	jobject c = component(env, self);
	if (c == NULL)
		return E_POINTER;
	jclass cls = stub(env);
	jmethodID invoke = (*env)->GetStaticMethodID(env, cls, "invoke",
		"(Ljava/lang/Object;Ljava/lang/String;[Lorg/fenvavia/xtxapp/ActivexVariant;Lorg/fenvavia/xtxapp/ActivexVariant;)I");
	return (*env)->CallStaticIntMethod(env, cls, invoke, c, name, params, result);
}

JNIEXPORT jint JNICALL Java_org_fenvavia_xtxapp_ActivexHost_sinkEvent(JNIEnv *env, jobject self, jobject proxy)
{
	jobject c = component(env, self);
	if (c == NULL)
		return E_POINTER;
	jclass cls = stub(env);
	jmethodID sink = (*env)->GetStaticMethodID(env, cls, "sink", "(Ljava/lang/Object;Lorg/fenvavia/xtxapp/ActivexEventProxy;)I");
	return (*env)->CallStaticIntMethod(env, cls, sink, c, proxy);
}
