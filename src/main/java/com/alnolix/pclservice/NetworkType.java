package com.alnolix.pclservice;

/**
 * How the terminal reaches the file-sharing / TMS server; the ordinal is the value handed to the
 * terminal with the TMS parameters.
 */
public enum NetworkType {
    /** over the PCL link (Bluetooth, USB) */
    PCL,
    /** over the network, at the server's IP address */
    WIFI
}
