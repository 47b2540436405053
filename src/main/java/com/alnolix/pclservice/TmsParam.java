package com.alnolix.pclservice;

/**
 * TMS connection parameters of the terminal: the server it calls (target and port), its SSL
 * profile, its logon, the network type (NetworkType ordinal) and the terminal's TMS version.
 */
public class TmsParam {
    private String target;
    private String port;
    private String sslProfile;
    private String logon;
    private int networkType;
    private int version;

    public TmsParam() {
    }

    public TmsParam(String target, String port, String sslProfile, String logon, int networkType) {
        this.target = target;
        this.port = port;
        this.sslProfile = sslProfile;
        this.logon = logon;
        this.networkType = networkType;
    }

    public String getTarget() {
        return target;
    }

    public String getPort() {
        return port;
    }

    public String getSslProfile() {
        return sslProfile;
    }

    public String getLogon() {
        return logon;
    }

    public int getNetworkType() {
        return networkType;
    }

    public int getVersion() {
        return version;
    }

    void set(String target, String port, String sslProfile, String logon, int networkType, int version) {
        this.target = target;
        this.port = port;
        this.sslProfile = sslProfile;
        this.logon = logon;
        this.networkType = networkType;
        this.version = version;
    }
}
