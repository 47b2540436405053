package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;

import com.alnolix.pclutilities.PclUtilities;

import java.util.UUID;

/**
 * The service state that the driver threads share: the Bluetooth adapter and link state, and the
 * companions (pairing file) of the app.
 */
public abstract class BluetoothService extends Service {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    volatile boolean mBtConnected = false;
    volatile BluetoothAdapter mBtAdapter;
    volatile String mBtRemoteAddress;
    volatile PclUtilities mPclUtil;

    /**
     * @return the address of the activated Bluetooth companion, null when none is configured
     */
    String getBluetoothAddress() {
        PclUtilities pclUtil = mPclUtil;
        return pclUtil == null ? null : pclUtil.getActivatedBluetoothAddress();
    }
}
