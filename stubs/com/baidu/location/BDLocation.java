/*
 * Stand-in for: the Baidu location SDK's result class (com.baidu.location.BDLocation), an outside SDK that cannot
 * be had here. Only what LocationClient fills and the caller (doctor/LocateWebActivity) reads: the result type,
 * longitude and latitude, plus the accuracy, time and coordinate type of the fix.
 */
package com.baidu.location;

/**
 * One location result. getLocType() tells how it was obtained:
 * 61 = satellite (GPS) fix, 161 = network fix, 62 = no fix could be made (longitude/latitude are then
 * meaningless).
 */
public class BDLocation {
    /** A fix from the GPS provider. */
    public static final int TypeGpsLocation = 61;
    /** No provider had a location. */
    public static final int TypeCriteriaException = 62;
    /** A fix from the network (or any other non-GPS) provider. */
    public static final int TypeNetWorkLocation = 161;

    private int locType = TypeCriteriaException;
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private float radius;
    private String time;
    private String coorType;

    public BDLocation() {
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /** Time of the fix, yyyy-MM-dd HH:mm:ss. */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The coordinate type asked for in LocationClientOption (the values are not converted, see LocationClient). */
    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    @Override
    public String toString() {
        return "BDLocation[locType=" + locType + ", longitude=" + longitude + ", latitude=" + latitude
                + ", radius=" + radius + ", time=" + time + "]";
    }
}
