/*
 * Base activity that rescales display metrics so the screen is 360 dp wide and asks for overlay
 * permission on API 23 and up. On each start it binds to LocalService. Once connected, it runs a
 * scan task every 2 s and a stop task every 1 s on two Timers. Both tasks skip their work while
 * the "operation" preference is "update_version_software" or "Upper_limit". The scanPending flag
 * links the two tasks and the permission callback: it is set after startScan and cleared after
 * stopScan.
 */
package com.fennonex.immobilizer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.dialog.ConfirmDialog;
import com.fennonex.immobilizer.service.LocalService;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragmentActivity extends FragmentActivity{
	/**
	 * Captured once from the application's first metrics and shared by all instances; a
	 * baseDensity of 0 means not yet captured.
	 */
	private static float baseScaledDensity;
	private static float baseDensity;
	private ConfirmDialog confirmDialog = null;
	public static int overlayRequestCode = 1234;
	private DialogFragment dialogFragment = null;
	public TimerTask scanTask = null;
	public Timer scanTimer = null;
	public TimerTask stopTask = null;
	public Timer stopTimer = null;
	private LocalService localService = null;
	/**
	 * Volatile because the scan timer thread sets it while the stop timer thread and the main
	 * thread read and clear it.
	 */
	private volatile boolean scanPending = false;
	/**
	 * Created while the activity is constructed, so its posts run on that thread (the main
	 * thread); used only for the delayed stop after a permission grant.
	 */
	private Handler mainHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setup, so whatever setup does with resources already sees the adjusted
		// metrics.
		adjustDensity(this, getApplication());
		setup(savedInstanceState);
	}

	// Scales the display metrics so that the screen width is 360 dp.
	private static void adjustDensity(final Activity activity, final Application application) {
		DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
		// Only the first call captures the base values and registers the callback, which keeps
		// baseScaledDensity current when the font scale changes.
		if (baseDensity == 0){
			baseDensity = displayMetrics.density;
			baseScaledDensity = displayMetrics.scaledDensity;
			application.registerComponentCallbacks(new ComponentCallbacks() {
				@Override
				public void onConfigurationChanged(Configuration newConfig) {
					if (newConfig != null && newConfig.fontScale > 0)
						baseScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
				}

				@Override
				public void onLowMemory() {

				}
			});
		}

		// 1080 px gives 3.0, 1440 px gives 4.0, and 1000 px gives 2.78. Text keeps the user's font
		// scale.
		float targetDensity = (float) displayMetrics.widthPixels / 360;
		// The base ratio carries the user's font scale: base 2.0 and scaled 2.4 with a target of
		// 3.0 give 3.6.
		float targetScaledDensity = targetDensity * (baseScaledDensity / baseDensity);
		// DENSITY_DEFAULT is 160, so a target of 3.0 gives 480 dpi.
		int targetDensityDpi = (int)(DisplayMetrics.DENSITY_DEFAULT * targetDensity);

		displayMetrics.density = targetDensity;
		displayMetrics.scaledDensity = targetScaledDensity;
		displayMetrics.densityDpi = targetDensityDpi;

		// Both the application and the activity metrics are written, because views and resources
		// may read either one.
		DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
		activityDisplayMetrics.density = targetDensity;
		activityDisplayMetrics.scaledDensity = targetScaledDensity;
		activityDisplayMetrics.densityDpi = targetDensityDpi;
	}

	/**
	 * Hook called from onCreate after the density change; the default only shows the overlay
	 * dialog, so an override that skips super skips that dialog.
	 */
	public void setup(Bundle savedInstanceState) {
		showOverlayPermissionDialog();
	}

	/**
	 * Shows nothing below API 23 or when overlays are already allowed; the dialog is sized 300 by
	 * 190 in ConfirmDialog's own units.
	 */
	public void showOverlayPermissionDialog(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(BaseFragmentActivity.this)) {
				confirmDialog = ConfirmDialog.newInstance(BaseFragmentActivity.this, getResources().getString(R.string.permission_title), getResources().getString(R.string.permission_head_up_text));
				confirmDialog.setDialogWidth(300);
				confirmDialog.setDialogHeight(190);
				confirmDialog.showDialog(getSupportFragmentManager());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The outcome is read from canDrawOverlays, not from resultCode; a toast failure is
		// swallowed.
		if (requestCode == overlayRequestCode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean permissionGranted = Settings.canDrawOverlays(BaseFragmentActivity.this);
				try{
					Toast.makeText(this, ( !permissionGranted)?getResources().getString(R.string.permission_head_up_failed):getResources().getString(R.string.permission_head_up_success), Toast.LENGTH_SHORT).show();
				}catch(Exception e){}
			}
        }
	}
	/**
	 * A TimerTask cannot be scheduled twice, so any earlier task is cancelled and a new instance
	 * is built each time.
	 */
	public void initScanTask(){
		if(scanTask != null){
			scanTask.cancel();
			scanTask = null;
		}
		scanTask = new TimerTask() {
			@Override
			public void run() {
				String operation = BaseFragmentActivity.this.getSharedPreferences("bleheadlight", MODE_PRIVATE).getString("operation", "");
				// Enabled when operation is empty or is neither of the two blocking values.
				boolean enable = TextUtils.isEmpty(operation) || (!TextUtils.isEmpty(operation) && !operation.equals("update_version_software") && !operation.equals("Upper_limit"));
				if(enable){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						if(localService != null){
							// On API 23 and up, location permission is checked on every tick;
							// requestLocationPermission returns at once when it is already
							// granted.
							BaseFragmentActivity.this.requestLocationPermission();
							localService.startScan();
							scanPending = true;
						}
					}else{
						if(localService != null){
							localService.startScan();
							scanPending = true;
						}
					}
				}
			}
		};
	}
	/**
	 * Cancelling the old Timer ends its thread before a fresh one replaces it.
	 */
	public void initScanTimer(){
		if(scanTimer != null){
			scanTimer.cancel();
			scanTimer = null;
		}
		scanTimer = new Timer();
	}
	public void initStopTask(){
		if(stopTask != null){
			stopTask.cancel();
			stopTask = null;
		}
		stopTask = new TimerTask() {
			@Override
			public void run() {
				String operation = BaseFragmentActivity.this.getSharedPreferences("bleheadlight", MODE_PRIVATE).getString("operation", "");

				boolean canExecute = TextUtils.isEmpty(operation) || (!TextUtils.isEmpty(operation) && !operation.equals("update_version_software") && !operation.equals("Upper_limit"));
				if(canExecute){
					Log.d("STOP", "STOP");
					// Stops at most once per start, because the flag is cleared right after
					// stopScan.
					if(scanPending) {
						// scanPending is set only after startScan on a non-null service,
						// so localService is set when this runs.
						localService.stopScan();
						scanPending = false;
					}
				}
			}
		};
	}
	public void initStopTimer(){
		if(stopTimer != null){
			stopTimer.cancel();
			stopTimer = null;
		}
		stopTimer = new Timer();
	}
	private void requestLocationPermission(){
		// Request code 34 is matched in onRequestPermissionsResult; when a rationale should be
		// shown, nothing is requested and no rationale UI is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(BaseFragmentActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(BaseFragmentActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				return;
			ActivityCompat.requestPermissions(BaseFragmentActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 34);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Binds on every start; each connection rebuilds and reschedules both timers through the
		// init methods, which cancel the previous ones.
		bindToService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Timers run on their own threads and must be cancelled here; an unbind that throws, for
		// example when not bound, is ignored.
		if(scanTimer != null) scanTimer.cancel();
		if(stopTimer != null) stopTimer.cancel();
		try{
			unbindService(serviceConnection);
		}catch(Exception ex){
		}
	}
	private void bindToService(){
		Intent intent = new Intent(this, LocalService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

	}
	/**
	 * Timers and tasks must exist before scheduling; the stop task first runs after 1000 ms and
	 * then every 1000 ms, while the scan task starts at once and repeats every 2000 ms.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			localService = binder.getService();
			initScanTimer();
			initScanTask();
			initStopTimer();
			initStopTask();
			stopTimer.schedule(stopTask, 1000, 1000);
			scanTimer.schedule(scanTask, 0, 2000);


		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant, a single scan starts and is stopped 2000 ms later on the main thread; on a
		// denial or an empty result, only a toast is shown.
		if(requestCode == 34){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				if(localService != null){
					localService.startScan();
					scanPending = true;
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(scanPending){
								localService.stopScan();
								scanPending = false;
							}
							// Drops any other pending posts of this same runnable.
							mainHandler.removeCallbacks(this);
						}
					}, 2000);
				}
			}else{
				try {
					Toast.makeText(this, R.string.no_required_permission, Toast.LENGTH_SHORT).show();
				}catch(Exception e){

				}
			}
		}
	}
}
