/*
 * Stand-in for the desktop PCL utilities library (Linux, loaded by PclUsbCommEndpoint through JNA;
 * the vendor's binary cannot be had). It lists the stand-in USB terminals named by the environment
 * variable PCL_USB_DEVICES, "name@port[,name@port...]": each is a terminal stand-in listening on
 * loopback at that TCP port. Activating one records its port in the process environment
 * (PCL_USB_ACTIVE_PORT), where the PCLService stand-in finds it, as the real pair shares a
 * properties file.
 * Status codes as PclUsbCommEndpoint reads them: 1 success, 2 not enough memory, 0 name is null,
 * 4 nothing read (no such device).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PORT_SIZE 16
#define MAX_NAME_SIZE 248
#define MAX_DEVICES 16

typedef struct {
    char szPort[PORT_SIZE];
    int fActivated;
    char szName[MAX_NAME_SIZE];
    char szSymbPort[PORT_SIZE];
} UsbCompanionInfo;

typedef struct {
    char name[MAX_NAME_SIZE];
    int tcpPort;
} Device;

/* Reads PCL_USB_DEVICES into devices; returns their number. */
static int listDevices(Device *devices) {
    const char *env = getenv("PCL_USB_DEVICES");
    int n = 0;
    if (env == NULL) return 0;
    char *copy = strdup(env), *save = NULL;
    for (char *entry = strtok_r(copy, ",", &save); entry != NULL && n < MAX_DEVICES; entry = strtok_r(NULL, ",", &save)) {
        char *at = strrchr(entry, '@');
        if (at == NULL || at == entry) continue;
        int port = atoi(at + 1);
        if (port <= 0 || port > 65535) continue;
        *at = '\0';
        snprintf(devices[n].name, MAX_NAME_SIZE, "%s", entry);
        devices[n].tcpPort = port;
        n++;
    }
    free(copy);
    return n;
}

static int activePort(void) {
    const char *active = getenv("PCL_USB_ACTIVE_PORT");
    return active != NULL ? atoi(active) : 0;
}

/* info NULL or *size too small: only *size and *count are set (2). */
int getUSBDevices(UsbCompanionInfo *info, int *size, int *count) {
    Device devices[MAX_DEVICES];
    int n = listDevices(devices);
    int needed = n * (int) sizeof(UsbCompanionInfo);
    int given = *size;
    *size = needed;
    *count = n;
    if (n == 0) return 1;
    if (info == NULL || given < needed) return 2;
    for (int i = 0; i < n; i++) {
        memset(&info[i], 0, sizeof(UsbCompanionInfo));
        snprintf(info[i].szPort, PORT_SIZE, "ttyACM%d", i);
        snprintf(info[i].szSymbPort, PORT_SIZE, "pcl%d", i);
        snprintf(info[i].szName, MAX_NAME_SIZE, "%s", devices[i].name);
        info[i].fActivated = devices[i].tcpPort == activePort();
    }
    return 1;
}

int activateUSBDevice(const char *szPort) {
    Device devices[MAX_DEVICES];
    if (szPort == NULL) return 0;
    int n = listDevices(devices);
    for (int i = 0; i < n; i++) {
        char port[PORT_SIZE];
        snprintf(port, PORT_SIZE, "ttyACM%d", i);
        if (strcmp(port, szPort) == 0) {
            char value[8];
            snprintf(value, sizeof value, "%d", devices[i].tcpPort);
            setenv("PCL_USB_ACTIVE_PORT", value, 1);
            return 1;
        }
    }
    return 4;
}
