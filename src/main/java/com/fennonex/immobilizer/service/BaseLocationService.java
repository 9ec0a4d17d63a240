/*
 * Abstract base for location services. onCreate gets the LocationManager and starts updates, and
 * onDestroy stops them. The start step first passes any cached network fix to handleLocation and
 * then calls onInitialLocation, and after that registers the service for network and passive
 * updates. Subclasses supply both hooks and receive later fixes through LocationListener.
 */
package com.fennonex.immobilizer.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

/**
 * 定位服务基类
 */
public abstract class BaseLocationService extends Service implements LocationListener{

	
	/**
	 * Assigned in onCreate; null before that.
	 */
	public LocationManager locationManager;
	
	
	protected abstract void onInitialLocation();
	
	@SuppressLint("NewApi")
	protected void stopLocationUpdates(){   
		// Runtime checks apply only from Android M. Without fine or coarse permission, start and
		// stop both return having done nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
		&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
       locationManager.removeUpdates(this);   
	}
	
	
	@SuppressLint("NewApi")
	protected void startLocationUpdates(){  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
	                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            return;
	        }

		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// onInitialLocation runs only when a cached fix exists; an
			// UnsupportedOperationException it throws is ignored.
			if (null!=location) {
				handleLocation(location);
				try {
					onInitialLocation();
				} catch (UnsupportedOperationException e) {}
			}
			// Network updates come at most every 10 s or 10 m and passive updates every 30 s or 20
			// m. Any exception here is swallowed.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30000, 20, this);
		} catch (Exception e) {}
	}

	protected abstract void handleLocation(Location location);
	
	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		startLocationUpdates();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocationUpdates();
	}

}
