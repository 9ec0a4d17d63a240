package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of the same name (play-services-maps is not usable here): the
 * camera's target and zoom, as GoogleMap.getCameraPosition gives them.
 */
public final class CameraPosition {
	/**
	 * Lacks Google Maps' tilt and bearing.
	 */
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
