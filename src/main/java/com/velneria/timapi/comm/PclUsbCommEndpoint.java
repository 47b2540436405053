package com.velneria.timapi.comm;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.ResultCode;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class PclUsbCommEndpoint implements CommEndpoint {
	public static final String CLASS_NAME = "com.velneria.timapi.comm.PclUsbCommEndpoint";

	public PclUsbCommEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
		// The logger name is the terminal's logger name plus this package name with the first
		// Terminal.LOGGER_NAME.length() characters removed, so the package name must be at least
		// that long.
		logger = Logger.getLogger(terminal.getLoggerName() + getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));

		if (listener == null)
			throw new IllegalArgumentException("terminal is null");
		this.listener = listener;
		this.terminal = terminal;
		terminalSettings = settings;

		// loadLibraries must come first because the later steps call the static proxies it sets;
		// each step throws RuntimeException on failure, and static state set by earlier steps
		// stays in place.
		loadLibraries();
		activateDevice();
		startPclBridge();
		createSocketEndpoint();
	}

	@Override
	public void dispose() {
		// Repeated calls are harmless: the null check and the flag keep the socket from being
		// disposed twice and the service from being stopped twice.
		if (socketEndpoint != null) {
			socketEndpoint.dispose();
			socketEndpoint = null;
		}
		if (isServiceStarted) {
			libPclService.stopPclService();
			isServiceStarted = false;
			logger.info("PCL service stopped");
		}
		// Clearing the flag makes the next constructor call addDynamicBridge again after the
		// service is restarted.
		isBridgeCreated = false;
	}

	@Override
	public void connect(boolean mandatory) throws IOException {
		// socketEndpoint is null after dispose, so connect, disconnect and sendMessage must not be
		// called then.
		socketEndpoint.connect(mandatory);
	}

	@Override
	public void disconnect() {
		socketEndpoint.disconnect();
	}

	@Override
	public void sendMessage(int length, byte[] data) throws IOException {
		socketEndpoint.sendMessage(length, data);
	}

	private void loadLibraries() {
		// The OS name picks the proxy: "win" maps PclUtilities with the Windows signatures, "nix",
		// "nux" or "aix" with the Linux ones, anything else throws; only one of the two proxies is
		// ever set.
		if (libPclUtilitiesLinux == null && libPclUtilitiesWindows == null) {
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win")) {
				if (libPclUtilitiesWindows == null) {
					logger.info("Loading library PclUtilities");
					libPclUtilitiesWindows = Native.load("PclUtilities", LibPclUtilitiesWindows.class);
				}
			} else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
				if (libPclUtilitiesLinux == null) {
					logger.info("Loading library PclUtilities");
					libPclUtilitiesLinux = Native.load("PclUtilities", LibPclUtilitiesLinux.class);
				}
			} else {
				throw new RuntimeException("Unsupported OS: " + os);
			}
		}

		// On Windows the dllsign resource is extracted and renamed with a .dll suffix before
		// PCLService is loaded; an IOException there becomes a RuntimeException.
		if (libPclService == null) {
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				logger.info("Ready library dllsign");
				try {
					File file = Native.extractFromResourcePath("dllsign");
					file.renameTo(new File(file.getParent(), "dllsign.dll"));
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
			}

			logger.info("Loading library PCLService");
			libPclService = Native.load("PCLService", LibPclService.class);
		}
	}

	private void activateDevice() {
		if (activatedDeviceLinux == null && activatedDeviceWindows == null) {
			// The first getUSBDevices call passes no buffer to learn the required byte size and
			// the device count, which is why ERROR_NOT_ENOUGH_MEMORY is accepted there.
			IntByReference size = new IntByReference(0);
			IntByReference count = new IntByReference(0);
			if (libPclUtilitiesWindows != null) {
				int status = libPclUtilitiesWindows.getUSBDevices(null, size, count);
				if (status != LibPclUtilitiesWindows.SUCCESS && status != LibPclUtilitiesWindows.ERROR_NOT_ENOUGH_MEMORY)
					throw new RuntimeException("Listing devices failed: " + status);

				// Array length comes from the reported byte size; for example 520 bytes gives 520
				// / 260 + 1 = 3 elements.
				int arraySize = size.getValue() / LibPclUtilitiesWindows.SIZE_USBCOMPANIONINFO + 1;
				LibPclUtilitiesWindows.UsbCompanionInfo.ByReference info = new LibPclUtilitiesWindows.UsbCompanionInfo.ByReference();
				// toArray lays the elements out contiguously from info's memory, so passing info
				// to the second call hands the native side the whole array.
				LibPclUtilitiesWindows.UsbCompanionInfo[] infos = (LibPclUtilitiesWindows.UsbCompanionInfo[]) info.toArray(arraySize);
				status = libPclUtilitiesWindows.getUSBDevices(info, size, count);
				if (status != LibPclUtilitiesWindows.SUCCESS)
					throw new RuntimeException("Listing devices failed: " + status);

				logger.info(String.format("Found PCL devices: %d", count.getValue()));
				for (LibPclUtilitiesWindows.UsbCompanionInfo deviceInfo : infos)
					logger.info(String.format("- port='%s' name='%s' activated=%s", convString(deviceInfo.szPort), convString(deviceInfo.szName), (deviceInfo.fActivated != 0 ? "yes" : "no")));
				if (count.getValue() == 0) {
					logger.severe("No PCL device found.");
					throw new RuntimeException("No PCL device found");
				}
				// The first listed device is always the one used, even when several are found.
				logger.info(String.format("Using PCL device '%s', port '%s'", convString(infos[0].szName), convString(infos[0].szPort)));

				// The port is passed as the same array type as the struct field: char[] on
				// Windows, byte[] on Linux.
				status = libPclUtilitiesWindows.activateUSBDevice(infos[0].szPort);
				if (status != LibPclUtilitiesWindows.SUCCESS)
					throw new RuntimeException("Activating device failed: " + status);
				logger.info("PCL device activated");
				activatedDeviceWindows = infos[0];
			} else {
				// Same two-call enumeration as on Windows, but with the Linux status codes, where
				// success is 1.
				int status = libPclUtilitiesLinux.getUSBDevices(null, size, count);
				if (status != LibPclUtilitiesLinux.SUCCESS && status != LibPclUtilitiesLinux.ERROR_NOT_ENOUGH_MEMORY)
					throw new RuntimeException("Listing devices failed: " + status);

				LibPclUtilitiesLinux.UsbCompanionInfo.ByReference info = new LibPclUtilitiesLinux.UsbCompanionInfo.ByReference();
				// Unlike on Windows, this array is sized by the reported device count (at least one
				// element, since JNA cannot make an empty array).
				LibPclUtilitiesLinux.UsbCompanionInfo[] infos = (LibPclUtilitiesLinux.UsbCompanionInfo[]) info.toArray(Math.max(count.getValue(), 1));
				status = libPclUtilitiesLinux.getUSBDevices(info, size, count);
				if (status != LibPclUtilitiesLinux.SUCCESS)
					throw new RuntimeException("Listing devices failed: " + status);

				logger.info(String.format("Found PCL devices: %d", count.getValue()));
				for (LibPclUtilitiesLinux.UsbCompanionInfo deviceInfo : infos)
					logger.info(String.format("- port='%s' name='%s' activated=%s", convString(deviceInfo.szPort), convString(deviceInfo.szName), (deviceInfo.fActivated != 0 ? "yes" : "no")));
				if (count.getValue() == 0) {
					logger.severe("No PCL device found.");
					throw new RuntimeException("No PCL device found");
				}
				logger.info(String.format("Using PCL device '%s', port '%s'", convString(infos[0].szName), convString(infos[0].szPort)));

				status = libPclUtilitiesLinux.activateUSBDevice(infos[0].szPort);
				if (status != LibPclUtilitiesLinux.SUCCESS)
					throw new RuntimeException("Activating device failed: " + status);
				logger.info("PCL device activated");
				activatedDeviceLinux = infos[0];
			}
		}
	}

	private void startPclBridge() {
		if (!isServiceStarted) {
			int status = libPclService.startPclService();
			// startPclService signals success with 1; any other value aborts construction.
			if (status != 1)
				throw new RuntimeException("Failed starting PCL service");
			logger.info("PCL service started");
			isServiceStarted = true;
		}

		if (!isBridgeCreated) {
			// The bridge listens on port 7784 with a timeout of 0; createSocketEndpoint connects
			// to this port.
			int status = libPclService.addDynamicBridge(7784, 0);
			// i counts retries: at most five more calls after the first, 200 ms apart, so about
			// one second of waiting before -5 is fatal.
			int i = 0;
			// Retry a few times while the service reports not being started yet
			while (status == -5 && i < 5) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				status = libPclService.addDynamicBridge(7784, 0);
				++i;
			}
			if (status == -5) {
				logger.severe("PCL bridge failed: PCL service is not started");
				throw new RuntimeException("PCL bridge failed: PCL service is not started");
			}
			if (status == -4) {
				logger.severe("PCL bridge failed: Bridge initialization failed");
				throw new RuntimeException("PCL bridge failed: Bridge initialization failed");
			}
			if (status == -3) {
				logger.severe("PCL bridge failed: Issue during thread creation");
				throw new RuntimeException("PCL bridge failed: Issue during thread creation");
			}
			// An existing bridge is treated as success and reused, so only -5, -4, -3, -1 and
			// unknown codes throw.
			if (status == -2) {
				logger.info("PCL bridge failed: Bridge already exists");
				isBridgeCreated = true;
			} else if (status == -1) {
				logger.severe("PCL bridge failed: No more dynamic bridges available");
				throw new RuntimeException("PCL bridge failed: No more dynamic bridges available");
			} else {
				// Only 0 means a new bridge was created.
				if (status != 0) {
					logger.severe("PCL bridge failed: Unknown PCL error");
					throw new RuntimeException("PCL bridge failed: Unknown PCL error");
				}
				logger.severe("PCL bridge created");
				isBridgeCreated = true;
			}
		}
	}

	private void createSocketEndpoint() {
		// The inner endpoint gets fresh settings: fixed-IP mode on loopback port 7784, with only
		// the log directory and log retention values copied from the caller's settings.
		TerminalSettings settings = new TerminalSettings();
		settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
		settings.setConnectionIPPort(7784);
		settings.setLogFileCountPerArchive(terminalSettings.getLogFileCountPerArchive());
		settings.setLogRetainArchiveCount(terminalSettings.getLogRetainArchiveCount());
		settings.setLogRetainFileCount(terminalSettings.getLogRetainFileCount());
		settings.setConnectionIPString("127.0.0.1");
		settings.setLogDir(terminalSettings.getLogDir());
		// InternalListener passes socket events on to the caller's listener, which is never
		// exposed to the socket directly.
		socketEndpoint = new SocketCommEndpoint(terminal, new TerminalSettingsImmutable(settings), new InternalListener());
	}

	/**
	 * Reads up to the first NUL or the array end; for example bytes 'a','b',0,'x' give "ab". The
	 * byte form decodes UTF-8 for Linux structs, the char form serves Windows ones.
	 */
	private String convString(byte[] data) {
		int length = 0;
		while (length < data.length && data[length] != 0)
			++length;
		return new String(data, 0, length, Charset.forName("UTF-8"));
	}

	private String convString(char[] data) {
		int length = 0;
		while (length < data.length && data[length] != 0)
			++length;
		return new String(data, 0, length);
	}

	/**
	 * Windows mapping: 0 is success and 8 means the buffer was too small; getFieldOrder must match
	 * the native struct layout.
	 */
	private interface LibPclUtilitiesWindows extends Library {
		public final static int ERROR_NOT_ENOUGH_MEMORY = 8, SUCCESS = 0;

		public final static int PORT_SIZE = 7, MAX_NAME_SIZE = 248, SIZE_USBCOMPANIONINFO = 260;

		int getUSBDevices(UsbCompanionInfo.ByReference usbCompanion, IntByReference size, IntByReference count);

		int activateUSBDevice(char[] szName);

		/**
		 * The constructor zero-fills both strings, so any field the native side leaves unwritten
		 * reads as empty through convString.
		 */
		public static class UsbCompanionInfo extends Structure {
			public UsbCompanionInfo() {
				szPort = new char[PORT_SIZE];
				Arrays.fill(szPort, '\0');
				fActivated = 0;
				szName = new char[MAX_NAME_SIZE];
				Arrays.fill(szName, '\0');
			}

			@Override
			protected List<String> getFieldOrder() {
				return Arrays.asList("szPort", "fActivated", "szName");
			}

			public char[] szPort;
			public int fActivated;
			public char[] szName;

			public static class ByReference extends UsbCompanionInfo implements Structure.ByReference {
			}
		}
	}

	/**
	 * Linux mapping: success is 1 rather than 0, strings are byte arrays, and the struct carries
	 * an extra szSymbPort field after szName.
	 */
	private interface LibPclUtilitiesLinux extends Library {
		public final static int SUCCESS = 1;

		public final static int ERROR_NAME_IS_NULL = 0, ERROR_NOT_ENOUGH_MEMORY = 2, ERROR_UNABLE_TO_READ_COM_PORT = 3, ERROR_READ_NOTHING = 4, ERROR_UNABLE_TO_WRITE_PROPERTIES_FILE = 6;

		public final static int PORT_SIZE = 16, MAX_NAME_SIZE = 248;

		int getUSBDevices(UsbCompanionInfo.ByReference usbCompanion, IntByReference size, IntByReference count);

		int activateUSBDevice(byte[] szName);

		public static class UsbCompanionInfo extends Structure {
			public UsbCompanionInfo() {
				szPort = new byte[PORT_SIZE];
				Arrays.fill(szPort, (byte) 0);
				fActivated = 0;
				szName = new byte[MAX_NAME_SIZE];
				Arrays.fill(szName, (byte) 0);
				szSymbPort = new byte[PORT_SIZE];
				Arrays.fill(szSymbPort, (byte) 0);
			}

			@Override
			protected List<String> getFieldOrder() {
				return Arrays.asList("szPort", "fActivated", "szName", "szSymbPort");
			}

			public byte[] szPort;
			public int fActivated;
			public byte[] szName;
			public byte[] szSymbPort;

			public static class ByReference extends UsbCompanionInfo implements Structure.ByReference {
			}
		}
	}

	/**
	 * Status codes returned by addDynamicBridge are interpreted in startPclBridge.
	 */
	private interface LibPclService extends Library {
		int startPclService();

		int stopPclService();

		int addDynamicBridge(int port, int timeOut);
	}

	/**
	 * Forwards each callback unchanged to the outer listener.
	 */
	private class InternalListener implements CommListener {
		@Override
		public void disconnected() {
			listener.disconnected();
		}

		@Override
		public void connected() {
			listener.connected();
		}

		@Override
		public void connectionFailed(ResultCode type) {
			listener.connectionFailed(type);
		}

		@Override
		public void messageReceived(byte[] data) {
			listener.messageReceived(data);
		}
	}

	/**
	 * Set by createSocketEndpoint and nulled by dispose.
	 */
	private SocketCommEndpoint socketEndpoint;

	protected Logger logger;
	private final Terminal terminal;
	private final CommListener listener;
	private final TerminalSettingsImmutable terminalSettings;
	/**
	 * Static, so shared by every instance and set at most once until changed by dispose; a null
	 * proxy means that library has not been loaded yet.
	 */
	private static LibPclUtilitiesLinux libPclUtilitiesLinux = null;
	private static LibPclUtilitiesWindows libPclUtilitiesWindows = null;
	private static LibPclService libPclService = null;
	private static LibPclUtilitiesLinux.UsbCompanionInfo activatedDeviceLinux = null;
	private static LibPclUtilitiesWindows.UsbCompanionInfo activatedDeviceWindows = null;
	private static boolean isServiceStarted = false;
	private static boolean isBridgeCreated = false;
}
