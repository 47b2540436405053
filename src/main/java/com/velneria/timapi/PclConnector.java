package com.velneria.timapi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.alnolix.pclservice.PclBinder;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;
import com.velneria.timapi.comm.CommEndpoint;
import com.velneria.timapi.comm.CommEndpointFactories;
import com.velneria.timapi.comm.CommListener;
import com.velneria.timapi.comm.PclCommEndpoint;
import com.velneria.timapi.comm.TimPclCommException;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.ResultCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the connection to the PosServer.
 * 
 * Depending on the requirements it enables the bridge to the terminal and establishes/disconnects the connection to the
 * POS server.
 * The bridge is established when the constructor is called. The server connection will not be established until the
 * first connect call. A disconnect call will disconnect the server, but not disable the bridge. If the server still
 * wants to be connected it is only a matter of calling connect again.
 * Calling dispose will disconnect from a connected server and disable the bridge.
 */
public class PclConnector {
    public static final String CLASS_NAME = PclConnector.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private static final String FILENAME_PAIRING_ADDR = "pairing_addr.txt";

    private final Context context = TerminalAndroid.getAppContextOrThrow();
    private final CommEndpoint socketEndpoint;
    private BridgeConnectionHandler bridgeConnectionHandler = null;
    private PclUtilities.BluetoothCompanion companion = null;
    private StateReceiver stateReceiver = null;
    private boolean bridgeEstablished = false;
    private boolean serverConnected = false;
    private boolean pendingServerConnection = false;
    private PclCommEndpoint endpoint = null;
    private CommListener listener;

    /**
     * Create instance of class. At this stage the bridge to the TIM is established.
     *
     * @param terminal
     *            the terminal whose log settings are taken over for the server connection
     * @throws IOException
     *             thrown in case of communication error
     */
    public PclConnector(Terminal terminal) throws IOException {
        TerminalSettingsImmutable effectiveSettings = terminal.getSettings();
        TerminalSettings serverSettings = new TerminalSettings();
        // The server is reached through the bridge on loopback, so this port must stay equal to
        // hostBoundTcpPort in BridgeConnectionHandler (7784).
        serverSettings.setConnectionMode(ConnectionMode.ON_FIX_IP);
        serverSettings.setConnectionIPString("127.0.0.1");
        serverSettings.setConnectionIPPort(7784);
        // Only the log settings are taken from the terminal; all other server settings keep their
        // defaults.
        serverSettings.setLogDir(effectiveSettings.getLogDir());
        serverSettings.setLogFileCountPerArchive(effectiveSettings.getLogFileCountPerArchive());
        serverSettings.setLogRetainArchiveCount(effectiveSettings.getLogRetainArchiveCount());
        serverSettings.setLogRetainFileCount(effectiveSettings.getLogRetainFileCount());

        socketEndpoint = CommEndpointFactories
                .getFactory("socket")
                .createEndpoint(terminal, new TerminalSettingsImmutable(serverSettings), new SocketEndpointListener());

        // The listener is still null here, so a runtime failure while starting the bridge is
        // thrown out of the constructor. No server connection follows the bridge coming up until
        // connect() is called.
        startBridge();
    }

    /**
     * Disable the connection to the server and the bridge. Call this when Terminal is no longer required.
     */
    public void dispose() {
        synchronized(this) {
            stopBridge();
            if(socketEndpoint != null) {
                socketEndpoint.dispose();
            }
        }
    }

    /**
     * Request the connection to the server is established.
     * 
     * This method returns immediately. If the connection fails the listener is called.
     * 
     * @param disconnectOnActionFinish
     *            not evaluated by this class
     * @throws IOException
     *             thrown if connection to the bridge failed
     * @throws IllegalStateException
     *             thrown when the server is already connected or connecting
     */
    public synchronized void connect(boolean disconnectOnActionFinish) throws IOException {
        logger.entering(CLASS_NAME, "connect");
        if (serverConnected)
            throw new IllegalStateException("Server already connected");

        if(pendingServerConnection)
            throw new IllegalStateException("Server already connecting");

        // No handler means the bridge was never started or was torn down after a loss. Restart it;
        // the server is connected once the CONNECTED state broadcast arrives.
        if (bridgeConnectionHandler == null) {
            // Try to connect the bridge between device and TIM Server
            startBridge();
            pendingServerConnection = bridgeConnectionHandler != null;
        }
        else if(bridgeEstablished) {
            pendingServerConnection = true;
            connectServer();
        }
        else {
            // Bridge bound but not yet up: the CONNECTED broadcast connects the server later.
            pendingServerConnection = true;
        }
        logger.exiting(CLASS_NAME, "connect");
    }

    /**
     * Disconnect from the POS server.
     * 
     * This method always returns immediately. The bridge stays established.
     */
    public synchronized void disconnect() {
        logger.entering(CLASS_NAME, "disconnect");
        disconnectServer();
        logger.exiting(CLASS_NAME, "disconnect");
    }

    /**
     * Send a message using the connection.
     * 
     * This does not wait for and processes the reply.<br/><br/>
     * 
     * When the message fails to send the listener is called.<br/><br/>
     * 
     * @param commId
     *            the communication ID
     * @param message
     *            is the message as byte array
     * @throws IOException
     *             thrown if connection to the bridge failed
     * @throws TimPclCommException
     *             thrown when sending fails and no listener is set
     */
    public synchronized void sendMessage(int commId, byte[] message) throws IOException {
        // The log text leaves out the first byte. This runs before the try, so an empty array
        // throws IndexOutOfBoundsException instead of reaching the listener.
        logger.entering(CLASS_NAME, "sendMessage", new String(message, 1, message.length -1, StandardCharsets.UTF_8));

        try {
            if ((!serverConnected) || (socketEndpoint == null)) {
                throw new IllegalStateException("Server not connected");
            }

            socketEndpoint.sendMessage(commId, message);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, CommEndpoint.class.getCanonicalName() + ".sendMessage", ex);

            CommListener l = listener;
            if (l == null) {
                throw new TimPclCommException(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(),
                        ErrorMessages.getErrorMessageOrNull(ResultCode.TIM_COMMUNICATION_FAILURE, "en"), ex);
            } else {
                l.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
            }
        }
        logger.exiting(CLASS_NAME, "sendMessage");
    }

    /**
     * Getter for the endpoint object.
     * @return the endpoint
     */
    public synchronized PclCommEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Setter for the endpoint object and its listener. The server connection is closed.
     * @param endpoint
     */
    public synchronized void setEndpoint(PclCommEndpoint endpoint, CommListener listener) {
        logger.entering(CLASS_NAME, "setEndpoint()", new Object[] { endpoint, listener });

        // Close current connection as settings may have changed
        disconnectServer();
        this.endpoint = endpoint;
        this.listener = listener;

        logger.exiting(CLASS_NAME, "setEndpoint()");
    }

    /**
     * Clear the endpoint
     */
    public synchronized void clearEndpoint() {
        logger.entering(CLASS_NAME, "setEndpoint()", endpoint);

        // Close current connection as settings may have changed
        disconnectServer();
        this.endpoint = null;
        this.listener = null;
        logger.exiting(CLASS_NAME, "setEndpoint()");
    }

    /**
     * Caller must hold this object's lock. The listener is read before disconnectServer, and it is
     * notified last, after the server and the PCL endpoint are both disconnected.
     */
    private void onConnectionLost() {
        CommListener l = listener;
        disconnectServer();
        if(endpoint != null) {
            endpoint.disconnect();
        }
        if(l != null) {
            l.disconnected();
        }
    }

    // establishes bridge between payment device and PosServer. The Bridge is used as a transparent tunnel.
    private void startBridge() throws IOException, SecurityException {
        logger.entering(CLASS_NAME,"startBridge");

        try {
            // Keeps startBridge idempotent; stopBridge clears the handler so a later call starts
            // over.
            if (bridgeConnectionHandler != null) { // bridge already established
                logger.info("Device already connected");
                logger.exiting(CLASS_NAME,"startBridge");
                return;
            }

            // Create empty file holding pairings info
            new File(context.getFilesDir(), PclConnector.FILENAME_PAIRING_ADDR).createNewFile();

            // initiate pcl utility to obtain the paired devices
            PclUtilities pclUtilities = new PclUtilities(context, context.getPackageName(), PclConnector.FILENAME_PAIRING_ADDR);

            // add authorized BT addresses ranges
            for (String range : TerminalAndroid.authorizedBTAddressRanges) {
                pclUtilities.AddAuthorizedBTAddr(range);
            }

            // Null means Bluetooth is off and an empty set means nothing is paired; both end in
            // the failure path below.
            final Set<PclUtilities.BluetoothCompanion> companions = pclUtilities.GetPairedCompanions();

            // Bluetooth disabled
            if (companions == null)
                throw new IllegalStateException("Bluetooth is disabled");

            // No pairs
            if (companions.isEmpty())
                throw new IllegalStateException("No PCL supporting devices paired");

            // get companion object of first device
            final PclUtilities.BluetoothCompanion companion = companions.iterator().next();

            logger.info("Connect to device: " + companion.getBluetoothDevice().getName());

            if (!companion.activate())
                throw new IllegalStateException("Failed activating device");

            // Create state receiver - this is then called when the connection comes up or goes down
            if (stateReceiver == null) {
                stateReceiver = new StateReceiver();
                logger.info("Register State Receiver for SDK" + Build.VERSION.SDK_INT);
                // From API 34 a receiver registered at runtime needs an export flag; not exported
                // means other apps cannot send it this state broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    context.registerReceiver(stateReceiver,
                            new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"),
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(stateReceiver,
                            new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"));
                }
            }

            // Bind pcl service - this is then called when the bridge is established
            bridgeConnectionHandler = new BridgeConnectionHandler();
            Intent pclService = new Intent(context, PclService.class);
            pclService.putExtra("PACKAGE_NAME", context.getPackageName());
            pclService.putExtra("FILE_NAME", PclConnector.FILENAME_PAIRING_ADDR);
            pclService.putExtra("IS_IP_TERMINAL", 0); // 0 = bluetooth device
            pclService.putExtra("FOREGROUND", true);

            // The boolean result is not checked; a bind that never connects leaves the bridge
            // started but never established.
            context.bindService(pclService, bridgeConnectionHandler, Context.BIND_AUTO_CREATE);
            this.companion = companion;
            logger.info("Device connected");
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE,  CLASS_NAME + ".startBridge", ex);

            CommListener l = listener;
            if (l == null) {
                throw new TimPclCommException(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(),
                        ErrorMessages.getErrorMessageOrNull(ResultCode.TIM_COMMUNICATION_FAILURE, "en"), ex);
            } else {
                l.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
            }
        }
        logger.exiting(CLASS_NAME,"startBridge");
    }

    // Terminates bridge between payment device and PosServer.
    private void stopBridge() {
        logger.entering(CLASS_NAME, "stopBridge");
        // The server link goes first because it runs through the bridge being removed.
        disconnectServer();

        // Unregistered even when no bind took place, since the receiver can exist after a failed
        // start.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (bridgeConnectionHandler == null) {
            logger.exiting(CLASS_NAME, "stopBridge");
            return;
        }

        logger.info("Disconnected device " + (companion != null ? companion.getName() : "<null>"));
        context.unbindService(bridgeConnectionHandler);
        bridgeConnectionHandler = null;
        companion = null;
        // Reset together with the handler, so the next connect() restarts the bridge instead of
        // connecting straight away.
        bridgeEstablished = false;
        logger.exiting(CLASS_NAME, "stopBridge");
    }

    // implements the ServiceConnection to bind the PCL service
    private class BridgeConnectionHandler implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(),"onServiceConnected");

            try {
                final PclService pclService = ((PclBinder) service).getService();

                // Must match the connection port set in the PclConnector constructor.
                int hostBoundTcpPort = 7784;
                boolean withRemoteForwarding = false;

                pclService.addDynamicBridge(hostBoundTcpPort, withRemoteForwarding ? 1 : 0);
                // Value is in microseconds: 10000 us = 10 ms.
                pclService.setexchangeWaitTime1us(10000); //10 ms
                pclService.connectPcl();

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed starting bridge", ex);
                synchronized (PclConnector.this) {
                    onConnectionLost();
                    stopBridge();
                }
            }
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(),"onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(),"onServiceDisconnected");
            try {
                synchronized (PclConnector.this) {
                    // Make sure the connection from PC to bridge will be closed
                    onConnectionLost();
                    stopBridge();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, BridgeConnectionHandler.class.getCanonicalName() + ".onServiceDisconnected", ex);
            }
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(),"onServiceDisconnected");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(),"onBindingDied");
            try {
                synchronized (PclConnector.this) {
                    // Make sure the connection from PC to bridge will be closed
                    onConnectionLost();
                    stopBridge();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, BridgeConnectionHandler.class.getCanonicalName() + ".onBindingDied", ex);
            }
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(),"onBindingDied");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Nothing is torn down here, so the handler stays set and startBridge treats the
            // bridge as started.
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(),"onNullBinding");
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(),"onNullBinding");
        }
    }

    // Implements the state receiver which is called when the connection state has changed
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.entering(StateReceiver.class.getCanonicalName(),"onReceive");
            CommEndpoint e;
            boolean sc;
            boolean psc;
            // Fields are copied under the lock; the DISCONNECTED decision below uses this snapshot.
            synchronized (PclConnector.this) {
                // Copy values from parent
                e = socketEndpoint;
                sc = serverConnected;
                psc = pendingServerConnection;
            }
            if(e == null) {
                // Bridge already disconnected
                logger.exiting(StateReceiver.class.getCanonicalName(),"onReceive");
                return;
            }

            // A missing "state" extra throws NullPointerException. States other than the two below
            // are ignored.
            switch (Objects.requireNonNull(intent.getStringExtra("state"))) {
            case "DISCONNECTED":
                // Disconnected
                logger.info(StateReceiver.class.getCanonicalName()+".onReceive: Disconnected (sc=" + sc + " psc=" + psc + ")");
                // With no server connection and no pending request, a bridge drop releases the
                // bridge but leaves the listener uninformed.
                if(!sc && !psc) {
                    // Server was already disconnected from bridge - so do not inform listener about this again
                    synchronized (PclConnector.this) {
                        stopBridge();
                    }
                    break;
                }

                try {
                    synchronized (PclConnector.this) {
                        // Make sure the connection from PC to bridge will be closed
                        onConnectionLost();
                        stopBridge();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, StateReceiver.class.getCanonicalName() + ".onReceive", ex);
                }
                break;

            case "CONNECTED":
                // Connected
                logger.info(StateReceiver.class.getCanonicalName()+".onReceive: Connected (sc=" + sc + " psc=" + psc + ")");
                synchronized (PclConnector.this) {
                    // Lets a later connect() connect the server straight away.
                    bridgeEstablished = true;
                    // Connects only when a connect() request is waiting and the server is not already
                    // connected.
                    if(!serverConnected && pendingServerConnection) {
                        // Make a connection from PC to the bridge
                        connectServer();
                    }
                }
                break;
            }
            logger.exiting(StateReceiver.class.getCanonicalName(),"onReceive");
        }
    }

    private class SocketEndpointListener implements CommListener {
        @Override
        public void disconnected() {
            logger.entering(SocketEndpointListener.class.getCanonicalName(),"disconnected");
            synchronized(PclConnector.this) {
                onConnectionLost();
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(),"disconnected");
        }

        @Override
        public void connected() {
            logger.entering(SocketEndpointListener.class.getCanonicalName(),"connected");
            CommListener l;
            synchronized(PclConnector.this) {
                // serverConnected becomes true only here, once the socket reports success;
                // connectServer() only starts the attempt.
                serverConnected = true;
                l = listener;
            }
            if(l != null) {
                l.connected();
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(),"connected");
        }

        @Override
        public void connectionFailed(ResultCode result) {
            logger.entering(SocketEndpointListener.class.getCanonicalName(),"connectionFailed");
            CommListener l;
            // Clears the pending flag so a new connect() is accepted, then the listener is told
            // outside the lock.
            synchronized(PclConnector.this) {
                disconnectServer();
                l = listener;
            }
            if(l != null) {
                l.connectionFailed(result);
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(),"connectionFailed");
        }

        @Override
        public void messageReceived(byte[] message) {
            logger.entering(SocketEndpointListener.class.getCanonicalName(),"messageReceived");
            CommListener l;
            synchronized(PclConnector.this) {
                l = listener;
            }
            if(l != null) {
                l.messageReceived(message);
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(),"messageReceived");
        }
    }

    // connect to PosServer
    private void connectServer() {
        logger.entering(CLASS_NAME,"connectServer");

        // The socket is already up.
        if(serverConnected) {
            logger.exiting(CLASS_NAME,"connectServer");
            return;
        }

        try {
            socketEndpoint.connect(false);
        } catch (IOException | RuntimeException ex) {
            // Cleared so connect() can be called again. With no listener the failure is thrown,
            // including when called from the state receiver.
            pendingServerConnection = false;
            logger.log(Level.SEVERE, StateReceiver.class.getCanonicalName() + ".connectServer", ex);

            CommListener l = listener;
            if(l == null) {
                throw new TimPclCommException(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(),
                        ErrorMessages.getErrorMessageOrNull(ResultCode.TIM_COMMUNICATION_FAILURE, "en"), ex);
            }
            else {
                l.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
            }
        }
        logger.exiting(CLASS_NAME,"connectServer");
    }

    // disconnect from PosServer
    private void disconnectServer() {
        logger.entering(CLASS_NAME,"disconnectServer");

        // Cleared even when not connected, which cancels a connect deferred until the bridge is
        // up.
        pendingServerConnection = false;

        if(!serverConnected) {
            logger.exiting(CLASS_NAME,"disconnectServer");
            return;
        }
        if(socketEndpoint != null) {
            socketEndpoint.disconnect();
        }
        serverConnected = false;
        logger.exiting(CLASS_NAME,"disconnectServer");
    }
}
