/*
 * Shows two positions on a map: a geo point and a car, both read from the location content
 * provider. Setup waits for onMapReady, which binds the views, registers a content observer and a
 * local broadcast receiver, then posts message 0 to MapHandler. loadLocations walks every provider
 * row and posts message 1 or 2 with the coordinates. The handler then creates or moves the
 * matching marker. A later provider change, or a "central.receive" broadcast, reloads all rows. A
 * 15-second repeating timer posts message 1 until a central broadcast sets centralResponded and
 * cancels it.
 */
package com.fennonex.immobilizer.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fennonex.headsup.database.ProviderContract.LocationColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class Location_Activity extends BaseAppCompatActivity implements  OnMapReadyCallback,View.OnClickListener{
	private GoogleMap map;

	private Button backButton;
	private LayoutInflater inflater;
	private LoadingDialog progressDialog = null;
	private Dialog dialog = null;
	/**
	 * A non-null options object means its marker has already been added. The handler uses this to
	 * decide between adding a new marker and moving the existing one.
	 */
	private MarkerOptions geoMarkerOptions = null,carMarkerOptions = null;
	private Marker geoMarker = null,carMarker = null;
	private TimerTask timeoutTask = null;
	private Timer timeoutTimer = null;
	/**
	 * The repeating timeout task checks this flag, and CentralReceiver sets it when the central
	 * broadcast arrives.
	 */
	private boolean centralResponded = false;
	private MapHandler mapHandler = new MapHandler();
	private CentralReceiver centralReceiver = new CentralReceiver();
	private LocationObserver locationObserver = new LocationObserver();
	@Override
	public void onOtherPermissionGranted() {

	}
	@Override
	public void onCustomPermissionGranted() {

	}

	@Override
	public void onReadStorageGranted() {

	}

	@Override
	public void onWriteStorageGranted() {

	}


	/**
	 * All view, listener and receiver setup is deferred to this point so that initViews can call
	 * setMapType on a non-null map.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		initViews();
		bindListeners();
		registerReceiver();
		mapHandler.sendEmptyMessage(0);
	}
	public void registerReceiver(){
		IntentFilter centralIntentFilter = new IntentFilter();
		centralIntentFilter.addAction("com.fennonex.immobilizer.central.receive");
		LocalBroadcastManager.getInstance(this).registerReceiver(centralReceiver, centralIntentFilter);
	}
	public void bindListeners(){
		backButton.setOnClickListener(this);
	}
	/**
	 * Each row's latitude and longitude strings are parsed to double and sent to the handler as
	 * strings again. The handler then parses them to float, so "48.1371" becomes about 48.1371f.
	 * Rows with an empty coordinate are skipped, and so are types other than 0 and 1. A
	 * non-numeric coordinate throws NumberFormatException.
	 */
	public void loadLocations(){
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(LocationColumns.contentUri, null, null, null, null);
			// The loop stops as soon as the cursor is null, empty or past its last row, so it
			// visits each row once.
			while(true){
				if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()){
					String latitudeString = cursor.getString(cursor.getColumnIndex(LocationColumns.latitude));
					String lontitudeString = cursor.getString(cursor.getColumnIndex(LocationColumns.longitude));
					int type = cursor.getInt(cursor.getColumnIndex(LocationColumns.type));
					if(!TextUtils.isEmpty(latitudeString) && !TextUtils.isEmpty(lontitudeString)){
						double latitude = Double.parseDouble(latitudeString);
						double lontitude = Double.parseDouble(lontitudeString);
						Message m = null;
						// Type 0 becomes message 1 (geo marker) and type 1 becomes message 2 (car
						// marker). When several rows share a type, the last row processed sets
						// that marker's final position.
						if(type == 0){
							m = new Message();
							m.what = 1;
							Bundle data = new Bundle();
							data.putString("latitude", latitude+"");
							data.putString("lontitude", lontitude+"");
							m.setData(data);
							mapHandler.sendMessage(m);
						}else if(type == 1){
							m = new Message();
							m.what = 2;
							Bundle data = new Bundle();
							data.putString("latitude", latitude+"");
							data.putString("lontitude", lontitude+"");
							m.setData(data);
							mapHandler.sendMessage(m);
						}
					}
				}else{
					break;
				}
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
	/**
	 * A TimerTask can be scheduled only once, so any earlier task is cancelled and a new one is
	 * built. The new task posts message 1 on each run until centralResponded is true.
	 */
	public void scheduleTimeout(){
		if(timeoutTask != null)
			timeoutTask.cancel();
		timeoutTask = new TimerTask() {
			@Override
			public void run() {
				if(!centralResponded){
					mapHandler.sendEmptyMessage(1);
				}
			}
		};
	}
	/**
	 * A cancelled Timer cannot take new tasks, so the old timer is cancelled and replaced by a new
	 * one before every scheduling.
	 */
	public void renewTimer(){
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		timeoutTimer = new Timer();
	}
	public void initViews(){
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		backButton = (Button) findViewById(R.id.back);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressDialog = LoadingDialog.createDialog(this, this.getResources().getString(R.string.text_dialog_prgress), false, null);
		// Passing true also reports changes on URIs below the locations URI, and each change
		// triggers loadLocations.
		getContentResolver().registerContentObserver(LocationColumns.contentUri, true, locationObserver);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				ActivityStack.getInstance().finishActivity(this);
				break;
			case R.id.save_parameter_txt:
				centralResponded = false;
				progressDialog.show();
				mapHandler.sendEmptyMessage(2);
				// The task must be rebuilt and the timer renewed before schedule is called,
				// because both may have been cancelled by an earlier run or by CentralReceiver.
				// The first run comes after 15000 ms and repeats every 15000 ms.
				scheduleTimeout();
				renewTimer();
				timeoutTimer.schedule(timeoutTask, 15000L, 15000L);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_location);
		// getMapAsync calls onMapReady on the main thread once the map is available. Until then
		// none of the other setup has run.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.btmap);
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver and observer registered during map setup so they stop calling into
		// this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(centralReceiver);
		getContentResolver().unregisterContentObserver(locationObserver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityStack.getInstance().finishActivity(this);
		}
		return false;
	}
	private class MapHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0: reload, 1: geo marker, 2: car marker
			switch (msg.what) {
				case 0:
					loadLocations();
					break;
				case 2:
					Bundle parameters = msg.getData();
					String lat = parameters.getString("latitude");
					String lon = parameters.getString("lontitude");
					LatLng center = null;
					if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
						float latitude = Float.parseFloat(lat);
						float lontitude = Float.parseFloat(lon);
						center = new LatLng(latitude, lontitude);
						// The camera is moved to the position at zoom 15 before the marker is
						// placed.
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(center,15));
						if(map == null)
							return;
						// Once the car marker exists, later positions only move it, so at most one
						// car marker is ever added.
						if(carMarkerOptions != null){
							carMarker.setPosition(center);
						}else {
							carMarkerOptions = new MarkerOptions().position(center);
							carMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_black_1));
							carMarker = map.addMarker(carMarkerOptions);
						}
					}
					break;
				case 1:
					Bundle data = msg.getData();
					String latitude = data.getString("latitude");
					String lontitude = data.getString("lontitude");
					LatLng pos = null;
					if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(lontitude)) {
						float geoLatitude = Float.parseFloat(latitude);
						float geoLongitude = Float.parseFloat(lontitude);
						pos = new LatLng(geoLatitude, geoLongitude);
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos,15));
						if(map == null)
							return;
						// The geo marker follows the same pattern: it is created on first use and
						// moved after that.
						if(geoMarkerOptions != null){
							geoMarker.setPosition(pos);
						}else {
							geoMarkerOptions = new MarkerOptions().position(pos);
							geoMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_geo));
							geoMarker = map.addMarker(geoMarkerOptions);
						}
					}
					break;

				default:
					break;
			}
		}
	}
	/**
	 * Any broadcast with the central receive action stops the timeout cycle and reloads all
	 * locations from the provider.
	 */
	private class CentralReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.fennonex.immobilizer.central.receive")){
				centralResponded = true;
				if(timeoutTask != null)
					timeoutTask.cancel();
				if(timeoutTimer != null)
					timeoutTimer.cancel();
				mapHandler.sendEmptyMessage(0);
			}
		}

	}
	/**
	 * Constructed on the main thread, so its Handler delivers onChange there. That lets
	 * loadLocations post marker updates from the same thread.
	 */
	private class LocationObserver extends ContentObserver{

		public LocationObserver() {
			super(new Handler());
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			loadLocations();
		}
	}
}
