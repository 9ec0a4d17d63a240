package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Google Maps class of the same name (play-services-maps is not usable here): no
 * tiles, it keeps the markers added and the camera position, and has its view
 * (SupportMapFragment's) redraw them and describe them in words (its content description, for
 * those who can't see it). getMarkers() is the stand-in's own, for readers of its state.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);

	/**
	 * Unlike Google Maps, which throws IllegalStateException when called off the main thread, this
	 * stub checks the calling thread nowhere.
	 */
	GoogleMap(View view) {
		this.view = view;
	}

	/** No tiles: every map type looks alike. */
	public void setMapType(int type) {
	}

	/** The marker takes the options as they are now; later changes to them don't move it. */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, new Runnable() {
			@Override
			public void run() {
				changed();
			}
		});
		markers.add(marker);
		changed();
		return marker;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		changed();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	private void changed() {
		String description = "Map at " + place(cameraPosition.target) + ", zoom " + cameraPosition.zoom;
		for (Marker marker : markers) {
			description += "; " + (marker.getIcon() == null ? "marker"
					: view.getResources().getResourceEntryName(marker.getIcon().getResourceId())) + " at " + place(marker.getPosition());
		}
		view.setContentDescription(description);
		view.invalidate();
	}

	private static String place(LatLng latLng) {
		return String.format(Locale.US, "%.5f,%.5f", latLng.latitude, latLng.longitude);
	}
}
