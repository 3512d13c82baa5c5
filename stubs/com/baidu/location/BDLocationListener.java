/*
 * Stand-in for: the Baidu location SDK's listener interface (com.baidu.location.BDLocationListener), an outside
 * SDK that cannot be had here. Written from its one caller (doctor/LocateWebActivity.MyLocationListener), which
 * overrides both methods.
 */
package com.baidu.location;

/**
 * Receives the fixes that LocationClient hands on.
 */
public interface BDLocationListener {

    /** A fix, or a failure (see BDLocation.getLocType()). Called on the main thread. */
    void onReceiveLocation(BDLocation location);

    /** Points of interest near a fix; this stand-in never calls it. */
    void onReceivePoi(BDLocation poi);
}
