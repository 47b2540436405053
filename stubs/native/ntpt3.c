/*
 * Stand-in for the NTPT3 file-sharing engine (libntpt3, not available) that PCLFileSharing loads.
 * A folder plays the terminal's file system: the Java system property "ntpt3.terminal.dir"
 * (default <java.io.tmpdir>/ntpt3-terminal); the terminal is present while that folder exists.
 *  - StartServer(port, isNotNetwork, noResume): needs the terminal; opens the TMS listener on
 *    127.0.0.1:port (a terminal's update call, see PclService.doUpdate, gets one status byte
 *    after the session's pending packages are installed). noResume false keeps the packages of
 *    an aborted (shut down) session pending; true drops them.
 *  - Send/Get/List/Delete/DeletePackage act on the folder; a sent file is pending until the
 *    session is committed, installed offline, cancelled (removed) or the server is stopped with
 *    uninstall (removed). Installed files are listed in the terminal's INSTALL.LOG.
 *  - Suspend/Restart/Cancel/Commit/InstallOffline follow the session; StartEcho watches the
 *    terminal every min(delay, 250) ms and reports a lost terminal once, through
 *    PCLFileSharing.ntpt3EventError(-10006), the server being then disconnected.
 * Results: 0, -errno for system errors, or the PCLFileSharingResult codes.
 */
#include <jni.h>
#include <errno.h>
#include <dirent.h>
#include <fcntl.h>
#include <limits.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define R_OK_ 0
#define R_INTERNAL -10000
#define R_INVALID_PARAM -10001
#define R_COMMUNICATION -10005
#define R_TIMEOUT -10006
#define R_INVALID_PACKAGE -10010
#define R_NOTHING_TO_INSTALL -10013
#define R_INVALID_CALL -10016
#define R_REFUSED -10021
#define R_DISCONNECTED -20000
#define MAX_PENDING 256

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_root[PATH_MAX];
static int g_state = 0;              /* 0 disconnected, 1 connecting, 2 connected, 3 disconnecting */
static int g_listen_fd = -1;
static pthread_t g_accept_thread;
static char *g_pending[MAX_PENDING];
static int g_pending_count = 0;
static int g_suspended = 0;
static int g_aborted = 0;
static volatile int g_echo_running = 0;
static pthread_t g_echo_thread;
static int g_echo_period_ms = 250;
static jobject g_owner;              /* the PCLFileSharing instance, for ntpt3EventError */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { (void) reserved; g_vm = vm; return JNI_VERSION_1_6; }

static void read_root(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "ntpt3.terminal.dir"));
    if (v != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        snprintf(g_root, sizeof g_root, "%s", s);
        (*env)->ReleaseStringUTFChars(env, v, s);
    } else {
        jstring t = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "java.io.tmpdir"));
        const char *s = t ? (*env)->GetStringUTFChars(env, t, NULL) : "/tmp";
        snprintf(g_root, sizeof g_root, "%s/ntpt3-terminal", s);
        if (t) (*env)->ReleaseStringUTFChars(env, t, s);
    }
}

static int terminal_present(void) {
    struct stat st;
    return g_root[0] && stat(g_root, &st) == 0 && S_ISDIR(st.st_mode);
}

/* terminal path (relative to the folder, a leading '/' allowed, no "..") -> host path */
static int terminal_path(const char *rel, char *out, size_t size) {
    if (rel == NULL) return R_INVALID_PARAM;
    while (*rel == '/') rel++;
    const char *p = rel;
    while ((p = strstr(p, "..")) != NULL) {
        if ((p == rel || p[-1] == '/') && (p[2] == 0 || p[2] == '/')) return R_INVALID_PARAM;
        p += 2;
    }
    if ((size_t) snprintf(out, size, "%s/%s", g_root, rel) >= size) return R_INVALID_PARAM;
    return 0;
}

static const char *base_name(const char *path) {
    const char *b = strrchr(path, '/');
    return b ? b + 1 : path;
}

static int mkdirs(const char *dir) {
    char tmp[PATH_MAX];
    snprintf(tmp, sizeof tmp, "%s", dir);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') { *p = 0; if (mkdir(tmp, 0777) != 0 && errno != EEXIST) return -errno; *p = '/'; }
    }
    if (mkdir(tmp, 0777) != 0 && errno != EEXIST) return -errno;
    return 0;
}

static int copy_file(const char *from, const char *to) {
    int in = open(from, O_RDONLY);
    if (in < 0) return -errno;
    struct stat st;
    if (fstat(in, &st) == 0 && S_ISDIR(st.st_mode)) { close(in); return -EISDIR; }
    int out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    if (out < 0) { int e = -errno; close(in); return e; }
    char buf[65536];
    ssize_t n;
    int rc = 0;
    while ((n = read(in, buf, sizeof buf)) > 0) {
        if (write(out, buf, (size_t) n) != n) { rc = -errno; break; }
    }
    if (n < 0) rc = -errno;
    close(in);
    if (close(out) != 0 && rc == 0) rc = -errno;
    return rc;
}

static void pending_remove(const char *rel, int unlink_file) {
    for (int i = 0; i < g_pending_count; i++) {
        if (rel == NULL || strcmp(g_pending[i], rel) == 0) {
            if (unlink_file) { char path[PATH_MAX]; if (terminal_path(g_pending[i], path, sizeof path) == 0) unlink(path); }
            free(g_pending[i]);
            g_pending[i--] = g_pending[--g_pending_count];
        }
    }
}

static void pending_add(const char *rel) {
    pending_remove(rel, 0);
    if (g_pending_count < MAX_PENDING) g_pending[g_pending_count++] = strdup(rel);
}

/* installs the pending packages: one line each in INSTALL.LOG */
static int install_pending(const char *how) {
    if (g_pending_count == 0) return R_NOTHING_TO_INSTALL;
    char log[PATH_MAX];
    snprintf(log, sizeof log, "%s/INSTALL.LOG", g_root);
    FILE *f = fopen(log, "a");
    if (f == NULL) return -errno;
    for (int i = 0; i < g_pending_count; i++) fprintf(f, "%s %s\n", how, g_pending[i]);
    fclose(f);
    pending_remove(NULL, 0);
    g_suspended = 0;
    return 0;
}

static void *accept_loop(void *arg) {
    int fd = (int) (long) arg;
    for (;;) {
        int c = accept(fd, NULL, NULL);
        if (c < 0) { if (errno == EINTR) continue; break; }
        char line[256];
        ssize_t n = recv(c, line, sizeof line - 1, 0);
        unsigned char status = 1;
        if (n > 0 && strncmp(line, "UPDATE", 6) == 0) {
            pthread_mutex_lock(&g_lock);
            int rc = g_suspended ? R_INVALID_CALL : install_pending("update");
            pthread_mutex_unlock(&g_lock);
            status = (rc == 0 || rc == R_NOTHING_TO_INSTALL) ? 0 : 1;
        }
        send(c, &status, 1, MSG_NOSIGNAL);
        close(c);
    }
    return NULL;
}

static void close_listener(void) {
    if (g_listen_fd >= 0) {
        shutdown(g_listen_fd, SHUT_RDWR);
        close(g_listen_fd);
        pthread_join(g_accept_thread, NULL);
        g_listen_fd = -1;
    }
}

static void stop_echo(JNIEnv *env) {
    if (g_echo_running) {
        g_echo_running = 0;
        if (!pthread_equal(pthread_self(), g_echo_thread)) pthread_join(g_echo_thread, NULL);
    }
    if (g_owner != NULL && env != NULL) { (*env)->DeleteGlobalRef(env, g_owner); g_owner = NULL; }
}

static void *echo_loop(void *arg) {
    (void) arg;
    while (g_echo_running) {
        struct timespec ts = { g_echo_period_ms / 1000, (g_echo_period_ms % 1000) * 1000000L };
        nanosleep(&ts, NULL);
        if (!g_echo_running) break;
        pthread_mutex_lock(&g_lock);
        int lost = g_state == 2 && !terminal_present();
        if (lost) { g_state = 0; g_aborted = 1; }
        pthread_mutex_unlock(&g_lock);
        if (lost) {
            JNIEnv *env;
            if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) == 0) {
                jobject owner = g_owner;
                if (owner != NULL) {
                    jclass cls = (*env)->GetObjectClass(env, owner);
                    jmethodID m = (*env)->GetMethodID(env, cls, "ntpt3EventError", "(I)V");
                    if (m != NULL) (*env)->CallVoidMethod(env, owner, m, (jint) R_TIMEOUT);
                    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
                }
                (*g_vm)->DetachCurrentThread(g_vm);
            }
            g_echo_running = 0;
            break;
        }
    }
    return NULL;
}

#define FN(name) Java_com_alnolix_pclservice_PCLFileSharing_##name

JNIEXPORT jint JNICALL FN(NTPT3StartServer)(JNIEnv *env, jobject self, jint port, jboolean isNotNetwork, jboolean noResume) {
    (void) self; (void) isNotNetwork;
    pthread_mutex_lock(&g_lock);
    int rc = 0;
    if (g_state == 2) goto out;
    read_root(env);
    if (!terminal_present()) { rc = R_COMMUNICATION; goto out; }
    if (port <= 0 || port > 65535) { rc = R_INVALID_PARAM; goto out; }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) { rc = -errno; goto out; }
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((unsigned short) port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *) &a, sizeof a) != 0 || listen(fd, 4) != 0) { rc = -errno; close(fd); goto out; }
    if (pthread_create(&g_accept_thread, NULL, accept_loop, (void *) (long) fd) != 0) { close(fd); rc = R_INTERNAL; goto out; }
    g_listen_fd = fd;
    if (g_aborted && noResume) pending_remove(NULL, 0);
    g_aborted = 0;
    g_state = 2;
out:
    pthread_mutex_unlock(&g_lock);
    return rc;
}

JNIEXPORT jint JNICALL FN(NTPT3StopServer)(JNIEnv *env, jobject self, jboolean uninstall) {
    (void) self;
    stop_echo(env);
    pthread_mutex_lock(&g_lock);
    close_listener();
    if (uninstall) pending_remove(NULL, 1);
    g_suspended = 0;
    g_aborted = 0;
    g_state = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(NTPT3Shutdown)(JNIEnv *env, jobject self) {
    (void) self;
    stop_echo(env);
    pthread_mutex_lock(&g_lock);
    close_listener();
    if (g_state != 0) g_aborted = 1;
    g_state = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(NTPT3ServerState)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&g_lock);
    int s = g_state;
    pthread_mutex_unlock(&g_lock);
    return s;
}

JNIEXPORT jint JNICALL FN(NTPT3StartEcho)(JNIEnv *env, jobject self, jint delay) {
    if (g_state != 2) return R_INVALID_CALL;
    if (g_echo_running) return 0;
    stop_echo(env);
    g_owner = (*env)->NewGlobalRef(env, self);
    g_echo_period_ms = delay > 0 && delay < 250 ? delay : 250;
    g_echo_running = 1;
    if (pthread_create(&g_echo_thread, NULL, echo_loop, NULL) != 0) { g_echo_running = 0; return R_INTERNAL; }
    return 0;
}

JNIEXPORT jint JNICALL FN(NTPT3StopEcho)(JNIEnv *env, jobject self) {
    (void) self;
    stop_echo(env);
    return 0;
}

/* 0 when connected and the terminal is there; else the error (and the server is disconnected) */
static int check_connected(void) {
    if (g_state != 2) return R_DISCONNECTED;
    if (!terminal_present()) { g_state = 0; g_aborted = 1; return R_DISCONNECTED; }
    return 0;
}

#define UTF(js) ((js) ? (*env)->GetStringUTFChars(env, (js), NULL) : NULL)
#define UNUTF(js, s) do { if (s) (*env)->ReleaseStringUTFChars(env, (js), (s)); } while (0)

JNIEXPORT jint JNICALL FN(NTPT3SendFileToTelium)(JNIEnv *env, jobject self, jstring jfile, jstring jdir, jboolean compressed) {
    (void) self; (void) compressed; /* compression only shortens the transport */
    const char *file = UTF(jfile), *dir = UTF(jdir);
    char dest[PATH_MAX], rel[PATH_MAX];
    pthread_mutex_lock(&g_lock);
    int rc = check_connected();
    if (rc == 0 && (file == NULL || dir == NULL)) rc = R_INVALID_PARAM;
    if (rc == 0) rc = terminal_path(dir, dest, sizeof dest);
    if (rc == 0) rc = mkdirs(dest);
    if (rc == 0) {
        const char *d = dir; while (*d == '/') d++;
        snprintf(rel, sizeof rel, "%s%s%s", d, *d ? "/" : "", base_name(file));
        rc = terminal_path(rel, dest, sizeof dest);
    }
    if (rc == 0) rc = copy_file(file, dest);
    if (rc == 0) pending_add(rel);
    pthread_mutex_unlock(&g_lock);
    UNUTF(jfile, file); UNUTF(jdir, dir);
    return rc;
}

JNIEXPORT jint JNICALL FN(NTPT3GetFileFromTelium)(JNIEnv *env, jobject self, jstring jpath, jstring jdir) {
    (void) self;
    const char *path = UTF(jpath), *dir = UTF(jdir);
    char src[PATH_MAX], dest[PATH_MAX];
    pthread_mutex_lock(&g_lock);
    int rc = check_connected();
    if (rc == 0 && (path == NULL || dir == NULL)) rc = R_INVALID_PARAM;
    if (rc == 0) rc = terminal_path(path, src, sizeof src);
    if (rc == 0 && (size_t) snprintf(dest, sizeof dest, "%s/%s", dir, base_name(path)) >= sizeof dest) rc = R_INVALID_PARAM;
    if (rc == 0) rc = copy_file(src, dest);
    pthread_mutex_unlock(&g_lock);
    UNUTF(jpath, path); UNUTF(jdir, dir);
    return rc;
}

static int by_name(const void *a, const void *b) { return strcmp(*(char *const *) a, *(char *const *) b); }

JNIEXPORT jobjectArray JNICALL FN(NTPT3GetFileListFromTelium)(JNIEnv *env, jobject self, jstring jpath) {
    (void) self;
    const char *path = UTF(jpath);
    char dir[PATH_MAX];
    jobjectArray result = NULL;
    pthread_mutex_lock(&g_lock);
    DIR *d = NULL;
    if (check_connected() == 0 && path != NULL && terminal_path(path, dir, sizeof dir) == 0) d = opendir(dir);
    if (d != NULL) {
        char *names[1024];
        int n = 0;
        struct dirent *e;
        while ((e = readdir(d)) != NULL && n < 1024) {
            if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) names[n++] = strdup(e->d_name);
        }
        closedir(d);
        qsort(names, (size_t) n, sizeof names[0], by_name);
        jclass cls = (*env)->FindClass(env, "com/alnolix/pclservice/TeliumFile");
        jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;JZJ)V") : NULL;
        if (ctor != NULL) result = (*env)->NewObjectArray(env, n, cls, NULL);
        for (int i = 0; i < n; i++) {
            if (result != NULL) {
                char full[PATH_MAX];
                struct stat st;
                snprintf(full, sizeof full, "%s/%s", dir, names[i]);
                if (stat(full, &st) != 0) memset(&st, 0, sizeof st);
                jobject f = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, names[i]), (jlong) st.st_size,
                        (jboolean) S_ISDIR(st.st_mode), (jlong) st.st_mtime * 1000);
                (*env)->SetObjectArrayElement(env, result, i, f);
                (*env)->DeleteLocalRef(env, f);
            }
            free(names[i]);
        }
    }
    pthread_mutex_unlock(&g_lock);
    UNUTF(jpath, path);
    return result;
}

static int delete_path(JNIEnv *env, jstring jpath, int package_only) {
    const char *path = UTF(jpath);
    char full[PATH_MAX];
    pthread_mutex_lock(&g_lock);
    int rc = check_connected();
    if (rc == 0) rc = terminal_path(path, full, sizeof full);
    if (rc == 0) {
        struct stat st;
        if (stat(full, &st) != 0) rc = -errno;
        else if (S_ISDIR(st.st_mode)) rc = package_only ? R_INVALID_PACKAGE : (rmdir(full) == 0 ? 0 : -errno);
        else rc = unlink(full) == 0 ? 0 : -errno;
    }
    if (rc == 0) { const char *r = path; while (*r == '/') r++; pending_remove(r, 0); }
    pthread_mutex_unlock(&g_lock);
    UNUTF(jpath, path);
    return rc;
}

JNIEXPORT jint JNICALL FN(NTPT3DeleteFileFromTelium)(JNIEnv *env, jobject self, jstring jpath) {
    (void) self;
    return delete_path(env, jpath, 0);
}

JNIEXPORT jint JNICALL FN(NTPT3DeletePackageFromTelium)(JNIEnv *env, jobject self, jstring jpath) {
    (void) self;
    return delete_path(env, jpath, 1);
}

static int session(int what) {
    pthread_mutex_lock(&g_lock);
    int rc = check_connected();
    if (rc == 0) {
        switch (what) {
        case 0: rc = g_suspended ? R_INVALID_CALL : install_pending("commit"); break;
        case 1: rc = g_suspended ? R_INVALID_CALL : install_pending("offline"); break;
        case 2: if (g_pending_count == 0) rc = R_REFUSED; else g_suspended = 1; break;
        case 3: if (g_pending_count == 0) rc = R_REFUSED; else { pending_remove(NULL, 1); g_suspended = 0; } break;
        case 4: if (!g_suspended) rc = R_INVALID_CALL; else g_suspended = 0; break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return rc;
}

JNIEXPORT jint JNICALL FN(NTPT3ServerCommit)(JNIEnv *env, jobject self) { (void) env; (void) self; return session(0); }
JNIEXPORT jint JNICALL FN(NTPT3ServerInstallOffline)(JNIEnv *env, jobject self) { (void) env; (void) self; return session(1); }
JNIEXPORT jint JNICALL FN(NTPT3ServerSuspend)(JNIEnv *env, jobject self) { (void) env; (void) self; return session(2); }
JNIEXPORT jint JNICALL FN(NTPT3ServerCancel)(JNIEnv *env, jobject self) { (void) env; (void) self; return session(3); }
JNIEXPORT jint JNICALL FN(NTPT3ServerRestart)(JNIEnv *env, jobject self) { (void) env; (void) self; return session(4); }
