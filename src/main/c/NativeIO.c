/*
 * The native half of com.galretro.gpg.NativeIO: writes bytes to a file, a named pipe that gpg
 * reads, from the thread that Gpg.decode starts for it.
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_galretro_gpg_NativeIO_writeBytesToFile(JNIEnv *env, jclass cls, jbyteArray data, jstring fileName)
{
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	if (name == NULL) return JNI_FALSE;
	/* Opening a named pipe for writing blocks until a reader opens it. */
	int fd = open(name, O_WRONLY);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	if (fd < 0) return JNI_FALSE;
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL)
	{
		close(fd);
		return JNI_FALSE;
	}
	jsize written = 0;
	while (written < length)
	{
		ssize_t n = write(fd, bytes + written, length - written);
		if (n < 0) break;
		written += n;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (close(fd) != 0) return JNI_FALSE;
	return written == length ? JNI_TRUE : JNI_FALSE;
}
