/*
 * Stand-in for the desktop PCL service library (Linux, loaded by PclUsbCommEndpoint through JNA;
 * the vendor's binary cannot be had). A dynamic bridge is a TCP listener on 127.0.0.1:port whose
 * clients are relayed, byte for byte, to the activated USB terminal. The terminal is a loopback
 * stand-in whose TCP port the PclUtilities stand-in recorded in PCL_USB_ACTIVE_PORT when it
 * activated the device; a client that comes while no terminal answers is closed at once.
 * addDynamicBridge returns 0 ok, -1 no more bridges, -2 bridge exists, -3 thread creation failed,
 * -4 listener cannot be opened, -5 service not started.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_BRIDGES 8

typedef struct {
    int used;
    int port;
    int listenFd;
    volatile int clientFd;
    volatile int deviceFd;
    pthread_t thread;
} Bridge;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started = 0;
static Bridge bridges[MAX_BRIDGES];

static int connectDevice(void) {
    const char *active = getenv("PCL_USB_ACTIVE_PORT");
    int port = active != NULL ? atoi(active) : 0;
    if (port <= 0) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

/* Copies what is readable on from to to; returns 0 when from is closed or either side fails. */
static int pump(int from, int to) {
    char buffer[8192];
    ssize_t n = read(from, buffer, sizeof buffer);
    if (n <= 0) return 0;
    for (ssize_t done = 0; done < n;) {
        ssize_t w = write(to, buffer + done, (size_t) (n - done));
        if (w <= 0) return 0;
        done += w;
    }
    return 1;
}

static void *serve(void *arg) {
    Bridge *b = (Bridge *) arg;
    for (;;) {
        int client = accept(b->listenFd, NULL, NULL);
        if (client < 0) {
            if (errno == EINTR) continue;
            break; /* listener closed: the bridge is removed */
        }
        int device = connectDevice();
        if (device < 0) {
            close(client);
            continue;
        }
        b->clientFd = client;
        b->deviceFd = device;
        struct pollfd fds[2] = {{client, POLLIN, 0}, {device, POLLIN, 0}};
        for (;;) {
            if (poll(fds, 2, -1) < 0) {
                if (errno == EINTR) continue;
                break;
            }
            if (fds[0].revents && !pump(client, device)) break;
            if (fds[1].revents && !pump(device, client)) break;
        }
        pthread_mutex_lock(&lock);
        b->clientFd = -1;
        b->deviceFd = -1;
        pthread_mutex_unlock(&lock);
        close(client);
        close(device);
    }
    return NULL;
}

int startPclService(void) {
    pthread_mutex_lock(&lock);
    started = 1;
    pthread_mutex_unlock(&lock);
    return 1;
}

int stopPclService(void) {
    Bridge stopping[MAX_BRIDGES];
    int n = 0;
    pthread_mutex_lock(&lock);
    started = 0;
    for (int i = 0; i < MAX_BRIDGES; i++) {
        if (!bridges[i].used) continue;
        shutdown(bridges[i].listenFd, SHUT_RDWR);
        if (bridges[i].clientFd >= 0) shutdown(bridges[i].clientFd, SHUT_RDWR);
        if (bridges[i].deviceFd >= 0) shutdown(bridges[i].deviceFd, SHUT_RDWR);
        stopping[n++] = bridges[i];
        bridges[i].used = 0;
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) {
        pthread_join(stopping[i].thread, NULL);
        close(stopping[i].listenFd);
    }
    return 1;
}

int addDynamicBridge(int port, int timeOut) {
    (void) timeOut;
    int result;
    pthread_mutex_lock(&lock);
    int slot = -1;
    if (!started) {
        result = -5;
        goto done;
    }
    for (int i = 0; i < MAX_BRIDGES; i++) {
        if (bridges[i].used && bridges[i].port == port) {
            result = -2;
            goto done;
        }
        if (!bridges[i].used && slot < 0) slot = i;
    }
    if (slot < 0) {
        result = -1;
        goto done;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) != 0
            || bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 4) != 0) {
        if (fd >= 0) close(fd);
        result = -4;
        goto done;
    }
    Bridge *b = &bridges[slot];
    b->port = port;
    b->listenFd = fd;
    b->clientFd = -1;
    b->deviceFd = -1;
    if (pthread_create(&b->thread, NULL, serve, b) != 0) {
        close(fd);
        result = -3;
        goto done;
    }
    b->used = 1;
    result = 0;
done:
    pthread_mutex_unlock(&lock);
    return result;
}
