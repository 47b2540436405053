/*
 * Manages the one communication endpoint that a backend uses to reach the terminal, picking a PCL,
 * intent or socket endpoint from the terminal's connection mode and passing itself to each
 * endpoint as its CommListener. The commEndpoint field is the shared state: the connect,
 * disconnect and dispose paths create, release or clear it. updateSavedState records whether an
 * endpoint exists, and the constructor reads that flag back and reconnects through the connection
 * manager, so a backend rebuilt from saved state starts connected again.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.comm.CommEndpoint;
import com.velneria.timapi.comm.CommEndpointFactories;
import com.velneria.timapi.comm.CommListener;
import com.velneria.timapi.comm.PclUsbCommEndpoint;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.internal.TimSavedState;

import java.io.IOException;

public abstract class BackendComm extends Backend implements CommListener {

    /**
     * Computed once when the class loads, from the JVM vendor property.
     */
    private static final boolean isAndroid;
    static {
        isAndroid = System.getProperty("java.vendor").toLowerCase().contains("android");
    }
    public static final String CLASS_NAME = BackendComm.class.getName();

    /**
     * Null means no endpoint; the connect, disconnect and saved-state logic reads this field.
     */
    private CommEndpoint commEndpoint = null;

    @Override
    public void dispose() {
        logger.entering(CLASS_NAME, "dispose");

        // The base cleanup runs first; clearing the field afterwards makes isCommConnected report
        // false.
        super.dispose();

        if (commEndpoint != null) {
            commEndpoint.dispose();
            commEndpoint = null;
        }

        logger.exiting(CLASS_NAME, "dispose");
    }

    public BackendComm(Terminal terminal, TimSavedState state) {
        super(terminal, state);
        final ConnectionMode connectionMode = terminal.getSettings().getConnectionMode();
        final boolean isPcl = connectionMode == ConnectionMode.PCL;
        // On Android, a PCL endpoint is created only when commConnect runs.
        if (!isAndroid && isPcl) {
            // PCL endpoints are created up front, except on Android
            commEndpoint = CommEndpointFactories.getFactory("pcl").createEndpoint(terminal, terminal.getSettings(), this);
        }
        // state saved and it was connected - so reconnect
        if (state != null) {
            // This flag is written by updateSavedState. The restore path reconnects through the
            // connection manager, making the endpoint first where none was made above.
            final boolean commEndpointSaved = state.getBoolean("commEndpoint", false);
            if (commEndpointSaved) {
                try {
                    // The IOException is rethrown unchecked, so a failed reconnect aborts
                    // construction.
                    commConnect(true);
                } catch (final IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    protected CommEndpoint getCommEndpoint() {
        return commEndpoint;
    }

    /**
     * True whenever an endpoint object exists. For PCL off Android, that is from construction on,
     * before any connect.
     */
    protected boolean isCommConnected() {
        return commEndpoint != null;
    }

    public void commConnect() throws IOException {
        commConnect(false);
    }

    private void commConnect(boolean useConnectionManager) throws IOException {
        logger.entering(CLASS_NAME, "commConnect", useConnectionManager);

        final boolean isPcl = getTerminal().getSettings().getConnectionMode() == ConnectionMode.PCL;
        if (isPcl) {
            // PCL reuses the endpoint made in the constructor, so repeated connects do not raise
            // the error the other modes raise.
            if (commEndpoint != null) {
                commEndpoint.connect(useConnectionManager);
            } else {
                commEndpoint = CommEndpointFactories.getFactory("pcl").createEndpoint(getTerminal(), getTerminal().getSettings(), this);
                commEndpoint.connect(useConnectionManager);
            }
        } else {
            // For intent and socket modes, an existing endpoint means an earlier connect, so a
            // second call throws instead of replacing it.
            if (commEndpoint != null) {
                throw new IllegalStateException("Already connected to terminal");
            }
            logger.info("Connecting to terminal " + getTerminal().getSettings().getTerminalId());

            // get connection mode from settings
            if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.INTENT) {
                commEndpoint = CommEndpointFactories.getFactory("intent").createEndpoint(getTerminal(), getTerminal().getSettings(), this);
            } else {
                // Any mode other than PCL and INTENT gets a socket endpoint.
                commEndpoint = CommEndpointFactories.getFactory("socket").createEndpoint(getTerminal(), getTerminal().getSettings(), this);
            }

            commEndpoint.connect(useConnectionManager);
        }

        logger.exiting(CLASS_NAME, "commConnect");
    }

    public void commDisconnect() {
        logger.entering(CLASS_NAME, "commDisconnect");

        if (commEndpoint != null) {
            // A PCL USB endpoint is only disconnected, while other endpoints are disposed. Either
            // way the field is cleared, so the next commConnect builds a fresh endpoint.
            if (commEndpoint instanceof PclUsbCommEndpoint) {
                commEndpoint.disconnect();
            } else {
                commEndpoint.dispose();
            }
            commEndpoint = null;
        }

        logger.exiting(CLASS_NAME, "commDisconnect");
    }

    @Override
    protected void updateSavedState(TimSavedState state) {
        super.updateSavedState(state);
        // The constructor reads this key back, so the two key strings must match.
        state.addBoolean("commEndpoint", commEndpoint != null);
    }
}
