package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps callback of the same name (play-services-maps is not usable here):
 * receives the map once SupportMapFragment has its view.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
