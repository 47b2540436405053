package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Companions of the PCL service: the paired Bluetooth terminals in the authorised address ranges,
 * the attached USB terminals and the known IP terminals. The activated companion (name, kind and
 * address) and the known IP terminals are kept in the pairing file of the app's files folder.
 * Without a file name the pairing file last used by an activation in this package is taken.
 */
public class PclUtilities {
    private static final String TAG = "PCLUTIL_2.23.00";
    /** USB vendor id of the terminals */
    private static final int TERMINAL_VENDOR_ID = 0x0B00;
    private static final String KEY_NAME = "activated";
    private static final String KEY_KIND = "kind";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_IP_PREFIX = "ip.";
    private static final String KIND_BT = "BT";
    private static final String KIND_USB = "USB";
    private static final String KIND_IP = "IP";
    private static final String PREF_CURRENT_FILE = "PairingFile";
    /** The errors that the USB companions meet, one for the app and the service */
    private static final UsbError USB_ERROR = new UsbError();

    private final Context mContext;
    private final String mPackageName;
    private final String mFileName;
    private final List<long[]> mAuthorizedRanges = new ArrayList<>();

    public PclUtilities(Context context, String packageName, String fileName) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPackageName = packageName != null ? packageName : context.getPackageName();
        mFileName = fileName;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(mPackageName + ".pclutilities", Context.MODE_PRIVATE);
    }

    private File pairingFile() {
        String name = mFileName != null ? mFileName : prefs().getString(PREF_CURRENT_FILE, null);
        return name == null ? null : new File(mContext.getFilesDir(), name);
    }

    /** The pairing file's entries; empty when there is none; null when it cannot be read. */
    private synchronized Properties load() {
        Properties p = new Properties();
        File f = pairingFile();
        if (f == null || !f.exists()) return p;
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
            return p;
        } catch (IOException e) {
            PclLog.w(TAG, e);
            return null;
        }
    }

    private synchronized boolean store(String name, String kind, String address, String[] ipTerminal) {
        File f = pairingFile();
        if (f == null) {
            f = new File(mContext.getFilesDir(), "pairing_addr.txt");
        }
        Properties p = load();
        if (p == null) p = new Properties();
        p.setProperty(KEY_NAME, name);
        p.setProperty(KEY_KIND, kind);
        p.setProperty(KEY_ADDRESS, address != null ? address : "");
        if (ipTerminal != null) {
            p.setProperty(KEY_IP_PREFIX + ipTerminal[1], ipTerminal[0] + ";" + ipTerminal[2]);
        }
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "PCL pairing");
        } catch (IOException e) {
            PclLog.e(TAG, e);
            return false;
        }
        prefs().edit().putString(PREF_CURRENT_FILE, f.getName()).commit();
        PclLog.d(TAG, "activated %s %s %s", kind, name, address);
        return true;
    }

    /**
     * Authorises a range of Bluetooth addresses: "00:03:81:00:00:00-00:03:81:FF:FF:FF" (inclusive) or
     * an address prefix such as "00:03:81". Without any range every paired device counts.
     *
     * @return false when the range cannot be read
     */
    public boolean AddAuthorizedBTAddr(String range) {
        try {
            String[] ends = range.trim().split("-");
            long low;
            long high;
            if (ends.length == 2) {
                low = addressValue(ends[0], 0x00);
                high = addressValue(ends[1], 0x00);
            } else if (ends.length == 1) {
                low = addressValue(ends[0], 0x00);
                high = addressValue(ends[0], 0xFF);
            } else {
                return false;
            }
            if (low > high) return false;
            synchronized (mAuthorizedRanges) {
                mAuthorizedRanges.add(new long[]{low, high});
            }
            return true;
        } catch (RuntimeException e) {
            PclLog.w(TAG, "invalid address range " + range);
            return false;
        }
    }

    /** 48-bit value of an address or prefix; missing bytes take fill. */
    private static long addressValue(String address, int fill) {
        String[] bytes = address.trim().split(":");
        if (bytes.length < 1 || bytes.length > 6) throw new IllegalArgumentException(address);
        long value = 0;
        for (int i = 0; i < 6; i++) {
            int b = i < bytes.length ? Integer.parseInt(bytes[i], 16) : fill;
            if (b < 0 || b > 0xFF) throw new IllegalArgumentException(address);
            value = (value << 8) | b;
        }
        return value;
    }

    private boolean isAuthorized(String address) {
        synchronized (mAuthorizedRanges) {
            if (mAuthorizedRanges.isEmpty()) return true;
            long value = addressValue(address, 0);
            for (long[] range : mAuthorizedRanges) {
                if (value >= range[0] && value <= range[1]) return true;
            }
            return false;
        }
    }

    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @return the paired devices in the authorised ranges, null when Bluetooth is absent or off
     */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        Set<BluetoothCompanion> companions = new LinkedHashSet<>();
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                if (isAuthorized(device.getAddress())) {
                    companions.add(new BluetoothCompanion(device));
                }
            }
        }
        return companions;
    }

    /**
     * @return the activated companion's name, "" when none is activated, null when the pairing
     * file cannot be read
     */
    public String getActivatedCompanion() {
        Properties p = load();
        return p == null ? null : p.getProperty(KEY_NAME, "");
    }

    /** @return the address of the activated companion when it is a Bluetooth one, else null */
    public String getActivatedBluetoothAddress() {
        Properties p = load();
        if (p == null || !KIND_BT.equals(p.getProperty(KEY_KIND))) return null;
        String address = p.getProperty(KEY_ADDRESS, "");
        return address.isEmpty() ? null : address;
    }

    /** @return true when the activated companion is a USB one */
    public boolean isActivatedCompanionUsb() {
        Properties p = load();
        return p != null && KIND_USB.equals(p.getProperty(KEY_KIND));
    }

    /** @return the activated IP terminal, or null */
    public IpTerminal getActivatedIpTerminal() {
        Properties p = load();
        if (p == null || !KIND_IP.equals(p.getProperty(KEY_KIND))) return null;
        for (IpTerminal terminal : getIPTerminals()) {
            if (terminal.getName().equals(p.getProperty(KEY_NAME))) return terminal;
        }
        return null;
    }

    private UsbManager usbManager() {
        return (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /** @return the attached terminals (USB) */
    public Set<UsbDevice> getUsbDevices() {
        UsbManager manager = usbManager();
        if (manager == null) return null;
        Set<UsbDevice> devices = new LinkedHashSet<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (isIngenicoUsbDevice(device)) devices.add(device);
        }
        return devices;
    }

    /** @return the attached terminals as companions, named by serial number (else device name) */
    public Set<UsbCompanion> getUsbCompanions() {
        Set<UsbDevice> devices = getUsbDevices();
        if (devices == null) return null;
        Set<UsbCompanion> companions = new LinkedHashSet<>();
        for (UsbDevice device : devices) {
            String name = null;
            try {
                name = device.getSerialNumber();
            } catch (RuntimeException e) {
                // no serial number readable without permission
            }
            companions.add(new UsbCompanion(device, name != null ? name : device.getDeviceName()));
        }
        return companions;
    }

    /** @return the IP terminals that were once activated, kept in the pairing file */
    public Set<IpTerminal> getIPTerminals() {
        Set<IpTerminal> terminals = new LinkedHashSet<>();
        Properties p = load();
        if (p == null) return terminals;
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(KEY_IP_PREFIX)) {
                String[] value = p.getProperty(key).split(";", 2);
                if (value.length == 2) {
                    terminals.add(new IpTerminal(value[0], key.substring(KEY_IP_PREFIX.length()), value[1]));
                }
            }
        }
        return terminals;
    }

    /** @return the USB companions' errors: the app adds and removes its listeners there and reads getInfo() */
    public static UsbError getUsbError() {
        return USB_ERROR;
    }

    public static boolean isIngenicoUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == TERMINAL_VENDOR_ID;
    }

    /**
     * A paired Bluetooth terminal.
     */
    public class BluetoothCompanion {
        private final BluetoothDevice mDevice;

        BluetoothCompanion(BluetoothDevice device) {
            mDevice = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return mDevice;
        }

        public String getName() {
            String name = mDevice.getName();
            return name != null ? name : mDevice.getAddress();
        }

        public boolean isActivated() {
            return mDevice.getAddress().equalsIgnoreCase(getActivatedBluetoothAddress() == null ? "" : getActivatedBluetoothAddress());
        }

        /** Makes this terminal the one the service connects to. */
        public boolean activate() {
            return store(getName(), KIND_BT, mDevice.getAddress(), null);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BluetoothCompanion && ((BluetoothCompanion) o).mDevice.equals(mDevice);
        }

        @Override
        public int hashCode() {
            return mDevice.hashCode();
        }

        @Override
        public String toString() {
            return getName() + " (" + mDevice.getAddress() + ")";
        }
    }

    /**
     * An attached USB terminal. "LLT" (no device) stands for whichever terminal is plugged.
     */
    public class UsbCompanion {
        private final UsbDevice mDevice;
        private final String mName;
        private UsbDeviceConnection mConnection;

        public UsbCompanion(UsbDevice device, String name) {
            mDevice = device;
            mName = name;
        }

        public UsbDevice getUsbDevice() {
            return mDevice;
        }

        public String getName() {
            return mName;
        }

        public boolean activate() {
            return store(mName, KIND_USB, mDevice != null ? mDevice.getDeviceName() : "", null);
        }

        public boolean isActivated() {
            String activated = getActivatedCompanion();
            return mName.equals(activated) || ("LLT".equals(activated) && mDevice != null);
        }

        public synchronized UsbDeviceConnection openDevice() {
            if (mConnection == null && mDevice != null && usbManager() != null) {
                if (!usbManager().hasPermission(mDevice)) {
                    USB_ERROR.setInfo(UsbError.Type.USB_HAS_NOT_PERMISSION, mDevice, "no permission for " + mName);
                    return null;
                }
                mConnection = usbManager().openDevice(mDevice);
                if (mConnection != null) USB_ERROR.setInfo(UsbError.Type.USB_NO_ERROR, mDevice, null);
            }
            return mConnection;
        }

        /** @return the serial port of the device (CDC ACM), null when the device has none */
        public UsbSerialPort getUsbSerialPort() {
            return mDevice == null ? null : CdcAcmSerialPort.probe(mDevice);
        }

        public synchronized void closeDevice() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UsbCompanion && mName.equals(((UsbCompanion) o).mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }

    /**
     * A terminal reached over the network.
     */
    public class IpTerminal {
        private final String mName;
        private final String mMac;
        private final String mIp;

        public IpTerminal(String name, String mac, String ip) {
            mName = name;
            mMac = mac;
            mIp = ip;
        }

        public String getName() {
            return mName;
        }

        public String getMac() {
            return mMac;
        }

        public String getIp() {
            return mIp;
        }

        /** Makes this terminal the activated one and remembers it among the known IP terminals. */
        public boolean activate() {
            return store(mName, KIND_IP, mIp, new String[]{mName, mMac, mIp});
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IpTerminal && mMac.equalsIgnoreCase(((IpTerminal) o).mMac);
        }

        @Override
        public int hashCode() {
            return mMac.toLowerCase(Locale.US).hashCode();
        }

        @Override
        public String toString() {
            return mName + " " + mMac + " " + mIp;
        }
    }
}
