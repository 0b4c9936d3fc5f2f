/*
 * Plain mutable holder of device and app facts, one private field per value. Bean-style accessors
 * store and return each value unchanged, with no checks or conversion.
 */
package com.duanqu.qupai.bean;

/**
 * The client info that TrackService sends once per install.
 */
public class DeviceInfo {
    /**
     * Every field stays null, or false for network, until its setter runs; nothing in this class
     * fills them.
     */
    private String deviceId;
    private String imei;
    private String mac;
    private String machine;
    private String rom;
    private String romVersion;
    private String sysVersion;
    private String platform;
    private String appName;
    private String packageName;
    /**
     * Kept in this lower-case spelling, which the accessors getCarrieroperator and
     * setCarrieroperator follow, so a bean serializer names the property carrieroperator.
     */
    private String carrieroperator;
    private String ip;
    /**
     * Read through getNetwork rather than isNetwork; bean-style serializers still map it to the
     * property name network.
     */
    private boolean network;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public String getRom() {
        return rom;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public String getRomVersion() {
        return romVersion;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCarrieroperator() {
        return carrieroperator;
    }

    public void setCarrieroperator(String carrieroperator) {
        this.carrieroperator = carrieroperator;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * True when the device is on Wi-Fi.
     */
    public boolean getNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }
}
