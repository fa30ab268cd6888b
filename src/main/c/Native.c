#include <jni.h>
#include <pthread.h>

static JavaVM *vm;

/* Runs on a native thread: attach, call the class's static javaCallback, detach. */
static void *run (void *cls) {
	JNIEnv *e;
	jmethodID m;

	(*vm)->AttachCurrentThread (vm, (void **) &e, NULL);
	m = (*e)->GetStaticMethodID (e, cls, "javaCallback", "(J)V");
	if (m)
		(*e)->CallStaticVoidMethod (e, cls, m, (jlong) pthread_self ());
	(*vm)->DetachCurrentThread (vm);
	return NULL;
}

static void callback (JNIEnv *e, jobject o) {
	pthread_t t;
	jclass cls = (*e)->NewGlobalRef (e, (*e)->GetObjectClass (e, o));

	(*e)->GetJavaVM (e, &vm);
	if (pthread_create (&t, NULL, run, cls) == 0)
		pthread_join (t, NULL);
	(*e)->DeleteGlobalRef (e, cls);
}

JNIEXPORT void JNICALL Java_etta_net_sock_CallBackTest_CallbackMultiThread (JNIEnv *e, jobject o) {
	callback (e, o);
}

JNIEXPORT void JNICALL Java_etta_net_sock_BridgeListener_CallbackMultiThread (JNIEnv *e, jobject o) {
	callback (e, o);
}
