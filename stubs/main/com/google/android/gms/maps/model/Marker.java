package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of the same name (play-services-maps is not usable here): a
 * marker on the map, with the position and icon its options had when it was added.
 */
public final class Marker {
	private final LatLng position;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
