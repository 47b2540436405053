package com.alnolix.pclservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclNativeLinker;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * PCL service. connectPcl() starts the driver of the activated companion (BluetoothThread,
 * UsbThread, or IpTerminalThread on IP_TERMINAL_PORT for an IP terminal), which serves the terminal
 * link on the local socket "127.0.0.1.5184", and attaches to that socket as the link's client:
 * while attached the state is CONNECTED (broadcast
 * STATE_CHANGED). A dynamic bridge is a TCP listener on a loopback port whose client is relayed to
 * the terminal link, byte for byte. The TMS calls answer as the terminal side: its TMS parameters
 * are kept in the service's preferences, and an update calls the TMS server they name.
 */
public class PclService extends BluetoothService {
    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
    public static final String EXTRA_STATE = "state";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_DISCONNECTED = "DISCONNECTED";
    /** TCP port on which an IP terminal calls back when asked to connect (SendConnectIpTerminals) */
    public static final int IP_TERMINAL_PORT = 5188;
    /** Preferences of the terminal side's TMS parameters (keys Target, Port, SslProfile, Logon, NetworkType, Version) */
    public static final String TMS_PREFERENCES = "com.alnolix.pclservicelib.TMS";

    static final String TAG = "PCLSERVICELIB_2.23.00";
    private static final String LINK_SOCKET = "127.0.0.1.5184";
    private static final int MAX_BRIDGES = 8;
    private static final int DEFAULT_TMS_VERSION = 0x10000;
    private static final long DEFAULT_UPDATE_TIMEOUT = 30000;
    private static final int NOTIFICATION_ID = 5184;

    private final PclBinder mBinder = new PclBinder(this);
    private final Map<Integer, Bridge> mBridges = new HashMap<>();
    private HandlerThread mDriverLooper;
    private ComDriverThread mDriver;
    private LinkThread mLink;
    private SendConnectIpTerminals mSendConnect;
    private volatile Socket mBridgeClient;
    private volatile int mExchangeWaitTime1us = 10000;
    private volatile boolean mLinkUp = false;
    private volatile boolean mDestroyed = false;
    private boolean mIpTerminal = false;
    private boolean mForeground = false;

    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ComDriverThread driver = mDriver;
            if (driver instanceof UsbThread) {
                ((UsbThread) driver).onUsbDeviceDetached(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = manager != null ? manager.getAdapter() : null;
        mDriverLooper = new HandlerThread("PclServiceDrivers");
        mDriverLooper.start();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUsbDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbDetachReceiver, filter);
        }
    }

    /**
     * Extras: PACKAGE_NAME and FILE_NAME (the pairing file; none: the one last activated),
     * IS_IP_TERMINAL (1: the activated companion is an IP terminal) and FOREGROUND.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String packageName = intent.getStringExtra("PACKAGE_NAME");
        mPclUtil = new PclUtilities(this, packageName != null ? packageName : getPackageName(), intent.getStringExtra("FILE_NAME"));
        mIpTerminal = intent.getIntExtra("IS_IP_TERMINAL", 0) == 1;
        mForeground = intent.getBooleanExtra("FOREGROUND", false);
        if (mForeground) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel("pcl", "PCL", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, "pcl");
            } else {
                builder = new Notification.Builder(this);
            }
            startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle("PCL").build());
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnectPcl();
        removeBridges();
        if (mForeground) {
            stopForeground(true);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        disconnectPcl();
        removeBridges();
        unregisterReceiver(mUsbDetachReceiver);
        mDriverLooper.quitSafely();
        super.onDestroy();
    }

    /** @return true while the terminal link is attached */
    public boolean isConnected() {
        return mLinkUp;
    }

    /**
     * Starts the link to the activated companion: its driver and the client of the driver's local
     * socket; for an IP terminal, the requests that ask it to connect back.
     */
    public synchronized void connectPcl() {
        if (mDriver != null || mLink != null || mSendConnect != null) {
            PclLog.d(TAG, "connectPcl: already started");
            return;
        }
        PclUtilities pclUtil = mPclUtil;
        if (pclUtil == null) {
            PclLog.w(TAG, "connectPcl: not bound");
            return;
        }
        if (mIpTerminal) {
            PclUtilities.IpTerminal terminal = pclUtil.getActivatedIpTerminal();
            if (terminal == null) {
                PclLog.w(TAG, "connectPcl: no IP terminal activated");
                return;
            }
            try {
                // the encoder of the connect requests
                PclNativeLinker.load(this, "pclconnect");
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                PclLog.e(TAG, e);
                return;
            }
            mSendConnect = new SendConnectIpTerminals(this, pclUtil, Build.MODEL, terminal.getIp(), terminal.getMac(), false);
            mSendConnect.start();
        }
        final boolean usb = pclUtil.isActivatedCompanionUsb();
        if (!mIpTerminal && !usb && mBtAdapter == null) {
            PclLog.w(TAG, "connectPcl: no Bluetooth adapter");
            return;
        }
        // ComDriverThread makes its Handler when built, so the driver is built on a looper thread.
        FutureTask<ComDriverThread> build = new FutureTask<>(() -> mIpTerminal ? new IpTerminalThread(this, IP_TERMINAL_PORT)
                : usb ? new UsbThread(this) : new BluetoothThread(this));
        new Handler(mDriverLooper.getLooper()).post(build);
        try {
            mDriver = build.get();
        } catch (Exception e) {
            PclLog.e(TAG, e);
            return;
        }
        mDriver.start();
        mLink = new LinkThread();
        mLink.start();
    }

    /** Stops the link: the driver, the local socket client and the connect requests. */
    public void disconnectPcl() {
        ComDriverThread driver;
        LinkThread link;
        SendConnectIpTerminals sendConnect;
        synchronized (this) {
            driver = mDriver;
            link = mLink;
            sendConnect = mSendConnect;
            mDriver = null;
            mLink = null;
            mSendConnect = null;
        }
        if (link != null) link.cancel();
        if (sendConnect != null) sendConnect.cancel();
        if (driver != null) {
            driver.cancel();
            try {
                driver.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (link != null) {
            try {
                link.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        setLinkUp(false);
    }

    /**
     * Relays a TCP listener on 127.0.0.1:port to the terminal link.
     *
     * @param withRemoteForwarding kept with the bridge; the bridge works the same either way
     * @return 0 ok, -1 no more bridges, -2 the port is bridged already, -3 thread creation failed,
     * -4 the listener cannot be opened, -5 the service is not started
     */
    public int addDynamicBridge(int port, int withRemoteForwarding) {
        if (mDestroyed) return -5;
        synchronized (mBridges) {
            if (mBridges.containsKey(port)) return -2;
            if (mBridges.size() >= MAX_BRIDGES) return -1;
            ServerSocket server;
            try {
                server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                PclLog.w(TAG, e);
                return -4;
            }
            Bridge bridge = new Bridge(server);
            try {
                bridge.start();
            } catch (Throwable t) {
                closeQuietly(server);
                return -3;
            }
            mBridges.put(port, bridge);
            PclLog.d(TAG, "bridge on port %d (remote forwarding %d)", port, withRemoteForwarding);
            return 0;
        }
    }

    /** Closes the bridge of port; @return false when there is none */
    public boolean removeDynamicBridge(int port) {
        Bridge bridge;
        synchronized (mBridges) {
            bridge = mBridges.remove(port);
        }
        if (bridge != null) bridge.cancel();
        return bridge != null;
    }

    private void removeBridges() {
        synchronized (mBridges) {
            for (Bridge bridge : mBridges.values()) bridge.cancel();
            mBridges.clear();
        }
    }

    /** The wait of the link's exchange loop, in microseconds (how often a detached link looks for the driver's socket). */
    public void setexchangeWaitTime1us(int waitTime1us) {
        mExchangeWaitTime1us = waitTime1us;
    }

    private void setLinkUp(boolean up) {
        synchronized (this) {
            if (mLinkUp == up) return;
            mLinkUp = up;
            if (mSendConnect != null) mSendConnect.setPclIsConnected(up);
        }
        PclLog.i(TAG, "PCL link " + (up ? STATE_CONNECTED : STATE_DISCONNECTED));
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, up ? STATE_CONNECTED : STATE_DISCONNECTED);
        sendBroadcast(intent);
    }

    /** Reads the terminal's TMS parameters into out; resp[0] 0: ok. */
    public boolean tmsReadParam(TmsParam out, byte[] resp) {
        SharedPreferences p = getSharedPreferences(TMS_PREFERENCES, Context.MODE_PRIVATE);
        out.set(p.getString("Target", null), p.getString("Port", null), p.getString("SslProfile", null),
                p.getString("Logon", ""), p.getInt("NetworkType", NetworkType.PCL.ordinal()), p.getInt("Version", DEFAULT_TMS_VERSION));
        resp[0] = 0;
        return true;
    }

    /** Writes the terminal's TMS parameters (its version stays); resp[0] 0: ok. */
    public boolean tmsWriteParam(TmsParam in, byte[] resp) {
        getSharedPreferences(TMS_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("Target", in.getTarget()).putString("Port", in.getPort())
                .putString("SslProfile", in.getSslProfile()).putString("Logon", in.getLogon())
                .putInt("NetworkType", in.getNetworkType()).commit();
        resp[0] = 0;
        return true;
    }

    public boolean doUpdate(byte[] resp) {
        return doUpdate(0, resp);
    }

    public boolean doUpdate(long timeout, byte[] resp) {
        TmsParam param = new TmsParam();
        tmsReadParam(param, resp);
        return doUpdate(param, timeout, resp);
    }

    /**
     * The terminal's update: it calls the TMS server of param (over the PCL link, the server runs
     * on this device, so on loopback), sends its logon and takes the server's one-byte status.
     *
     * @param timeout how long the server may take to answer, in ms (0: 30 s)
     * @return false when the server was not reached; else resp[0] holds its status (0: ok)
     */
    public boolean doUpdate(TmsParam param, long timeout, byte[] resp) {
        long deadline = System.currentTimeMillis() + (timeout > 0 ? timeout : DEFAULT_UPDATE_TIMEOUT);
        int port;
        try {
            port = Integer.parseInt(param.getPort());
        } catch (RuntimeException e) {
            PclLog.w(TAG, "doUpdate: no TMS port");
            return false;
        }
        while (System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket()) {
                InetAddress host = param.getNetworkType() == NetworkType.PCL.ordinal() || param.getTarget() == null
                        ? InetAddress.getLoopbackAddress() : InetAddress.getByName(param.getTarget());
                socket.connect(new InetSocketAddress(host, port), 1000);
                socket.setSoTimeout((int) Math.max(1000, deadline - System.currentTimeMillis()));
                OutputStream out = socket.getOutputStream();
                out.write(("UPDATE " + (param.getLogon() != null ? param.getLogon() : "") + "\n").getBytes("US-ASCII"));
                out.flush();
                int status = socket.getInputStream().read();
                if (status < 0) return false;
                resp[0] = (byte) status;
                PclLog.d(TAG, "doUpdate: status %d", status);
                return true;
            } catch (IOException e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        PclLog.w(TAG, "doUpdate: TMS server not reached");
        return false;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Client of the driver's local socket: attaches whenever the driver serves it, and relays what
     * the terminal sends to the current bridge client.
     */
    private class LinkThread extends Thread {
        private volatile boolean mStopping = false;
        private volatile LocalSocket mSocket;
        private volatile OutputStream mOut;

        LinkThread() {
            super("PclServiceLink");
        }

        void cancel() {
            mStopping = true;
            LocalSocket socket = mSocket;
            if (socket != null) {
                try {
                    socket.shutdownInput();
                } catch (IOException e) {
                    // closed below
                }
                closeQuietly(socket);
            }
            interrupt();
        }

        /** Sends bytes of the bridge client to the terminal; false when the link is down. */
        boolean write(byte[] buffer, int length) {
            OutputStream out = mOut;
            if (out == null) return false;
            try {
                out.write(buffer, 0, length);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            while (!mStopping) {
                LocalSocket socket = new LocalSocket();
                try {
                    socket.connect(new LocalSocketAddress(LINK_SOCKET));
                } catch (IOException e) {
                    closeQuietly(socket);
                    try {
                        sleep(Math.max(1, mExchangeWaitTime1us / 1000));
                    } catch (InterruptedException ie) {
                        break;
                    }
                    continue;
                }
                mSocket = socket;
                try {
                    InputStream in = socket.getInputStream();
                    mOut = socket.getOutputStream();
                    if (mStopping) break;
                    if (!driverServing()) {
                        // a session that is being torn down still had its socket open: wait for the next
                        closeQuietly(socket);
                        sleep(Math.max(1, mExchangeWaitTime1us / 1000));
                        continue;
                    }
                    setLinkUp(true);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        Socket client = mBridgeClient;
                        if (client != null) {
                            try {
                                client.getOutputStream().write(buffer, 0, n);
                            } catch (IOException e) {
                                closeQuietly(client);
                            }
                        }
                    }
                } catch (IOException e) {
                    PclLog.d(TAG, "link: " + e.getMessage());
                } catch (InterruptedException e) {
                    break;
                } finally {
                    mOut = null;
                    mSocket = null;
                    closeQuietly(socket);
                    closeQuietly(mBridgeClient);
                    setLinkUp(false);
                }
            }
        }
    }

    /** @return true while the driver's local socket server runs and is not being stopped */
    private boolean driverServing() {
        ComDriverThread driver = mDriver;
        if (driver == null) return mSendConnect != null;
        ComThread server = driver.mIpThread;
        return server != null && server.isAlive() && !server.mStopping.get();
    }

    /**
     * TCP listener of a dynamic bridge: one client at a time, relayed to the terminal link while
     * the link is up (a client that comes while it is down is closed at once).
     */
    private class Bridge extends Thread {
        private final ServerSocket mServer;

        Bridge(ServerSocket server) {
            super("PclServiceBridge-" + server.getLocalPort());
            mServer = server;
        }

        void cancel() {
            closeQuietly(mServer);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            while (!mServer.isClosed()) {
                Socket client;
                try {
                    client = mServer.accept();
                } catch (IOException e) {
                    break;
                }
                LinkThread link = mLink;
                if (link == null || !mLinkUp) {
                    closeQuietly(client);
                    continue;
                }
                mBridgeClient = client;
                try {
                    InputStream in = client.getInputStream();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (!link.write(buffer, n)) break;
                    }
                } catch (IOException e) {
                    // client gone
                } finally {
                    if (mBridgeClient == client) mBridgeClient = null;
                    closeQuietly(client);
                }
            }
        }
    }
}
