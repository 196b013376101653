/*
 * Stand-in for the native library "Today" (libToday.so) that MemcachedConnector loads with
 * System.loadLibrary("Today"): the todays framework's messaging transport. It speaks memcached's
 * text protocol to one memcached server. Each recipient (device key) has one item, which holds its
 * unread messages in order, each as a frame "<flags> <length>\r\n<body>". Sending appends a frame
 * (`append`, or `add` when the item is missing); receiving is a thread that polls the device key
 * every 100 ms with `gets` and empties the item with `cas`, so a message appended in between stays
 * for the next poll. No message is overwritten by a later one.
 *
 * The native state lives in a struct whose address MemcachedConnector keeps through
 * setConnectPacket/getConnectPacket. Built with gcc against the JDK's JNI headers (see pom.xml).
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define POLL_MS 100
#define RETRY_POLLS 10		/* while disconnected, try again every 10 polls (1 s) */
#define IO_TIMEOUT_S 3

#define STATE_CONNECTED 0
#define STATE_CONNECT_FAILED 1
#define STATE_CONNECTION_LOST 2

typedef struct {
	JavaVM *vm;
	jobject self;		/* global ref to the MemcachedConnector */
	jmethodID stateChanged, received, sent, peek, sendTo, body, flags, popup, deviceKey, setPacket;
	char *host;
	int port;
	char *key;		/* the device key the thread polls */
	int fd;
	char err[256];
	char rbuf[4096];
	size_t rpos, rlen;
	pthread_mutex_t io;	/* one request and its reply on the socket at a time */
	pthread_mutex_t send;	/* recursive; one drain of the send queue at a time */
	int draining;
	int reported;		/* a failure was reported and no connect has followed yet */
	pthread_t thread;
	int started;
	int orphan;		/* released from its own thread: the thread frees the state */
	volatile int stop;
} today_t;

/* ---- socket and memcached text protocol (callers hold c->io) ---- */

static void net_close(today_t *c) {
	if (c->fd >= 0)
		close(c->fd);
	c->fd = -1;
	c->rpos = c->rlen = 0;
}

static int net_open(today_t *c) {
	struct addrinfo hints, *res, *ai;
	struct timeval tv = { IO_TIMEOUT_S, 0 };
	char port[16];
	int rc;

	if (c->host == NULL) {
		snprintf(c->err, sizeof(c->err), "no server added");
		return -1;
	}
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(port, sizeof(port), "%d", c->port);
	rc = getaddrinfo(c->host, port, &hints, &res);
	if (rc != 0) {
		snprintf(c->err, sizeof(c->err), "connect to %s:%d failed: %s", c->host, c->port, gai_strerror(rc));
		return -1;
	}
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		/* on Linux SO_SNDTIMEO also bounds connect() */
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			freeaddrinfo(res);
			c->fd = fd;
			c->rpos = c->rlen = 0;
			return 0;
		}
		snprintf(c->err, sizeof(c->err), "connect to %s:%d failed: %s", c->host, c->port, strerror(errno));
		close(fd);
	}
	freeaddrinfo(res);
	return -1;
}

static int io_send(today_t *c, const char *buf, size_t len) {
	while (len > 0) {
		ssize_t n = send(c->fd, buf, len, MSG_NOSIGNAL);
		if (n <= 0) {
			snprintf(c->err, sizeof(c->err), "send: %s", n < 0 ? strerror(errno) : "nothing written");
			return -1;
		}
		buf += n;
		len -= n;
	}
	return 0;
}

static int io_fill(today_t *c) {
	ssize_t n = recv(c->fd, c->rbuf, sizeof(c->rbuf), 0);
	if (n <= 0) {
		snprintf(c->err, sizeof(c->err), "receive: %s", n < 0 ? strerror(errno) : "closed by server");
		return -1;
	}
	c->rpos = 0;
	c->rlen = n;
	return 0;
}

/* Reads one reply line without its "\r\n". */
static int io_line(today_t *c, char *line, size_t max) {
	size_t n = 0;
	for (;;) {
		char ch;
		if (c->rpos == c->rlen && io_fill(c) < 0)
			return -1;
		ch = c->rbuf[c->rpos++];
		if (ch == '\n')
			break;
		if (n + 1 >= max) {
			snprintf(c->err, sizeof(c->err), "reply line too long");
			return -1;
		}
		line[n++] = ch;
	}
	if (n > 0 && line[n - 1] == '\r')
		n--;
	line[n] = '\0';
	return 0;
}

static int io_read(today_t *c, char *dst, size_t len) {
	while (len > 0) {
		size_t n;
		if (c->rpos == c->rlen && io_fill(c) < 0)
			return -1;
		n = c->rlen - c->rpos;
		if (n > len)
			n = len;
		memcpy(dst, c->rbuf + c->rpos, n);
		c->rpos += n;
		dst += n;
		len -= n;
	}
	return 0;
}

/* A memcached key: 1 to 250 bytes, no spaces or control characters. */
static int valid_key(const char *key) {
	size_t n;
	if (key == NULL)
		return 0;
	for (n = 0; key[n] != '\0'; n++)
		if ((unsigned char)key[n] <= ' ' || key[n] == 0x7f)
			return 0;
	return n > 0 && n <= 250;
}

/* gets + cas of the device key: takes every frame waiting. 1: body holds them, 0: none, -1: the
 * connection failed. */
static int mc_take(today_t *c, char **body, size_t *len) {
	char line[512];
	unsigned flags;
	unsigned long long cas;
	int rc = -1;

	*body = NULL;
	pthread_mutex_lock(&c->io);
	if (c->fd < 0) {
		pthread_mutex_unlock(&c->io);
		return 0;
	}
	snprintf(line, sizeof(line), "gets %s\r\n", c->key);
	if (io_send(c, line, strlen(line)) < 0 || io_line(c, line, sizeof(line)) < 0)
		goto out;
	if (strcmp(line, "END") == 0) {
		rc = 0;
		goto out;
	}
	if (sscanf(line, "VALUE %*s %u %zu %llu", &flags, len, &cas) != 3) {
		snprintf(c->err, sizeof(c->err), "unexpected reply: %.200s", line);
		goto out;
	}
	*body = malloc(*len + 2);
	if (*body == NULL || io_read(c, *body, *len + 2) < 0 || io_line(c, line, sizeof(line)) < 0)
		goto out;
	if (strcmp(line, "END") != 0) {
		snprintf(c->err, sizeof(c->err), "unexpected reply: %.200s", line);
		goto out;
	}
	(*body)[*len] = '\0';
	if (*len == 0) {
		rc = 0;
		goto out;
	}
	/* EXISTS when a frame was appended since gets, NOT_FOUND when another reader took them: either
	 * way nothing is taken now, and the next poll reads again */
	snprintf(line, sizeof(line), "cas %s 0 0 0 %llu\r\n\r\n", c->key, cas);
	if (io_send(c, line, strlen(line)) < 0 || io_line(c, line, sizeof(line)) < 0)
		goto out;
	rc = strcmp(line, "STORED") == 0;
out:
	pthread_mutex_unlock(&c->io);
	if (rc != 1) {
		free(*body);
		*body = NULL;
	}
	return rc;
}

/* One request with a one-line reply. 0: the reply is in line, -1: the connection failed. */
static int mc_request(today_t *c, const char *req, size_t len, char *line, size_t max) {
	int rc = -1;
	pthread_mutex_lock(&c->io);
	if (c->fd < 0)
		snprintf(c->err, sizeof(c->err), "not connected");
	else if (io_send(c, req, len) == 0 && io_line(c, line, max) == 0)
		rc = 0;
	pthread_mutex_unlock(&c->io);
	return rc;
}

/* Appends a frame to the key's item, adding the item when there is none. 1: stored, 0: refused,
 * -1: the connection failed. */
static int mc_append(today_t *c, const char *key, const char *frame, size_t len) {
	/* append fails on a missing item and add on an existing one: one of the three holds */
	static const char *const cmds[] = { "append", "add", "append" };
	char head[300], line[512];
	size_t i;
	for (i = 0; i < 3; i++) {
		int hlen = snprintf(head, sizeof(head), "%s %s 0 0 %zu\r\n", cmds[i], key, len);
		char *req = malloc(hlen + len + 2);
		int rc;
		if (req == NULL)
			return 0;
		memcpy(req, head, hlen);
		memcpy(req + hlen, frame, len);
		memcpy(req + hlen + len, "\r\n", 2);
		rc = mc_request(c, req, hlen + len + 2, line, sizeof(line));
		free(req);
		if (rc < 0)
			return -1;
		if (strcmp(line, "NOT_STORED") != 0)
			return strcmp(line, "STORED") == 0;
	}
	return 0;
}

/* ---- Java side ---- */

static today_t *packet(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID get = (*env)->GetMethodID(env, cls, "getConnectPacket", "()J");
	jlong p = (*env)->CallLongMethod(env, obj, get);
	return (*env)->ExceptionCheck(env) ? NULL : (today_t *)(intptr_t)p;
}

static void fire_state(JNIEnv *env, today_t *c, int state, const char *msg) {
	jstring s = (*env)->NewStringUTF(env, msg);
	if (s != NULL)
		(*env)->CallVoidMethod(env, c->self, c->stateChanged, (jint)state, s);
	(*env)->DeleteLocalRef(env, s);
}

/* Closes a failed connection and reports it once. */
static void lost(JNIEnv *env, today_t *c) {
	char why[512];
	pthread_mutex_lock(&c->io);
	snprintf(why, sizeof(why), "connection to %s:%d lost: %s", c->host, c->port, c->err);
	net_close(c);
	pthread_mutex_unlock(&c->io);
	if (!c->stop && !c->reported) {
		c->reported = 1;
		fire_state(env, c, STATE_CONNECTION_LOST, why);
	}
}

/* Sends the queued messages in order until the queue is empty or one is not STORED. */
static void drain(JNIEnv *env, today_t *c) {
	pthread_mutex_lock(&c->send);
	if (c->draining) {
		/* called again from a callback of this drain: the running loop picks the message up */
		pthread_mutex_unlock(&c->send);
		return;
	}
	c->draining = 1;
	while (c->fd >= 0 && (*env)->PushLocalFrame(env, 8) == 0) {
		jobject m = (*env)->CallObjectMethod(env, c->self, c->peek);
		jstring to = NULL;
		jbyteArray body = NULL;
		jint flags = 0;
		const char *key = NULL;
		int ok = 0, failed = 0, done = 0;

		if (!(*env)->ExceptionCheck(env) && m != NULL) {
			to = (*env)->CallObjectMethod(env, c->self, c->sendTo, m);
			if (!(*env)->ExceptionCheck(env))
				body = (*env)->CallObjectMethod(env, c->self, c->body, m);
			if (!(*env)->ExceptionCheck(env))
				flags = (*env)->CallIntMethod(env, c->self, c->flags, m);
		}
		if ((*env)->ExceptionCheck(env) || m == NULL) {
			(*env)->PopLocalFrame(env, NULL);
			break;
		}
		if (to != NULL)
			key = (*env)->GetStringUTFChars(env, to, NULL);
		if (valid_key(key)) {
			jsize len = body != NULL ? (*env)->GetArrayLength(env, body) : 0;
			char head[32];
			int hlen = snprintf(head, sizeof(head), "%u %d\r\n", (unsigned)flags, (int)len);
			char *frame = malloc(hlen + len);
			if (frame != NULL) {
				int r;
				memcpy(frame, head, hlen);
				if (len > 0)
					(*env)->GetByteArrayRegion(env, body, 0, len, (jbyte *)frame + hlen);
				r = mc_append(c, key, frame, hlen + len);
				failed = r < 0;
				ok = r > 0;
				free(frame);
			}
			if (ok) {
				(*env)->CallVoidMethod(env, c->self, c->sent, to, body, flags);
				if (!(*env)->ExceptionCheck(env))
					(*env)->CallVoidMethod(env, c->self, c->popup);
			}
			else {
				done = 1;	/* stays queued for the next send */
			}
		}
		else {
			/* no memcached key can carry it: drop it, or it would hold up every later message */
			(*env)->CallVoidMethod(env, c->self, c->popup);
		}
		if (key != NULL)
			(*env)->ReleaseStringUTFChars(env, to, key);
		(*env)->PopLocalFrame(env, NULL);
		if (failed)
			lost(env, c);
		if (done || failed || (*env)->ExceptionCheck(env))
			break;
	}
	c->draining = 0;
	pthread_mutex_unlock(&c->send);
}

/* Connects when not connected; reports CONNECTED and sends the queue, or reports the failure once. */
static void open_and_report(JNIEnv *env, today_t *c) {
	char why[256];
	int ok;

	pthread_mutex_lock(&c->io);
	ok = c->fd >= 0 || net_open(c) == 0;
	snprintf(why, sizeof(why), "%s", c->err);
	pthread_mutex_unlock(&c->io);
	if (ok) {
		c->reported = 0;
		fire_state(env, c, STATE_CONNECTED, "CONNECTED");
		if (!(*env)->ExceptionCheck(env))
			drain(env, c);
	}
	else if (!c->reported) {
		c->reported = 1;
		fire_state(env, c, STATE_CONNECT_FAILED, why);
	}
}

static void destroy(JNIEnv *env, today_t *c) {
	net_close(c);
	(*env)->DeleteGlobalRef(env, c->self);
	pthread_mutex_destroy(&c->io);
	pthread_mutex_destroy(&c->send);
	free(c->host);
	free(c->key);
	free(c);
}

static void *poll_main(void *arg) {
	today_t *c = arg;
	JavaVM *vm = c->vm;
	JNIEnv *env;
	JavaVMAttachArgs aa = { JNI_VERSION_1_6, "Today-poll", NULL };
	struct timespec ts = { 0, POLL_MS * 1000000L };
	int idle = 0;

	if ((*vm)->AttachCurrentThread(vm, (void **)&env, &aa) != JNI_OK)
		return NULL;
	while (!c->stop) {
		if (c->fd < 0) {
			if (++idle >= RETRY_POLLS) {
				idle = 0;
				open_and_report(env, c);
			}
		}
		else if (c->key != NULL) {
			char *body;
			size_t len, pos = 0;
			int r = mc_take(c, &body, &len);
			/* each frame in order: "<flags> <length>\r\n<body>" */
			while (r == 1 && pos < len) {
				unsigned flags;
				int blen;
				char *nl = memchr(body + pos, '\n', len - pos);
				size_t at = nl != NULL ? (size_t)(nl + 1 - body) : len;
				if (nl == NULL || sscanf(body + pos, "%u %d", &flags, &blen) != 2 || blen < 0
						|| (size_t)blen > len - at)
					break;
				if ((*env)->PushLocalFrame(env, 4) == 0) {
					jstring k = (*env)->NewStringUTF(env, c->key);
					jbyteArray b = (*env)->NewByteArray(env, (jsize)blen);
					if (k != NULL && b != NULL) {
						(*env)->SetByteArrayRegion(env, b, 0, (jsize)blen, (jbyte *)body + at);
						(*env)->CallVoidMethod(env, c->self, c->received, k, b, (jint)flags);
					}
					(*env)->PopLocalFrame(env, NULL);
				}
				if ((*env)->ExceptionCheck(env)) {
					(*env)->ExceptionDescribe(env);
					(*env)->ExceptionClear(env);
				}
				pos = at + blen;
			}
			if (r == 1)
				free(body);
			else if (r < 0) {
				lost(env, c);
			}
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		if (!c->stop)
			nanosleep(&ts, NULL);
	}
	if (c->orphan)
		destroy(env, c);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* ---- natives of com.cyrero.todays.connector.MemcachedConnector ---- */

JNIEXPORT void JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_release(JNIEnv *env, jobject obj) {
	today_t *c = packet(env, obj);
	if (c == NULL)
		return;
	(*env)->CallVoidMethod(env, obj, c->setPacket, (jlong)0);
	c->stop = 1;
	if (c->started) {
		if (pthread_equal(pthread_self(), c->thread)) {
			/* a callback on the poll thread released it: the thread frees the state as it ends */
			c->orphan = 1;
			pthread_detach(c->thread);
			return;
		}
		pthread_join(c->thread, NULL);
	}
	destroy(env, c);
}

JNIEXPORT void JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_create(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	pthread_mutexattr_t attr;
	today_t *c;

	Java_com_cyrero_todays_connector_MemcachedConnector_release(env, obj);
	c = calloc(1, sizeof(today_t));
	if (c == NULL)
		return;
	c->fd = -1;
	(*env)->GetJavaVM(env, &c->vm);
	c->self = (*env)->NewGlobalRef(env, obj);
	c->stateChanged = (*env)->GetMethodID(env, cls, "fireStateChanged", "(ILjava/lang/String;)V");
	c->received = (*env)->GetMethodID(env, cls, "fireOnReceivedMessage", "(Ljava/lang/String;[BI)V");
	c->sent = (*env)->GetMethodID(env, cls, "fireOnSentMessage", "(Ljava/lang/String;[BI)V");
	c->peek = (*env)->GetMethodID(env, cls, "peek", "()Ljava/lang/Object;");
	c->sendTo = (*env)->GetMethodID(env, cls, "getMessageSendTo", "(Ljava/lang/Object;)Ljava/lang/String;");
	c->body = (*env)->GetMethodID(env, cls, "getMessageBody", "(Ljava/lang/Object;)[B");
	c->flags = (*env)->GetMethodID(env, cls, "getMessageFlags", "(Ljava/lang/Object;)I");
	c->popup = (*env)->GetMethodID(env, cls, "popup", "()V");
	c->deviceKey = (*env)->GetMethodID(env, cls, "getDeviceKey", "()Ljava/lang/String;");
	c->setPacket = (*env)->GetMethodID(env, cls, "setConnectPacket", "(J)V");
	pthread_mutex_init(&c->io, NULL);
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&c->send, &attr);
	pthread_mutexattr_destroy(&attr);
	(*env)->CallVoidMethod(env, obj, c->setPacket, (jlong)(intptr_t)c);
}

JNIEXPORT void JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_addServer(JNIEnv *env, jobject obj,
		jstring ip, jint port) {
	today_t *c = packet(env, obj);
	const char *s;
	if (c == NULL || ip == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, ip, NULL);
	pthread_mutex_lock(&c->io);
	free(c->host);
	c->host = strdup(s);
	c->port = port;
	pthread_mutex_unlock(&c->io);
	(*env)->ReleaseStringUTFChars(env, ip, s);
}

JNIEXPORT void JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_connect(JNIEnv *env, jobject obj) {
	today_t *c = packet(env, obj);
	if (c == NULL)
		return;
	pthread_mutex_lock(&c->io);
	if (c->fd < 0)
		net_open(c);
	pthread_mutex_unlock(&c->io);
}

JNIEXPORT jboolean JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_isConnect(JNIEnv *env, jobject obj) {
	today_t *c = packet(env, obj);
	return c != NULL && c->fd >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_fetch(JNIEnv *env, jobject obj) {
	today_t *c = packet(env, obj);
	if (c == NULL)
		return;
	if (c->key == NULL) {
		jstring k = (*env)->CallObjectMethod(env, obj, c->deviceKey);
		if ((*env)->ExceptionCheck(env))
			return;
		if (k != NULL) {
			const char *s = (*env)->GetStringUTFChars(env, k, NULL);
			if (valid_key(s))
				c->key = strdup(s);
			(*env)->ReleaseStringUTFChars(env, k, s);
		}
	}
	open_and_report(env, c);
	if (!c->started && !(*env)->ExceptionCheck(env))
		c->started = pthread_create(&c->thread, NULL, poll_main, c) == 0;
}

JNIEXPORT void JNICALL Java_com_cyrero_todays_connector_MemcachedConnector_notifySend(JNIEnv *env, jobject obj) {
	today_t *c = packet(env, obj);
	if (c != NULL)
		drain(env, c);
}
