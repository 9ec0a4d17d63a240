package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of the same name (play-services-maps is not usable here): a
 * point in degrees.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Unlike Google Maps, no clamping or wrapping.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
