/*
 * Native side of com.ellevio.lib.system.jcomm.JSerialPort: a termios serial port, raw 8N1, with
 * reads that return what is waiting (never blocking) and writes that send everything.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <fcntl.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>

static void throw_io(JNIEnv *env, const char *what)
{
	char msg[256];
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	snprintf(msg, sizeof(msg), "%s: %s", what, strerror(errno));
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static speed_t to_speed(jint baudrate)
{
	switch (baudrate) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on OpenJDK. */
static jfieldID fd_field(JNIEnv *env, jclass cls)
{
	jfieldID field = (*env)->GetFieldID(env, cls, "descriptor", "I");
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls, "fd", "I");
	}
	return field;
}

/* The int behind a FileDescriptor, -1 for none. */
static int get_fd(JNIEnv *env, jobject fd_obj)
{
	if (fd_obj == NULL)
		return -1;
	return (*env)->GetIntField(env, fd_obj, fd_field(env, (*env)->GetObjectClass(env, fd_obj)));
}

/* Like get_fd, with an IOException pending when there is none. */
static int get_io_fd(JNIEnv *env, jobject fd_obj)
{
	int fd = get_fd(env, fd_obj);
	if (fd < 0) {
		errno = EBADF;
		throw_io(env, "port not open");
	}
	return fd;
}

JNIEXPORT jobject JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeOpen(JNIEnv *env, jclass clazz,
		jstring dev_name, jint baudrate)
{
	struct termios tio;
	speed_t speed = to_speed(baudrate);
	const char *path;
	int fd;
	jclass cls;
	jobject fd_obj;

	if (speed == 0) {
		errno = EINVAL;
		throw_io(env, "unsupported baudrate");
		return NULL;
	}
	path = (*env)->GetStringUTFChars(env, dev_name, NULL);
	fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	(*env)->ReleaseStringUTFChars(env, dev_name, path);
	if (fd < 0) {
		throw_io(env, "open");
		return NULL;
	}
	/* blocking writes; reads stay non-blocking through VMIN = VTIME = 0 */
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	if (tcgetattr(fd, &tio) != 0) {
		throw_io(env, "tcgetattr");
		close(fd);
		return NULL;
	}
	cfmakeraw(&tio);
	tio.c_cflag &= ~(CSTOPB | PARENB | CRTSCTS);
	tio.c_cflag |= CS8 | CLOCAL | CREAD;
	tio.c_cc[VMIN] = 0;
	tio.c_cc[VTIME] = 0;
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	if (tcsetattr(fd, TCSANOW, &tio) != 0) {
		throw_io(env, "tcsetattr");
		close(fd);
		return NULL;
	}
	cls = (*env)->FindClass(env, "java/io/FileDescriptor");
	fd_obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (fd_obj == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, fd_obj, fd_field(env, cls), fd);
	return fd_obj;
}

JNIEXPORT void JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeClose(JNIEnv *env, jclass clazz,
		jobject fd_obj)
{
	int fd = get_fd(env, fd_obj);
	if (fd >= 0)
		close(fd);
}

/* Sends what is queued, then drops unread input. */
JNIEXPORT void JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeFlush(JNIEnv *env, jclass clazz,
		jobject fd_obj)
{
	int fd = get_fd(env, fd_obj);
	if (fd < 0)
		return;
	tcdrain(fd);
	tcflush(fd, TCIFLUSH);
}

/* Reads up to length bytes, as many as are waiting; 0 when none are. */
static jint read_fd(JNIEnv *env, int fd, char *dst, jint length)
{
	jint total = 0;
	while (total < length) {
		ssize_t n = read(fd, dst + total, length - total);
		if (n > 0) {
			total += n;
		} else if (n == 0 || errno == EAGAIN) {
			break;
		} else if (errno != EINTR) {
			if (total == 0)
				throw_io(env, "read");
			break;
		}
	}
	return total;
}

static void write_fd(JNIEnv *env, int fd, const char *src, jint length)
{
	jint total = 0;
	while (total < length) {
		ssize_t n = write(fd, src + total, length - total);
		if (n > 0) {
			total += n;
		} else if (n < 0 && errno != EINTR && errno != EAGAIN) {
			throw_io(env, "write");
			return;
		}
	}
}

static jint read_direct(JNIEnv *env, jobject fd_obj, jobject dst, jint offset, jint length)
{
	int fd = get_io_fd(env, fd_obj);
	char *buf;
	if (fd < 0)
		return -1;
	buf = (*env)->GetDirectBufferAddress(env, dst);
	return read_fd(env, fd, buf + offset, length);
}

static jint read_array(JNIEnv *env, jobject fd_obj, jbyteArray dst, jint offset, jint length)
{
	int fd = get_io_fd(env, fd_obj);
	jint size, n;
	jbyte *buf;
	if (fd < 0)
		return -1;
	size = (*env)->GetArrayLength(env, dst);
	if (length > size - offset)
		length = size - offset;
	buf = (*env)->GetByteArrayElements(env, dst, NULL);
	n = read_fd(env, fd, (char *)buf + offset, length);
	(*env)->ReleaseByteArrayElements(env, dst, buf, 0);
	return n;
}

JNIEXPORT jint JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeReadDirect(JNIEnv *env, jclass clazz,
		jobject fd_obj, jobject dst, jint length)
{
	return read_direct(env, fd_obj, dst, 0, length);
}

JNIEXPORT jint JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeReadDirectOffset(JNIEnv *env,
		jclass clazz, jobject fd_obj, jobject dst, jint offset, jint length)
{
	return read_direct(env, fd_obj, dst, offset, length);
}

JNIEXPORT jint JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeReadArray(JNIEnv *env, jclass clazz,
		jobject fd_obj, jbyteArray dst, jint length)
{
	return read_array(env, fd_obj, dst, 0, length);
}

JNIEXPORT jint JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeReadArrayOffset(JNIEnv *env,
		jclass clazz, jobject fd_obj, jbyteArray dst, jint offset, jint length)
{
	return read_array(env, fd_obj, dst, offset, length);
}

JNIEXPORT void JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeWriteDirect(JNIEnv *env, jclass clazz,
		jobject fd_obj, jobject src, jint offset, jint length)
{
	int fd = get_io_fd(env, fd_obj);
	if (fd < 0)
		return;
	write_fd(env, fd, (char *)(*env)->GetDirectBufferAddress(env, src) + offset, length);
}

JNIEXPORT void JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeWriteArray(JNIEnv *env, jclass clazz,
		jobject fd_obj, jbyteArray src, jint offset, jint length)
{
	int fd = get_io_fd(env, fd_obj);
	jbyte *buf;
	if (fd < 0)
		return;
	buf = (*env)->GetByteArrayElements(env, src, NULL);
	write_fd(env, fd, (char *)buf + offset, length);
	(*env)->ReleaseByteArrayElements(env, src, buf, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeSendBreak(JNIEnv *env, jclass clazz,
		jobject fd_obj)
{
	int fd = get_fd(env, fd_obj);
	if (fd >= 0)
		tcsendbreak(fd, 0);
}

/* Bytes waiting on the port; -1 when it is not open or on error. */
JNIEXPORT jint JNICALL Java_com_ellevio_lib_system_jcomm_JSerialPort_nativeAvailableData(JNIEnv *env,
		jclass clazz, jobject fd_obj)
{
	int count, fd = get_fd(env, fd_obj);
	if (fd < 0 || ioctl(fd, FIONREAD, &count) < 0)
		return -1;
	return count;
}
