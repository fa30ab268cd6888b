#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>
#include <pthread.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>

#define AGENT(n) Java_etta_net_sock_BridgeAgent_##n
#define A(n) JNIEXPORT JNICALL AGENT(n)
#define L(n) JNIEXPORT JNICALL Java_etta_net_sock_BridgeListener_##n
#define NSLOT 64
#define NCONN 4096

/* An agent group or a listener (lfd -1 for an agent). */
typedef struct {
	int used, shs, lfd, idle, aliveSec, aliveLen;
	char *alive;
} Slot;

/* Indexed by descriptor; ci -1 for a single-mode agent, idle -1 for the slot's default. */
typedef struct {
	int used, ci, idle, thr;
	time_t rx, tx;
} Conn;

static Slot slots[NSLOT];
static Conn conns[NCONN];
static FILE *logFile;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void logLine (const char *what, int ci, int fd) {
	char t[32];
	time_t now = time (NULL);

	if (!logFile)
		return;
	strftime (t, sizeof t, "%Y-%m-%d %H:%M:%S", localtime (&now));
	fprintf (logFile, "%s %s %d %d\n", t, what, ci, fd);
	fflush (logFile);
}

static int isSlot (int ci) {
	return ci >= 0 && ci < NSLOT && slots[ci].used;
}

static int isConn (int ci, int fd) {
	return fd >= 0 && fd < NCONN && conns[fd].used && conns[fd].ci == ci;
}

static int openSlot (int shs, int lfd) {
	int ci;

	pthread_mutex_lock (&lock);
	for (ci = 0; ci < NSLOT && slots[ci].used; ci++)
		;
	if (ci < NSLOT)
		slots[ci] = (Slot) {1, shs, lfd, 0, 0, 0, NULL};
	pthread_mutex_unlock (&lock);
	if (ci == NSLOT) {
		close (lfd);
		return -1;
	}
	logLine ("open", ci, lfd);
	return ci;
}

static int openSvr (int port, int shs) {
	int on = 1, fd = socket (AF_INET, SOCK_STREAM, 0);
	struct sockaddr_in a = {AF_INET, htons (port), {htonl (INADDR_ANY)}};

	if (fd < 0)
		return -1;
	setsockopt (fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if (bind (fd, (struct sockaddr *) &a, sizeof a) || listen (fd, SOMAXCONN)) {
		close (fd);
		return -1;
	}
	fcntl (fd, F_SETFL, O_NONBLOCK);
	return openSlot (shs, fd);
}

static int addConn (int ci, int fd) {
	if (fd >= NCONN) {
		close (fd);
		return -1;
	}
	conns[fd] = (Conn) {1, ci, -1, -1, time (NULL), time (NULL)};
	return fd;
}

static int closeConn (int ci, int fd) {
	if (!isConn (ci, fd))
		return -1;
	conns[fd].used = 0;
	close (fd);
	logLine ("close", ci, fd);
	return 0;
}

static int shutdownSlot (int ci) {
	int fd;

	if (!isSlot (ci))
		return -1;
	for (fd = 0; fd < NCONN; fd++)
		closeConn (ci, fd);
	close (slots[ci].lfd);
	free (slots[ci].alive);
	slots[ci].used = 0;
	logLine ("shutdown", ci, -1);
	return 0;
}

static int connectTo (JNIEnv *e, int ci, jstring ip, int port, int ms) {
	int fd, ok, err = 1;
	socklen_t n = sizeof err;
	const char *s;
	struct sockaddr_in a = {AF_INET, htons (port)};
	struct pollfd p;

	if ((ci >= 0 && !isSlot (ci)) || !ip)
		return -1;
	s = (*e)->GetStringUTFChars (e, ip, NULL);
	ok = inet_pton (AF_INET, s, &a.sin_addr) == 1;
	(*e)->ReleaseStringUTFChars (e, ip, s);
	if (ok && (fd = socket (AF_INET, SOCK_STREAM, 0)) >= 0) {
		fcntl (fd, F_SETFL, O_NONBLOCK);
		if (connect (fd, (struct sockaddr *) &a, sizeof a) == 0)
			err = 0;
		else if (errno == EINPROGRESS) {
			p = (struct pollfd) {fd, POLLOUT};
			if (poll (&p, 1, ms) == 1)
				getsockopt (fd, SOL_SOCKET, SO_ERROR, &err, &n);
		}
		if (err)
			close (fd);
	}
	if (err) {
		logLine ("connect failed", ci, -1);
		return -1;
	}
	fcntl (fd, F_SETFL, 0);
	logLine ("connect", ci, fd);
	return addConn (ci, fd);
}

static int acceptAll (int ci, int ms, int *got) {
	int fd, n = 0;
	struct pollfd p;

	if (!isSlot (ci) || slots[ci].lfd < 0)
		return -1;
	p = (struct pollfd) {slots[ci].lfd, POLLIN};
	if (poll (&p, 1, ms) < 1)
		return 0;
	while (n < NCONN && (fd = accept (p.fd, NULL, NULL)) >= 0) {
		if (addConn (ci, fd) >= 0) {
			got[n++] = fd;
			logLine ("accept", ci, fd);
		}
	}
	return n;
}

/* On Shs, behind a 4-byte big-endian size. */
static int sendAll (int fd, int shs, const char *data, int n) {
	int h = shs ? 4 : 0, done = 0, r = 0;
	unsigned char *b = malloc (n + h);

	if (!b)
		return -1;
	if (shs) {
		b[0] = n >> 24;
		b[1] = n >> 16;
		b[2] = n >> 8;
		b[3] = n;
	}
	memcpy (b + h, data, n);
	while (done < n + h && (r = send (fd, b + done, n + h - done, MSG_NOSIGNAL)) > 0)
		done += r;
	free (b);
	if (done < n + h)
		return -1;
	conns[fd].tx = time (NULL);
	return n;
}

static int writeConn (JNIEnv *e, int ci, int fd, jbyteArray data) {
	int r;
	jbyte *b;

	if (!isConn (ci, fd) || !data)
		return -1;
	b = (*e)->GetByteArrayElements (e, data, NULL);
	r = sendAll (fd, ci >= 0 && slots[ci].shs, (char *) b, (*e)->GetArrayLength (e, data));
	(*e)->ReleaseByteArrayElements (e, data, b, JNI_ABORT);
	return r;
}

/* One receive, or on Shs one whole message. */
static jbyteArray readConn (JNIEnv *e, int ci, int fd) {
	int n, len = 65536, shs = ci >= 0 && slots[ci].shs;
	unsigned char h[4], *b;
	jbyteArray r = NULL;

	if (!isConn (ci, fd))
		return NULL;
	if (shs) {
		n = recv (fd, h, 4, MSG_WAITALL);
		if (n != 4)
			return n < 0 && errno == EAGAIN ? (*e)->NewByteArray (e, 0) : NULL;
		len = h[0] << 24 | h[1] << 16 | h[2] << 8 | h[3];
	}
	if (len < 0 || !(b = malloc ((size_t) len + 1)))
		return NULL;
	n = recv (fd, b, len, shs ? MSG_WAITALL : 0);
	if (shs ? n == len : n > 0) {
		r = (*e)->NewByteArray (e, n);
		(*e)->SetByteArrayRegion (e, r, 0, n, (jbyte *) b);
		conns[fd].rx = time (NULL);
	} else if (n < 0 && errno == EAGAIN)
		r = (*e)->NewByteArray (e, 0);
	free (b);
	return r;
}

static void timers (int fd) {
	time_t now = time (NULL);
	Conn *c = &conns[fd];
	Slot *s = c->ci >= 0 ? &slots[c->ci] : NULL;
	int idle = c->idle >= 0 ? c->idle : s ? s->idle : 0;

	if (idle > 0 && now - c->rx >= idle) {
		shutdown (fd, SHUT_RDWR);
		c->idle = 0;
		logLine ("idle timeout", c->ci, fd);
	}
	if (s && s->aliveSec > 0 && s->alive && now - c->tx >= s->aliveSec && sendAll (fd, s->shs, s->alive, s->aliveLen) >= 0)
		logLine ("alive packet", c->ci, fd);
}

/* Ready connections of slot ci, or connection one alone; thr >= 0 claims them for that worker. */
static int selectConns (int ci, int thr, int one, int ms, int *got) {
	int fd, i, n = 0, k = 0;
	struct pollfd p[NCONN];

	if (one >= 0 ? !isConn (ci, one) : !isSlot (ci))
		return -1;
	for (fd = 0; fd < NCONN; fd++)
		if (isConn (ci, fd) && (one < 0 || fd == one) && (thr < 0 || conns[fd].thr < 0 || conns[fd].thr == thr)) {
			timers (fd);
			p[n++] = (struct pollfd) {fd, POLLIN};
		}
	if (poll (p, n, ms < 0 || ms > 1000 ? 1000 : ms) <= 0)
		return 0;
	pthread_mutex_lock (&lock);
	for (i = 0; i < n; i++) {
		fd = p[i].fd;
		if (!p[i].revents || !isConn (ci, fd) || (thr >= 0 && conns[fd].thr >= 0 && conns[fd].thr != thr))
			continue;
		if (thr >= 0)
			conns[fd].thr = thr;
		got[k++] = fd;
	}
	pthread_mutex_unlock (&lock);
	return k;
}

static jintArray ints (JNIEnv *e, int *v, int n) {
	jintArray a;

	if (n < 0)
		return NULL;
	a = (*e)->NewIntArray (e, n);
	(*e)->SetIntArrayRegion (e, a, 0, n, v);
	return a;
}

static int setOpt (int ci, int fd, int level, int name, int v) {
	return isConn (ci, fd) && !setsockopt (fd, level, name, &v, sizeof v) ? 0 : -1;
}

/* The listener natives that do what an agent native does call it. */
jint A(prepareLog) (JNIEnv *e, jobject o, jstring name) {
	const char *s = name ? (*e)->GetStringUTFChars (e, name, NULL) : NULL;
	FILE *f = s ? fopen (s, "a") : NULL;

	if (s)
		(*e)->ReleaseStringUTFChars (e, name, s);
	if (!f)
		return -1;
	if (logFile)
		fclose (logFile);
	logFile = f;
	return 0;
}

jint A(openAgent) (JNIEnv *e, jobject o) { return openSlot (0, -1); }
jint A(openAgentShs) (JNIEnv *e, jobject o) { return openSlot (1, -1); }
jint A(shutdownAgent) (JNIEnv *e, jobject o, jint ci) { return shutdownSlot (ci); }

jint A(optAgentBlocking) (JNIEnv *e, jobject o, jint ci, jint fd, jint flag) {
	return isConn (ci, fd) && !fcntl (fd, F_SETFL, flag ? 0 : O_NONBLOCK) ? 0 : -1;
}

jint A(optAgentSendbufSize) (JNIEnv *e, jobject o, jint ci, jint fd, jint size) { return setOpt (ci, fd, SOL_SOCKET, SO_SNDBUF, size); }
jint A(optAgentRecvbufSize) (JNIEnv *e, jobject o, jint ci, jint fd, jint size) { return setOpt (ci, fd, SOL_SOCKET, SO_RCVBUF, size); }
jint A(optAgentNagle) (JNIEnv *e, jobject o, jint ci, jint fd, jint flag) { return setOpt (ci, fd, IPPROTO_TCP, TCP_NODELAY, !flag); }
jint A(optAgentKeepalive) (JNIEnv *e, jobject o, jint ci, jint fd, jint flag) { return setOpt (ci, fd, SOL_SOCKET, SO_KEEPALIVE, flag); }

jint A(optAgentLinger) (JNIEnv *e, jobject o, jint ci, jint fd, jint onoff, jint sec) {
	struct linger l = {onoff, sec};

	return isConn (ci, fd) && !setsockopt (fd, SOL_SOCKET, SO_LINGER, &l, sizeof l) ? 0 : -1;
}

jint A(closeAgent) (JNIEnv *e, jobject o, jint ci, jint fd) { return closeConn (ci, fd); }
jint A(connectAgent) (JNIEnv *e, jobject o, jint ci, jstring ip, jint port, jint ms) { return ci < 0 ? -1 : connectTo (e, ci, ip, port, ms); }

jint A(setAgentIdleTimeout) (JNIEnv *e, jobject o, jint ci, jint sec) {
	if (!isSlot (ci))
		return -1;
	slots[ci].idle = sec;
	return 0;
}

jint A(setAlivePacket) (JNIEnv *e, jobject o, jint ci, jbyteArray data) {
	int n;

	if (!isSlot (ci) || !data)
		return -1;
	n = (*e)->GetArrayLength (e, data);
	free (slots[ci].alive);
	slots[ci].alive = malloc (n + 1);
	slots[ci].aliveLen = n;
	(*e)->GetByteArrayRegion (e, data, 0, n, (jbyte *) slots[ci].alive);
	return 0;
}

jint A(setAliveTimeout) (JNIEnv *e, jobject o, jint ci, jint sec) {
	if (!isSlot (ci))
		return -1;
	slots[ci].aliveSec = sec;
	return 0;
}

jintArray A(selectAgent) (JNIEnv *e, jobject o, jint ci, jint ms) {
	int got[NCONN];

	return ints (e, got, selectConns (ci, -1, -1, ms, got));
}

jbyteArray A(readAgent) (JNIEnv *e, jobject o, jint ci, jint fd) { return readConn (e, ci, fd); }
jint A(writeAgent) (JNIEnv *e, jobject o, jint ci, jint fd, jbyteArray data) { return writeConn (e, ci, fd, data); }
jint A(connectAgentSingle) (JNIEnv *e, jobject o, jint ci, jstring ip, jint port, jint ms) { return connectTo (e, -1, ip, port, ms); }

jint A(setAgentSingleIdleTimeout) (JNIEnv *e, jobject o, jint ci, jint fd, jint sec) {
	if (!isConn (ci, fd))
		return -1;
	conns[fd].idle = sec;
	return 0;
}

jintArray A(selectAgentSingle) (JNIEnv *e, jobject o, jint ci, jint fd, jint ms) {
	int got[1];

	return ints (e, got, fd < 0 ? -1 : selectConns (ci, -1, fd, ms, got));
}

jbyteArray A(readAgentSingle) (JNIEnv *e, jobject o, jint ci, jint fd) { return readConn (e, ci, fd); }
jint A(writeAgentSingle) (JNIEnv *e, jobject o, jint ci, jint fd, jbyteArray data) { return writeConn (e, ci, fd, data); }

jint L(prepareLog) (JNIEnv *e, jobject o, jstring name) { return AGENT(prepareLog) (e, o, name); }
jint L(openSvr) (JNIEnv *e, jobject o, jint port) { return openSvr (port, 0); }
jint L(openSvrShs) (JNIEnv *e, jobject o, jint port) { return openSvr (port, 1); }
jint L(shutdownSvr) (JNIEnv *e, jobject o, jint ci) { return shutdownSlot (ci); }
jint L(setBaseIdleTimeout) (JNIEnv *e, jobject o, jint ci, jint sec) { return AGENT(setAgentIdleTimeout) (e, o, ci, sec); }

jintArray L(acceptSvr) (JNIEnv *e, jobject o, jint ci, jint ms) {
	int got[NCONN];

	return ints (e, got, acceptAll (ci, ms, got));
}

jint L(optSvrBlocking) (JNIEnv *e, jobject o, jint ci, jint fd, jint f) { return AGENT(optAgentBlocking) (e, o, ci, fd, f); }
jint L(optSvrSendbufSize) (JNIEnv *e, jobject o, jint ci, jint fd, jint v) { return AGENT(optAgentSendbufSize) (e, o, ci, fd, v); }
jint L(optSvrRecvbufSize) (JNIEnv *e, jobject o, jint ci, jint fd, jint v) { return AGENT(optAgentRecvbufSize) (e, o, ci, fd, v); }
jint L(optSvrNagle) (JNIEnv *e, jobject o, jint ci, jint fd, jint f) { return AGENT(optAgentNagle) (e, o, ci, fd, f); }
jint L(optSvrKeepalive) (JNIEnv *e, jobject o, jint ci, jint fd, jint f) { return AGENT(optAgentKeepalive) (e, o, ci, fd, f); }
jint L(optSvrLinger) (JNIEnv *e, jobject o, jint ci, jint fd, jint f, jint s) { return AGENT(optAgentLinger) (e, o, ci, fd, f, s); }
jint L(setSvrIdleTimeout) (JNIEnv *e, jobject o, jint ci, jint fd, jint sec) { return AGENT(setAgentSingleIdleTimeout) (e, o, ci, fd, sec); }
jint L(closeSvr) (JNIEnv *e, jobject o, jint ci, jint fd) { return closeConn (ci, fd); }

jintArray L(selectSvr) (JNIEnv *e, jobject o, jint ci, jint thr, jint ms) {
	int got[NCONN];

	return ints (e, got, thr < 0 ? -1 : selectConns (ci, thr, -1, ms, got));
}

jint L(writeSvr) (JNIEnv *e, jobject o, jint ci, jint fd, jbyteArray data) { return writeConn (e, ci, fd, data); }
jbyteArray L(readSvr) (JNIEnv *e, jobject o, jint ci, jint fd) { return readConn (e, ci, fd); }

jboolean L(peepSvr) (JNIEnv *e, jobject o, jint ci, jint fd, jint size) {
	int n = 0;

	return isConn (ci, fd) && !ioctl (fd, FIONREAD, &n) && n >= size;
}

/* Serves the listener until it is closed, in slices of 100 ms; a callback's exception ends it. */
void L(bridgeJniCallback) (JNIEnv *e, jobject o) {
	jclass c = (*e)->GetObjectClass (e, o);
	jmethodID opened = (*e)->GetMethodID (e, c, "openChannelFromBridge", "(I)I");
	jmethodID received = (*e)->GetMethodID (e, c, "receivDataFromBridge", "(I[BI)V");
	jmethodID closed = (*e)->GetMethodID (e, c, "closeChannelFromBridge", "(I)I");
	int ci = (*e)->GetIntField (e, o, (*e)->GetFieldID (e, c, "classIndex", "I"));
	int got[NCONN], i, n;
	jbyteArray d;

	while (isSlot (ci) && !(*e)->ExceptionCheck (e)) {
		n = acceptAll (ci, 0, got);
		for (i = 0; i < n && !(*e)->ExceptionCheck (e); i++)
			(*e)->CallIntMethod (e, o, opened, got[i]);
		n = selectConns (ci, -1, -1, 100, got);
		for (i = 0; i < n && !(*e)->ExceptionCheck (e); i++) {
			if (!(d = readConn (e, ci, got[i]))) {
				(*e)->CallIntMethod (e, o, closed, got[i]);
				closeConn (ci, got[i]);
			} else if ((*e)->GetArrayLength (e, d) > 0)
				(*e)->CallVoidMethod (e, o, received, got[i], d, (*e)->GetArrayLength (e, d));
			(*e)->DeleteLocalRef (e, d);
		}
	}
}
