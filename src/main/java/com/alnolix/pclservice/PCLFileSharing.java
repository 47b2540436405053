package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * PCL File Sharing class.
 *
 *<ul>
 *<li> Start the server and connect the client on the terminal.</li>
 *<li> Download/Send files with the terminal.</li>
 *<li> Manage terminal download queue.</li>
 *<li> Stop the server.</li>
 *</ul>
 *
 * @hide
 *
 */
public class PCLFileSharing {


    private static final String TAG = "PCL_FILE_SHARING";
    public static final String NTPT3_EVENT_INTENT = "com.alnolix.pclservice.intent.action.NTPT3";
    public static final String NTPT3_EVENT_ERROR_EXTRA = "ERROR";
    public static final String NTPT3_EVENT_END_EXTRA = "END";

    static {
        // Loaded when the class is initialized, before any NTPT3 native method can run.
        System.loadLibrary("ntpt3");
    }

    private PclService mPclService = null;
    private TmsParam mTmsSaveParameters = null;
    /**
     * Guards syncPclState. onServiceConnected sets it, and the LLT and update start threads
     * consume and reset it.
     */
    private final Object syncPclStateLock = new Object();
    private boolean syncPclState = false;
    private boolean mBound = false;
    private Context mContext = null;
    private BroadcastReceiver mUsbReceiver = null;
    /**
     * Passed to NTPT3StartEcho after operations; its unit is defined by the native side.
     */
    private static final int ECHODELAY = 5000;

    PclUtilities mPclUtil;

    private PclServiceConnection mServiceConnection;

    /**
     * Initialization-on-demand holder: the instance is created on the first getSharedInstance
     * call, and class initialization makes that creation thread-safe.
     */
    private static class Holder {
        private static final PCLFileSharing pclFileSharing = new PCLFileSharing();
    }

    private PCLFileSharing() {
    }

    /**
     * Get ip address
     *
     * @param useIPv4 true to return the first IPv4 address, false for the first IPv6 address
     * @return the address, or an empty string if none was found
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are scanned in enumeration order, and the first
            // non-loopback match of the requested family wins.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        // A null host address ends the whole scan, and the method returns "".
                        if (sAddr == null)
                            throw new Exception("Host Address is null");

                        // A colon marks an IPv6 address, since IPv4 text never contains one.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Example: "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PclLog.e(TAG, ex);
        }
        // Also reached when no address of the requested family exists or any exception is thrown.
        return "";
    }

    /**
     * Get an instance (singleton)
     *
     * @return PCLFileSharing
     */
    public static PCLFileSharing getSharedInstance() {
        return Holder.pclFileSharing;
    }

    /**
     * Initialize PCL File Sharing
     *
     * @param context Application context
     * @deprecated does nothing
     */
    @Deprecated
    public void init(Context context) {
    }


    private void initPclService(Context context) {
        if (!mBound) {
            PclLog.d(TAG, "initPclService");
            mServiceConnection = new PclServiceConnection();
            // mBound records bindService's return value. releasePclService unbinds only when it is
            // true, and uses mContext, which must be the context bound here.
            mBound = context.bindService(new Intent(context, PclService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            }
    }


    private void releasePclService() {
        if (mBound) {
            PclLog.d(TAG, "releaseService");
            // mContext must still be set here; shutdown clears it only after unbinding.
            mContext.unbindService(mServiceConnection);
            mBound = false;
            // The unbound service may be destroyed, so the next LLT or update start binds again.
            mPclService = null;
        }
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * @param listenPort       The port used by the terminal
     * @param isNotNetwork     Specifies what socket type to create. false for TCP mode.
     *                            true for PCL mode.
     * @param callback Called after starting the server
     */
    public void start(final Integer listenPort, final Boolean isNotNetwork, final PCLFileSharingOnStart callback) {
        start(listenPort, isNotNetwork, false, callback);
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * @param listenPort       The port used by the terminal
     * @param isNotNetwork     See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     * @param noResumeSessionAfterAbort Specifies what the server should do after a connection abort.
     *                            false allows to reconnect to an aborted session.
     *                            true makes an aborted session stay aborted.
     * @param callback         See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     */
    public void start(final Integer listenPort, final Boolean isNotNetwork, final Boolean noResumeSessionAfterAbort, final PCLFileSharingOnStart callback) {
        PclLog.v(TAG, "start");
        ServerState state = currentState();
        // A start requested while connecting returns without ever calling the callback.
        if (state == ServerState.connecting) {
            PclLog.d(TAG, "start connection in progress, wait...");
            return;
        }
        if (state == ServerState.connected) {
            PclLog.w(TAG, "start already connected");

            // new Handler() binds to the calling thread's Looper, so this path must be entered
            // from a thread that has one, such as the main thread; otherwise Android throws. The
            // callback is posted, never called from inside start.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
                    }
                }
            });
            return;
        }

        final TmsParam tmsParam;
        int networkType;

        // isNotNetwork is unboxed here, so passing null throws NullPointerException.
        if(isNotNetwork) {
            networkType = NetworkType.PCL.ordinal();
            // Only the port reaches NTPT3StartServer. The target is used for logging and, in
            // startAndLaunchDoUpdate, is written with the TMS parameters.
            tmsParam = new TmsParam("1.1.1.1", listenPort == null ? null : String.valueOf(listenPort), null, "",networkType);
        }
        else {
            networkType = NetworkType.WIFI.ordinal();
            // If no IPv4 address is found the target is "". This does not stop StartTask, which
            // uses only the port.
            tmsParam = new TmsParam(getIPAddress(true), listenPort == null ? null : String.valueOf(listenPort), null, "",networkType);
        }

        // Clearing the snapshot keeps StopTask from writing back parameters saved by an earlier
        // startAndLaunchDoUpdate.
        mTmsSaveParameters = null;
        PclLog.d(TAG, "Starting server at %s:%s", tmsParam.getTarget(), tmsParam.getPort());


        // Start the File Sharing in PCL mode or in Network mode (depending on the isNotNetwork parameter: when true use PCL mode, when false use Network mode)
        new StartTask(tmsParam, isNotNetwork, noResumeSessionAfterAbort, callback).start();
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * When using this method, the LLT has to be activated
     *
     * @param context           The application context
     * @param companionName     The companion's name provided through
     *                          the LLT
     * @param callback          See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     */
    public void startAsLLTMode(final Context context, final String companionName, final PCLFileSharingOnStart callback) {
        startAsLLTMode(context, companionName, false, callback);
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * When using this method, the LLT has to be activated
     *
     * @param context                   The application context
     * @param companionName             The companion's name provided through
     *                                  the LLT
     * @param noResumeSessionAfterAbort See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     * @param callback                  See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     */
    public void startAsLLTMode(final Context context, final String companionName, final Boolean noResumeSessionAfterAbort, final PCLFileSharingOnStart callback) {
        PclLog.v(TAG, "startAsLLTMode");
        ServerState state = currentState();
        if (state == ServerState.connecting) {
            PclLog.d(TAG, "start connection in progress, wait...");
            return;
        }
        if (state == ServerState.connected) {
            PclLog.w(TAG, "start already connected");

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
                    }
                }
            });
            return;
        }
        // Only the first context is kept. A context passed in a later call is ignored until
        // shutdown clears mContext.
        if (mContext == null) {
            mContext = context;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Binding and waiting happen only while mPclService is null. Once the service is
                // held, this step is skipped.
                if (mPclService == null) {
                    initPclService(mContext);
                    try {
                        // Polls every 100 ms until onServiceConnected sets syncPclState. The flag
                        // is then reset so that a later bind waits again. On interrupt the start
                        // is abandoned and no callback is made.
                        while (!syncPclState) {
                            synchronized (syncPclStateLock) {
                                syncPclStateLock.wait(100);
                            }
                        }
                        syncPclState = false;
                    } catch (InterruptedException ex) {
                        syncPclState = false;
                        PclLog.w(TAG, "start InterruptedException");
                        return;
                    }
                }
                if (mContext != null) {
                    // pairing with TH
                    PclLog.d(TAG, "Starting File Sharing Server as LLT mode");
                    /* Start LLT */
                    UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

                    // Without a USB manager the start fails with InternalResourceError. This
                    // callback runs on this worker thread, not the main thread.
                    if (usbManager == null) {
                        if (callback != null) {
                            callback.onStart(PCLFileSharingResult.PCLFileSharingResultInternalResourceError);
                        }
                        return;
                    }
                    PclLog.d(TAG, String.valueOf(usbManager));
                    mPclUtil = new PclUtilities(mContext, mContext.getApplicationInfo().packageName , companionName);
                    //register USB_PERMISSION, ATTACHED, DETACHED broadcasts
                    if (mUsbReceiver == null) {
                        // The action is the package name plus ".USB_PERMISSION". The PendingIntent
                        // below and the check in UsbReceiver must build the same string, or the
                        // permission answer is never matched.
                        String USB_PERMISSION = mContext.getApplicationContext().getPackageName() + ".USB_PERMISSION";
                        IntentFilter filter = new IntentFilter(USB_PERMISSION);
                        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        mUsbReceiver = new UsbReceiver(usbManager, mPclUtil,callback);
                        // From Android 14 a receiver of app broadcasts must say whether it is exported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            mContext.registerReceiver(mUsbReceiver, filter);
                        }
                    }

                    // The LLT companion is activated only when it is not already the active one.
                    if (!mPclUtil.getActivatedCompanion().equals("LLT")) {

                        mPclUtil.new UsbCompanion(null, "LLT").activate();

                    }

                    // USB permission
                    Set<UsbDevice> usbDevices = mPclUtil.getUsbDevices();
                    // Only the first device in the set gets a permission request. The answer comes
                    // back to UsbReceiver through the USB_PERMISSION action.
                    if (usbDevices != null && !usbDevices.isEmpty()) {
                        Iterator<UsbDevice> iter = usbDevices.iterator();
                        UsbDevice usbDevice = iter.next();
                        try {
                            if ((!usbManager.hasPermission(usbDevice))) {
                                String USB_PERMISSION = mContext.getApplicationInfo().packageName + ".USB_PERMISSION";
                                Intent permissionIntent = new Intent(USB_PERMISSION);
                                // FLAG_IMMUTABLE is needed because Android 12 and later require
                                // every PendingIntent to declare its mutability.
                                PendingIntent permIntent = PendingIntent.getBroadcast(mContext, 0, permissionIntent, PendingIntent.FLAG_IMMUTABLE);
                                usbManager.requestPermission(usbDevice, permIntent);
                            }
                        } catch (NullPointerException e) {
                            PclLog.e(TAG, e);
                        }
                    }

                    // disconnect old sessions
                    mPclService.disconnectPcl();
                    mPclService.connectPcl();

                    int networkType = NetworkType.PCL.ordinal();
                    // LLT mode always starts in PCL mode on port 6000, and the caller supplies no
                    // port.
                    final TmsParam tmsParam = new TmsParam("1.1.1.1", "6000", null, "", networkType);
                    mTmsSaveParameters = null;
                    boolean isNotNetwork = true; // Always use the PCL connection

                    new StartTask(tmsParam, isNotNetwork, noResumeSessionAfterAbort, callback).start();
                }
            }
        }).start();

    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * And when a TMS process is ongoing on the terminal, start it automatically
     *
     * @param context	       The application context
     * @param companionName	   The companion's name provided through
     *                         the LLT
     * @param listenPort       The port used by the terminal
     * @param callback         See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     */

    public void startAndLaunchDoUpdate(final Context context, final String companionName, final int listenPort,  final PCLFileSharingOnStart callback) {
        startAndLaunchDoUpdate(context, companionName, listenPort, false, callback,0);
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * And when a TMS process is ongoing on the terminal, start it automatically
     *
     * @param context                   The application context
     * @param companionName             The companion's name provided through
     *                                  the LLT
     * @param listenPort                The port used by the terminal
     * @param noResumeSessionAfterAbort See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     * @param callback                  See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     */

    public void startAndLaunchDoUpdate(final Context context, final String companionName, final int listenPort, final Boolean noResumeSessionAfterAbort, final PCLFileSharingOnStart callback) {
        startAndLaunchDoUpdate(context, companionName, listenPort, noResumeSessionAfterAbort, callback,0);
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * And when a TMS process is ongoing on the terminal, start it automatically
     *
     * @param context	       The application context
     * @param companionName	   The companion's name provided through
     *                         the LLT
     * @param listenPort       The port used by the terminal
     * @param callback         See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     * @param delay            The timeout of the TMS update (0 for none).
     */
    public void startAndLaunchDoUpdate(final Context context, final String companionName, final int listenPort, final PCLFileSharingOnStart callback, final long delay) {
        startAndLaunchDoUpdate(context, companionName, listenPort, false, callback, delay);
    }

    /**
     * Start the server using the PCL embedded in the application
     *
     * And when a TMS process is ongoing on the terminal, start it automatically
     *
     * @param context                   The application context
     * @param companionName             The companion's name provided through
     *                                  the LLT
     * @param listenPort                The port used by the terminal
     * @param noResumeSessionAfterAbort See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     * @param callback                  See {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
     * @param delay                     The timeout of the TMS update (0 for none).
     */
    public void startAndLaunchDoUpdate(final Context context, final String companionName, final int listenPort, final Boolean noResumeSessionAfterAbort, final PCLFileSharingOnStart callback, final long delay) {
        PclLog.v(TAG, "startAndLaunchDoUpdate");
        ServerState state = currentState();
        if (state == ServerState.connecting) {
            PclLog.d(TAG, "start connection in progress, wait...");
            return;
        }
        if (state == ServerState.connected) {
            PclLog.w(TAG, "start already connected");

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
                    }
                }
            });
            return;
        }
        if (mContext == null) {
            mContext = context;
        }

        // Start the File Sharing using companion's name provided through the LLT
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPclService == null) {
                    initPclService(mContext);
                    try {
                        while (!syncPclState) {
                            synchronized (syncPclStateLock) {
                                syncPclStateLock.wait(100);
                            }
                        }
                        syncPclState = false;
                    } catch (InterruptedException ex) {
                        syncPclState = false;
                        PclLog.w(TAG, "start InterruptedException");
                        return;
                    }
                }
                if (mContext != null) {
                    // pairing with TH
                    mPclUtil = new PclUtilities(mContext, mContext.getApplicationInfo().packageName , companionName);

                     //check if companionName is a network companionName or a LLT companionName method
                    boolean isNotNetwork = false;
                    TmsParam tmsParam;
                    String activatedCompanion = mPclUtil.getActivatedCompanion();
                    // 4-byte response buffer reused by both the parameter read and the parameter
                    // write.
                    byte[] resp = new byte[4];
                    // Snapshot of the terminal's current TMS parameters. StopTask writes it back,
                    // and DoUpdateTask and the check below read its version.
                    mTmsSaveParameters = new TmsParam();
                    mPclService.tmsReadParam(mTmsSaveParameters, resp);
                    int networkType;

                    // An empty name, or one with at most two "_"-separated parts, selects PCL
                    // mode; anything longer selects WIFI with the device's IPv4 address. For
                    // example, "A_B" splits into 2 parts and uses PCL, while "A_B_C" splits into 3
                    // and uses WIFI.
                    if (activatedCompanion.isEmpty() || activatedCompanion.split("_").length <= 2) {
                        isNotNetwork = true;
                        //start a server with PCL
                        networkType = NetworkType.PCL.ordinal();
                        tmsParam = new TmsParam("1.1.1.1", String.valueOf(listenPort), null, "", networkType);
                    } else {
                        //start a server with Server adress IP
                        networkType = NetworkType.WIFI.ordinal();
                        tmsParam = new TmsParam(getIPAddress(true), String.valueOf(listenPort), null, "", networkType);
                    }

                    PclLog.d(TAG, "Starting server at %s:%s", tmsParam.getTarget(), tmsParam.getPort());
                    // TMS versions below 0x10000 need the parameters written before starting
                    if (mTmsSaveParameters.getVersion() < 1 << 16) {
                        mPclService.tmsWriteParam(tmsParam, resp);
                    }
                    // StartTask and DoUpdateTask are started on separate threads with no ordering
                    // between them.
                    new StartTask(tmsParam, isNotNetwork, noResumeSessionAfterAbort, callback).start();

                    new DoUpdateTask(tmsParam, delay).start();
                }
            }
        }).start();
    }

    /**
     * Callback after exiting the server
     */
    public interface PCLFileSharingOnStop {
        /**
         * Callback after exiting the server
         *
         * @param result Return the result.
         */
        void onStop(PCLFileSharingResult result);
    }

    private class StopTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private boolean install;
        private PCLFileSharingOnStop callback;

        public StopTask(boolean install, PCLFileSharingOnStop callback) {
            this.install = install;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            int error = NTPT3StopServer(install);
            // Writes back the TMS parameters read at the start of startAndLaunchDoUpdate, for the
            // same versions below 65536 whose parameters were overwritten there. start and
            // startAsLLTMode clear mTmsSaveParameters, so after those starts nothing is written
            // back.
            if (mTmsSaveParameters != null && mTmsSaveParameters.getVersion() < 1 << 16
                    && mPclService != null) {
                byte[] resp = new byte[4];
                mPclService.tmsWriteParam(mTmsSaveParameters, resp);
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Unbinds only after the native stop and the parameter write-back, which still uses
            // mPclService.
            releasePclService();
            if (callback != null) {
                callback.onStop(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Stop the server, passing true as the stop flag.
     *
     * @param callback Called after stopping the server
     */
    public void stop(final PCLFileSharingOnStop callback) {
        stop(true,callback);
    }

    /**
     * Stop the server.
     *
     * @param uninstall Flag passed to the terminal server when it stops
     * @param callback Called after stopping the server
     */
    public void stop(final Boolean uninstall, final PCLFileSharingOnStop callback) {
        PclLog.v(TAG, "stop");

        ServerState state = currentState();

        // The USB receiver is unregistered before the state checks, so it is removed even when the
        // stop itself is skipped.
        if (mUsbReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
        // A stop requested while disconnecting returns without ever calling the callback.
        if (state == ServerState.disconnecting) {
            PclLog.d(TAG, "stop disconnection in progress, wait...");
            return;
        }
        if (state == ServerState.disconnected) {
            PclLog.w(TAG, "stop already disconnected");
            // Posted to the main looper, so a stop from a thread without a Looper, such as the USB
            // receiver's, does not throw.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStop(PCLFileSharingResult.PCLFileSharingResultOk);
                    }
                }
            });
            return;
        }

        StopTask stopTask = new StopTask(uninstall, callback);
        stopTask.start();

    }

    /**
     * Shutdown the server (without stopping the terminal server)
     */
    public void shutdown() {
        PclLog.v(TAG, "shutdown");
        ServerState state = currentState();
        if (mUsbReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
        // The native shutdown and the unbind happen only while connecting or connected.
        // NTPT3StopServer is not called and no callback is made. Clearing mContext lets the next
        // LLT or update start take the context it is given.
        if (state == ServerState.connecting || state == ServerState.connected) {
            NTPT3StopEcho();
            NTPT3Shutdown();
            releasePclService();
            mContext = null;
        }
    }

    /**
     * Callback after sending a file to the terminal
     */
    public interface PCLFileSharingOnUpload {
        /**
         * Callback for receiving the result from
         * {@link #upload(File, String, boolean, PCLFileSharingOnUpload)}
         *
         * @param result Return the result.
         */
        void onUpload(PCLFileSharingResult result);
    }

    private class SendTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private File file;
        private String toDirectory;
        private boolean compressed;
        private PCLFileSharingOnUpload callback;

        public SendTask(File file, String toDirectory, boolean compressed, PCLFileSharingOnUpload callback) {
            this.file = file;
            this.toDirectory = toDirectory;
            this.callback = callback;
            this.compressed = compressed;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each transfer task stops the echo before its native call and restarts it with
            // ECHODELAY afterwards, whatever the result.
            NTPT3StopEcho();
            return NTPT3SendFileToTelium(file.getAbsolutePath(), toDirectory, compressed);
        }

        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) {
                callback.onUpload(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Send a file to the terminal.
     *
     * @param file        File to send
     * @param toDirectory Target destination (directory) on the terminal
     * @param callback    Called after sending to the terminal
     */
    public void upload(final File file, final String toDirectory, final PCLFileSharingOnUpload callback) {
        upload(file,toDirectory,false,callback);
    }

    /**
     * Send a file to the terminal.
     *
     * @param file        File to send
     * @param toDirectory Target destination (directory) on the terminal
     * @param callback    Called after sending to the terminal
     * @param compressed  Allow to add compression to transport files
     */
    public void upload(final File file, final String toDirectory, final boolean compressed, final PCLFileSharingOnUpload callback) {
        PclLog.v(TAG, "upload");
        if (isStarted()) {
            SendTask sendTask = new SendTask(file, toDirectory, compressed, callback);
            sendTask.start();

        } else {
            PclLog.w(TAG, "upload error not connected to server");
            // When not connected, the callback runs on a new plain thread, not on the main thread
            // as task results do.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                    }
                }
            }).start();
        }
    }

    /**
     * Callback after sending all the files to the terminal
     */
    public interface PCLFileSharingOnUploads {
        /**
         * Callback for receiving the result from
         * {@link #upload(List, String, PCLFileSharingOnUploads)}
         *
         * @param file   Number of the uploaded file on terminal
         * @param total  Total of the uploaded file on terminal
         * @param result Return the result.
         */
        void onUpload(Integer file, Integer total, PCLFileSharingResult result);
    }

    private class SendMultipleTask extends PCLFileSharingTask<Void, Integer, Boolean> {

        private List<File> files;
        private Integer sent = 0;
        private Integer total;
        private String toDirectory;
        private Integer result = 0;
        private boolean compressed;
        private PCLFileSharingOnUploads callback;

        public SendMultipleTask(List<File> files, String toDirectory, boolean compressed, PCLFileSharingOnUploads callback) {
            this.files = files;
            this.toDirectory = toDirectory;
            this.callback = callback;
            this.total = files.size();
            this.compressed = compressed;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            NTPT3StopEcho();
            for (File file : files) {
                // Stops at the first non-zero code. result keeps that code, and sent counts only
                // the files that succeeded before it.
                if ((result = NTPT3SendFileToTelium(file.getAbsolutePath(), toDirectory,compressed)) != 0) {
                    return false;
                }
                // Checked after each send, so the file in progress always completes. A run
                // cancelled here reports the last successful code, 0.
                if (isCancelled()) {
                    return false;
                }
                sent++;
                publishProgress(sent / files.size() * 100);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) throws InterruptedException {
            super.onProgressUpdate(values);
            if (callback != null) {
                // The callback reads sent and total, not the published value. The last file is
                // reported only by onPostExecute, which avoids reporting it twice.
                if (sent < total) {
                    callback.onUpload(sent, total, PCLFileSharingResult.get(result));
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) {
                // Called exactly once at the end, even for an empty list, which reports 0 of 0
                // with result code 0.
                callback.onUpload(sent, total, PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Send multiples files to the terminal.
     *
     * @param files       File to send
     * @param toDirectory Destination directory on the terminal for selected files
     * @param callback    Called after sending to the terminal
     */
    public void upload(final List<File> files, final String toDirectory, final PCLFileSharingOnUploads callback) {
        upload(files,toDirectory,false, callback);
    }

    /**
     * Send multiples files to the terminal.
     *
     * @param files       File to send
     * @param toDirectory Destination directory on the terminal for selected files
     * @param callback    Called after sending to the terminal
     * @param compressed  Allow to add compression to transport files
     */
    public void upload(final List<File> files, final String toDirectory, final boolean compressed, final PCLFileSharingOnUploads callback) {
        PclLog.v(TAG, "upload");
        if (isStarted()) {
            SendMultipleTask sendTask = new SendMultipleTask(files, toDirectory, compressed, callback);
            sendTask.start();

        } else {
            PclLog.w(TAG, "upload error not connected to server");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpload(0, 0, PCLFileSharingResult.PCLFileSharingResultConnectionError);
                    }
                }
            }).start();
        }
    }


    /**
     * Callback after listing files on the terminal
     */
    public interface PCLFileSharingOnList {
        /**
         * Callback for receiving the result from
         * {@link #list(String, PCLFileSharingOnList)}
         *
         * @param result Return the result.
         */
        void onList(TeliumFile[] result);
    }

    private class ListTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private String path;
        private TeliumFile[] files = null;
        private PCLFileSharingOnList callback;

        public ListTask(String path, PCLFileSharingOnList callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            TeliumFile[] list = NTPT3GetFileListFromTelium(path);
            // A null array from the native side reaches the callback as null, while the
            // not-connected path passes an empty array.
            if (list != null) {
                files = list.clone();
            }
            // Always 0. A listing failure shows only as a null result.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) {
                callback.onList(files);
            }
        }
    }

    /**
     * List the terminal directory.
     *
     * @param path     Directory on the terminal to list.
     * @param callback Called after the listing of files in the target directory.
     */
    public void list(final String path, final PCLFileSharingOnList callback) {
        PclLog.v(TAG, "list");
        if (isStarted()) {
            ListTask listTask = new ListTask(path, callback);
            listTask.start();
        } else {
            PclLog.w(TAG, "list error not connected to server");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onList(new TeliumFile[0]);
                    }
                }
            }).start();
        }
    }

    /**
     * Callback after downloading a file from the terminal
     */
    public interface PCLFileSharingOnDownload {
        /**
         * Callback for receiving the result from
         * {@link #download(String, String, PCLFileSharingOnDownload)}
         *
         * @param result Return the result.
         */
        void onDownload(PCLFileSharingResult result);
    }

    private class DownloadTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private String filepath;
        private String toDirectory;
        private PCLFileSharingOnDownload callback;

        public DownloadTask(String filepath, String toDirectory, PCLFileSharingOnDownload callback) {
            this.filepath = filepath;
            this.toDirectory = toDirectory;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            return NTPT3GetFileFromTelium(filepath, toDirectory);
        }

        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) {
                callback.onDownload(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Download a file from the terminal.
     *
     * @param filepath    Path of the file on the terminal
     * @param toDirectory Destination directory for selected file
     * @param callback    Called after downloading from the terminal
     */
    public void download(final String filepath, final String toDirectory, final PCLFileSharingOnDownload callback) {
        PclLog.v(TAG, "download");
        if (isStarted()) {
            DownloadTask downloadTask = new DownloadTask(filepath, toDirectory, callback);
            downloadTask.start();

        } else {
            PclLog.w(TAG, "download error not connected to server");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDownload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                    }
                }
            }).start();
        }
    }

    /**
     * Callback after executing a command
     */
    public interface PCLFileSharingOnResult {
        /**
         * Callback for receiving the result after the execution of a command
         *
         * @param result Return the result.
         */
        void onResult(PCLFileSharingResult result);
    }

    private interface IPCLFileSharingServerTask<T> {
        T run(Object... args);
    }

    private class SimpleServerTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private PCLFileSharingOnResult callback;
        private IPCLFileSharingServerTask<Integer> iServerTask;

        public SimpleServerTask(IPCLFileSharingServerTask<Integer> iServerTask, PCLFileSharingOnResult callback) {
            this.callback = callback;
            this.iServerTask = iServerTask;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            int error = 0;
            // With no server task the result is 0 and is reported as such.
            if (iServerTask != null) {
                error = iServerTask.run();
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // As in StartTask, the echo restarts only on success.
            if (result == 0) {
                NTPT3StartEcho(ECHODELAY);
            }
            if (callback != null) {
                PclLog.i(TAG, "%s: get result %d", this.getClass().getSimpleName(), result);
                callback.onResult(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Commit the terminal to perform the update sequence
     *
     * @param callback Called after the commit task
     */
    public void commitSession(PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "commit");

        if (isStarted()) {
            SimpleServerTask simpleServerTask = new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    return NTPT3ServerCommit();
                }
            }, callback);
            simpleServerTask.start();

        } else {
            PclLog.w(TAG, "commit error not connected to server");
            // Unlike upload, list, download and delete, the session commands call back
            // synchronously on the caller's thread when not connected.
            if (callback != null) {
               callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
            }
        }
    }

    /**
     * Ask the terminal to install the session in offline mode
     *
     * @param callback Called after the offline task
     */
    public void installOffline(PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "installOffline");
        if (isStarted()) {
            SimpleServerTask simpleServerTask = new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    return NTPT3ServerInstallOffline();
                }
            }, callback);
            simpleServerTask.start();

        } else {
            PclLog.w(TAG, "commit error not connected to server");
            if (callback != null) {
                callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
            }
        }
    }

    /**
     * Ask the terminal to restart the update sequence
     *
     * @param callback Called after the restart task
     */
    public void restartSession(PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "restart");

        if (isStarted()) {
            SimpleServerTask simpleServerTask = new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    return NTPT3ServerRestart();
                }
            }, callback);
            simpleServerTask.start();

        } else {
            PclLog.w(TAG, "restart error not connected to server");
            if (callback != null) {
                callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
            }
        }
    }

    /**
     * Warn the terminal that the update sequence has been paused
     * by the ECR
     *
     * @param callback Called after the suspend task
     */
    public void suspendSession(PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "suspendSession");

        if (isStarted()) {
            SimpleServerTask simpleServerTask = new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    int ret = NTPT3ServerSuspend();
                    // A refused suspend is reported to the caller as Ok.
                    if (ret == PCLFileSharingResult.PCLFileSharingResultRefusedError.getValue())
                        ret = PCLFileSharingResult.PCLFileSharingResultOk.getValue();
                    return ret;
                }
            }, callback);
            simpleServerTask.start();

        } else {
            PclLog.w(TAG, "suspend error not connected to server");
            if (callback != null) {
                callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
            }
        }
    }

    /**
     * Warn the terminal that the update sequence has been cancelled
     * by the ECR
     *
     * @param callback Called after the cancel task
     */
    public void cancelSession(PCLFileSharingOnResult callback) {
        PclLog.v(TAG, "cancel");

        if (isStarted()) {
            SimpleServerTask simpleServerTask = new SimpleServerTask(new IPCLFileSharingServerTask<Integer>() {
                @Override
                public Integer run(Object... params) {
                    // The suspend is sent first and its result is ignored. Only the cancel result
                    // is returned, with a refusal again mapped to Ok.
                    NTPT3ServerSuspend();
                    int ret = NTPT3ServerCancel();
                    if (ret == PCLFileSharingResult.PCLFileSharingResultRefusedError.getValue())
                        ret = PCLFileSharingResult.PCLFileSharingResultOk.getValue();
                    return ret;
                }
            }, callback);
            simpleServerTask.start();

        } else {
            PclLog.w(TAG, "cancel error not connected to server");
            if (callback != null) {
                callback.onResult(PCLFileSharingResult.PCLFileSharingResultConnectionError);
            }
        }
    }

    /**
     * Callback after deleting a file from the terminal
     */
    public interface PCLFileSharingOnDelete {
        /**
         * Callback for receiving the result from
         * {@link #delete(String, PCLFileSharingOnDelete)}
         *
         * @param result Return the result.
         */
        void onDelete(PCLFileSharingResult result);
    }

    private class DeleteFileTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private String filepath;
        private PCLFileSharingOnDelete callback;

        public DeleteFileTask(String filepath, PCLFileSharingOnDelete callback) {
            this.filepath = filepath;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            return NTPT3DeleteFileFromTelium(filepath);
        }

        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) {
                callback.onDelete(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Delete a file from the terminal.
     *
     * @param filepath Path of the file on the terminal
     * @param callback Called after deleting from the terminal
     */
    public void delete(final String filepath, final PCLFileSharingOnDelete callback) {
        PclLog.v(TAG, "delete");
        if (isStarted()) {
            DeleteFileTask deleteFileTask = new DeleteFileTask(filepath, callback);
            deleteFileTask.start();

        } else {
            PclLog.w(TAG, "delete error not connected to server");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                    }
                }
            }).start();
        }
    }

    private class DeletePackageTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private String filepath;
        private PCLFileSharingOnDelete callback;

        public DeletePackageTask(String filepath, PCLFileSharingOnDelete callback) {
            this.filepath = filepath;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTPT3StopEcho();
            return NTPT3DeletePackageFromTelium(filepath);
        }

        @Override
        protected void onPostExecute(Integer result) {
            NTPT3StartEcho(ECHODELAY);
            if (callback != null) {
                callback.onDelete(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Delete a package application from the terminal.
     *
     * @param filepath Path of the package on the terminal
     * @param callback Called after deleting from the terminal
     */
    public void deletePackage(final String filepath, final PCLFileSharingOnDelete callback) {
        PclLog.v(TAG, "deletePackage");
        if (isStarted()) {
            DeletePackageTask deletePackageTask = new DeletePackageTask(filepath, callback);
            deletePackageTask.start();
        } else {
            PclLog.w(TAG, "deletePackage error not connected to server");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
                    }
                }
            }).start();
        }
    }

    /**
     * Receive an NTPT3Error message
     *
     * @param error NTPT3Error
     */
    void ntpt3EventError(int error) {
        PclLog.w(TAG, "NTPT3 error: " + error);
        PCLFileSharing sharedInstance = PCLFileSharing.getSharedInstance();
        mContext = sharedInstance.mContext;
        // Codes not listed in Ntpt3Error map to null, and the broadcast then carries a null ERROR
        // extra.
        Ntpt3Error ntpt3Error = Ntpt3Error.valueOf(error);
        notifyEvent(mContext, NTPT3_EVENT_ERROR_EXTRA, ntpt3Error);
    }

    void notifyEvent(Context context, String extraName, Serializable value) {
        // Nothing is broadcast while no context is held, for example after shutdown or before an
        // LLT or update start has set one.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(NTPT3_EVENT_INTENT);
            intent.putExtra(extraName, value);
            context.sendBroadcast(intent);
        }

    }

    private native int NTPT3GetFileFromTelium(String filepath, String toDirectory);

    private native int NTPT3SendFileToTelium(String filePath, String toDirectory, boolean compressed);

    private native TeliumFile[] NTPT3GetFileListFromTelium(String path);

    private native int NTPT3ServerCommit();

    private native int NTPT3ServerInstallOffline();

    private native int NTPT3ServerSuspend();

    private native int NTPT3ServerCancel();

    private native int NTPT3ServerRestart();

    private native int NTPT3ServerState();

    private native int NTPT3StartServer(int listenPort, boolean isNotNetwork, boolean noResumeSessionAfterAbort);

    private native int NTPT3StopServer(boolean uninstall);

    private native int NTPT3StartEcho(int delay);

    private native int NTPT3StopEcho();

    private native int NTPT3DeleteFileFromTelium(String filepath);

    private native int NTPT3DeletePackageFromTelium(String filepath);

    private native int NTPT3Shutdown();

    /**
     * Indicates whether or not the server is started
     *
     * @return True if status = connected
     */
    public boolean isStarted() {
        // 2 is the native value for connected; currentState holds the full mapping.
        return NTPT3ServerState() == 2;
    }

    enum ServerState {
        disconnected,
        connecting,
        connected,
        disconnecting
    }

    /**
     * Get a ServerState
     *
     * @return ServerState (connected, connecting, disconnected or disconnecting)
     */
    public ServerState currentState() {
        ServerState res;
        // The native state codes are 0 disconnected, 1 connecting, 2 connected and 3
        // disconnecting.
        int status = NTPT3ServerState();
        if (status == 0) {
            res = ServerState.disconnected;
        } else if (status == 1) {
            res = ServerState.connecting;
        } else if (status == 2) {
            res = ServerState.connected;
        } else if (status == 3) {
            res = ServerState.disconnecting;
        } else {
            // Any value outside 0..3 is treated as disconnected.
            res = ServerState.disconnected;
        }

        return res;
    }

    class PclServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast holds only when PclService returns a PclBinder within the same process.
            PclBinder binder = (PclBinder) service;
            mPclService = binder.getService();

            PclLog.d(TAG, "onServiceConnected");
            // Setting the flag and notifying under the lock wakes the start threads waiting on
            // syncPclStateLock.
            synchronized (syncPclStateLock) {
                syncPclState = true;
                syncPclStateLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mPclService = null;
            PclLog.d(TAG, "onServiceDisconnected");
        }
    }

    public enum Ntpt3Error {
        NTPT3_OK(0),
        NTPT3_ERROR_TIMEOUT(-10006),
        NTPT3_ERROR_PROTOCOL(-10007),
        ;

        int mCode;

        private Ntpt3Error(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Overloads the enum's built-in valueOf(String). It returns null for an unknown code
         * instead of throwing.
         */
        public static Ntpt3Error valueOf(int code) {
            for (Ntpt3Error value : Ntpt3Error.values()) {
                if (code == value.getCode()) {
                    return value;
                }
            }
            return null;
        }

    }

    /**
     * Receive USB events
     */
    private class UsbReceiver extends BroadcastReceiver {

        UsbManager usbmanager;
        PclUtilities pclUtilities;
        PCLFileSharingOnStart callback;

        UsbReceiver(UsbManager usbmanager, PclUtilities pclUtilities, PCLFileSharingOnStart callback) {
            this.usbmanager = usbmanager;
            this.pclUtilities = pclUtilities;
            this.callback = callback;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            PclLog.d(TAG, action);

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    new Thread(new UsbRunnable(context, device) {
                        @Override
                        public void run() {

                            // A detach stops the server only while "LLT" is the active companion.
                            if (pclUtilities.getActivatedCompanion().equals("LLT")) {

                            PclLog.d(TAG, "device detached: stop server");
                                PCLFileSharing.this.stop(null);
                            }
                        }
                    }).start();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    if ((!this.usbmanager.hasPermission(device))) {
                        new Thread(new UsbRunnable(context, device) {
                            @Override
                            public void run() {

                                if (pclUtilities.getActivatedCompanion().equals("LLT")) {

                                    String USB_PERMISSION = context.getApplicationInfo().packageName +".USB_PERMISSION";
                                    Intent permissionIntent = new Intent(USB_PERMISSION);
                                    PendingIntent permIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_IMMUTABLE);
                                    usbmanager.requestPermission(device, permIntent);
                                }
                            }
                        }).start();
                    }
                }
            } else if ((context.getApplicationInfo().packageName +".USB_PERMISSION").equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only devices accepted by PclUtilities.isIngenicoUsbDevice are handled, and a
                // refusal for any other device is ignored.
                if (PclUtilities.isIngenicoUsbDevice(device)) {
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PclLog.w(TAG, "Permission refused for device\n" + device);
                        new Thread(new UsbRunnable(context, device) {
                            @Override
                            public void run() {
                                // This branch matches any companion name containing "LLT", while
                                // the others require exact equality. The PCL link is dropped
                                // before the server is stopped.
                                if (pclUtilities.getActivatedCompanion().contains("LLT")) {
                                    if (mPclService != null)
                                        mPclService.disconnectPcl();
                                    PCLFileSharing.this.stop(null);
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    private abstract class UsbRunnable implements Runnable {

        UsbDevice device;
        Context context;

        UsbRunnable(Context context, UsbDevice device) {
            this.device = device;
            this.context = context;
        }
    }


    private abstract class PCLFileSharingTask<Params, Progress, Result> extends Thread {
        /**
         * Bound to the main looper whichever thread builds the task, so tasks can be created from
         * worker threads such as the ones in startAsLLTMode and startAndLaunchDoUpdate.
         */
        Handler mFrontHandler = new Handler(Looper.getMainLooper());
        Params[] mParams = null;

        /**
         * Called with no arguments, task.start() resolves to Thread.start() and not to this
         * varargs overload, because Java tries non-varargs methods first. mParams then stays null
         * and doInBackground receives null. None of the tasks here read their parameters.
         */
        @SafeVarargs
        public final void start(Params... params) {
            mParams = params;
            super.start();
        }

        protected abstract Result doInBackground(Params... params) throws InterruptedException;

        protected void onProgressUpdate(Progress... values) throws InterruptedException {
        }

        protected abstract void onPostExecute(Result response) throws InterruptedException;

        @SafeVarargs
        final void publishProgress(Progress... progress) {
            mFrontHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PCLFileSharingTask.this.onProgressUpdate(progress);

                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        PclLog.i(TAG, e);
                    }
                }
            });
        }

        /**
         * doInBackground runs on this thread, and onPostExecute is posted to the main looper.
         * Every result callback of a task that completes therefore arrives on the main thread. If
         * doInBackground throws InterruptedException, onPostExecute is never posted and the caller
         * gets no callback. Any other exception ends the thread the same way.
         */
        public final void run() {

            try {
                final Result ret = doInBackground(mParams);
                mFrontHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PCLFileSharingTask.this.onPostExecute(ret);

                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            PclLog.i(TAG, e);
                        }
                    }
                });
            } catch (InterruptedException e) {
                PclLog.i(TAG, e);
                interrupt();
            }
        }

        boolean isCancelled() {
            // Cancellation is the thread's interrupt flag, and only SendMultipleTask checks it,
            // between files.
            return isInterrupted();
        }

        void cancel() {
            interrupt();
        }

    }

    /**
     * StartTask,
     * Start the Pcl FileSharing
     */
    private class StartTask extends PCLFileSharingTask<Void, Integer, Integer> {

        private Boolean isNotNetwork;
        private PCLFileSharingOnStart callback;
        private TmsParam tmsParam;
        private Boolean noResume;

        public StartTask(TmsParam tmsParam, Boolean isNotNetwork, Boolean noResume, PCLFileSharingOnStart callback) {
            this.isNotNetwork = isNotNetwork;
            // Forwarded unchanged to NTPT3StartServer.
            this.noResume = noResume;
            this.callback = callback;
            this.tmsParam = tmsParam;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int error = 0;
            String sListenPort = tmsParam.getPort();
            // A null port yields InvalidParameterError without touching the native server.
            if (sListenPort != null) {
                // A port string that is not a number throws NumberFormatException on the task
                // thread, and the callback is never called.
                int listenPort = Integer.parseInt(sListenPort);
                error = NTPT3StartServer(listenPort, isNotNetwork, noResume);

            } else {
                error = PCLFileSharingResult.PCLFileSharingResultInvalidParameterError.getValue();
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The echo is restarted only after a successful start, so a failed start leaves it
            // stopped.
            if (result == 0) {
                NTPT3StartEcho(ECHODELAY);
            }
            if (callback != null) {
                callback.onStart(PCLFileSharingResult.get(result));
            }
        }
    }

    /**
     * Callback after starting the server
     */
    public interface PCLFileSharingOnStart {
        /**
         * Callback for receiving the result from {@link #start(Integer, Boolean, PCLFileSharingOnStart)}
         *
         * @param result Return the result.
         */
        void onStart(PCLFileSharingResult result);
    }

    /**
     * Runs the TMS update, then stops the server and broadcasts the end event
     */
    private class DoUpdateTask extends PCLFileSharingTask<Void, Void, Boolean> {
        private byte[] resp;
        private long timeout;
        private TmsParam param;

        public DoUpdateTask(TmsParam tmsParam, long timeout) {
            PclLog.d(TAG, "DoUpdateTask");
            resp = new byte[4];
            this.timeout = timeout;
            param = tmsParam;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The bound is 1 << 16 = 65536 (0x10000). At or above that version the server
            // parameters go to doUpdate itself. Below it they were already written with
            // tmsWriteParam before StartTask, so only the timeout is passed. mTmsSaveParameters
            // must be non-null here, and only startAndLaunchDoUpdate sets it before creating this
            // task.
            if (mTmsSaveParameters.getVersion() >= 1 << 16) {
                return mPclService.doUpdate(param, timeout, resp);
            } else if (timeout > 0) {
                return mPclService.doUpdate(timeout, resp);
            } else {
                return mPclService.doUpdate(resp);
            }
        }

        @Override
        protected void onPostExecute(final Boolean response) throws InterruptedException {
            // Prints "N/A" when doUpdate returned false; otherwise resp[0] of 0 is logged as OK.
            PclLog.d(TAG, "doUpdate result: %s", response ? (resp[0] == 0) ? "OK" : "KO" : "N/A");
            // This goes through stop(callback), so the terminal server receives true as its stop
            // flag. The END broadcast is sent only after stop reports back, and never if stop
            // finds the server disconnecting.
            getSharedInstance().stop(new PCLFileSharingOnStop() {
                @Override
                public void onStop(PCLFileSharingResult result) {
                    PclLog.d(TAG, "doUpdate stop: %s", result.name());
                    // Sent only if mContext is still set; after shutdown no END broadcast goes
                    // out.
                    notifyEvent(mContext, NTPT3_EVENT_END_EXTRA, true);
                }
            });

        }
    }
}
