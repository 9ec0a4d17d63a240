package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of the same name (play-services-maps is not usable here): a
 * marker on the map, with the icon its options had when it was added, and its position, which
 * setPosition moves (the map redraws).
 */
public final class Marker {
	private LatLng position;
	private final BitmapDescriptor icon;
	private final Runnable moved;

	public Marker(MarkerOptions options, Runnable moved) {
		position = options.getPosition();
		icon = options.getIcon();
		this.moved = moved;
	}

	/**
	 * No main-thread check, unlike Google Maps, which throws IllegalStateException.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
		moved.run();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
