package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps fragment of the same name (play-services-maps is not usable here),
 * a support-library Fragment. Its view is a plain canvas that draws each marker (its icon, or a
 * dot) around the camera target, by the Web Mercator projection; getMapAsync hands the GoogleMap
 * on the main thread once that view exists.
 */
public class SupportMapFragment extends Fragment {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapView view = new MapView(inflater.getContext());
		map = new GoogleMap(view);
		view.map = map;
		deliver();
		return view;
	}

	/**
	 * Google Maps throws IllegalStateException when this is called off the main thread; this stub
	 * accepts any caller.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		callbacks.add(callback);
		deliver();
	}

	private void deliver() {
		if (map == null)
			return;
		final GoogleMap readyMap = map;
		for (final OnMapReadyCallback callback : callbacks) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapReady(readyMap);
				}
			});
		}
		callbacks.clear();
	}

	private static class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		GoogleMap map;

		MapView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
			paint.setColor(Color.RED);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			CameraPosition camera = map.getCameraPosition();
			double worldSize = 256 * Math.pow(2, camera.zoom);
			for (Marker marker : map.getMarkers()) {
				float x = getWidth() / 2f + (float) ((worldX(marker.getPosition()) - worldX(camera.target)) * worldSize);
				float y = getHeight() / 2f + (float) ((worldY(marker.getPosition()) - worldY(camera.target)) * worldSize);
				Drawable icon = marker.getIcon() == null ? null : getContext().getDrawable(marker.getIcon().getResourceId());
				if (icon == null) {
					canvas.drawCircle(x, y, 12, paint);
				} else {
					// Every icon is squeezed to 48 by 48 pixels with its bottom centre on the
					// point; Google Maps draws it at its own size, with that same default anchor.
					icon.setBounds((int) x - 24, (int) y - 48, (int) x + 24, (int) y);
					icon.draw(canvas);
				}
			}
		}

		/** Longitude as a fraction of the world's width, 0 at 180 degrees west. */
		private static double worldX(LatLng latLng) {
			return (latLng.longitude + 180) / 360;
		}

		/** Latitude as a fraction of the world's height, 0 at the top. */
		private static double worldY(LatLng latLng) {
			double sin = Math.sin(Math.toRadians(latLng.latitude));
			return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		}
	}
}
