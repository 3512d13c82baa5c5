/*
 * Holds the tag strings that name the app's four tabs, and a static field where a reference to the
 * main activity can be kept.
 */
package com.calvidor.mhub.nethospital.util;

import com.calvidor.mhub.nethospital.NetHospitalMainActivity;

public final class AppConstants {

	public final static String TAB_TAG_HEALTH = "health";
	
	public final static String TAB_TAG_DOCTOR = "doctor";
	
	public final static String TAB_TAG_MESSAGE = "message";
	
	public final static String TAB_TAG_MORE = "more";
	
	public static NetHospitalMainActivity instance = null;
}
