/*
 * Stand-in for: the Baidu location SDK's request options (com.baidu.location.LocationClientOption and its nested
 * LocationMode), an outside SDK that cannot be had here. Written from the one caller
 * (doctor/LocateWebActivity.setLocationOption); LocationClient reads the mode and the scan span.
 */
package com.baidu.location;

/**
 * How LocationClient asks for fixes.
 */
public class LocationClientOption {

    /**
     * Which providers are used: Hight_Accuracy (the SDK's spelling) = GPS and network, Battery_Saving = network
     * only, Device_Sensors = GPS only.
     */
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private int scanSpan = 0;
    private String serviceName;
    private boolean isNeedAddress = false;
    private boolean needDeviceDirect = false;

    public LocationClientOption() {
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = (mode != null) ? mode : LocationMode.Hight_Accuracy;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    /** "gcj02", "bd09" or "bd09ll"; kept and reported in BDLocation.getCoorType(). */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    /**
     * Interval between fixes in ms. Below 1000 the client makes one fix per start()/requestLocation() and then
     * stops listening; from 1000 on it keeps handing on updates (at most one per interval).
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    /** Kept only; the stand-in runs no service. */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /** Kept only; the stand-in resolves no address. */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public boolean isNeedAddress() {
        return isNeedAddress;
    }

    /** Kept only; the stand-in reports no direction. */
    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public boolean isNeedDeviceDirect() {
        return needDeviceDirect;
    }
}
