package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of the same name (play-services-maps is not usable here).
 */
public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/**
	 * Needs no initialization, unlike Google Maps.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
