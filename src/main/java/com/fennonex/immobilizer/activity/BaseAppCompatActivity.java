/*
 * Base activity that rescales display metrics to a fixed 360dp width, asks for the overlay
 * permission and keeps a local scanning service running scans. onStart binds LocalService through
 * the application context. Once connected, two fresh timers start: the scan task asks for location
 * permission and starts a scan every 2000 ms, and the stop task stops a pending scan each second.
 * Both tasks skip their work while the "bleheadlight" preferences record a blocking operation, and
 * they share the volatile scanPending flag. Permission answers for codes 1 to 3 go to subclass
 * hooks or close the screen, and code 34 handles location.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.dialog.ConfirmDialog;
import com.fennonex.immobilizer.service.LocalService;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAppCompatActivity extends AppCompatActivity {
    private ConfirmDialog confirmDialog = null;
    /**
     * onActivityResult treats only this request code as the answer from the overlay settings.
     */
    public static int overlayRequestCode = 1234;
    public TimerTask scanTask = null;
    public Timer scanTimer = null;
    public TimerTask stopTask = null;
    public Timer stopTimer = null;
    /**
     * These are static, so every activity shares them. baseDensity stays 0 until the first scaling
     * call records the unscaled values.
     */
    private static float baseDensity, baseScaledDensity;
    private DialogFragment dialogFragment = null;
    private LocalService localService = null;
    /**
     * The flag is written from both timer threads and the main thread, hence volatile.
     */
    private volatile boolean scanPending = false;
    public String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Created with the activity on the main thread, so its toasts and posted runnables run there.
     */
    private NoPermissionHandler toastHandler = new NoPermissionHandler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalService.LocalBinder localBinder = (LocalService.LocalBinder) iBinder;
            localService = localBinder.getService();
            // New timers and tasks are needed on every connection. A cancelled Timer cannot
            // schedule again and a TimerTask can be scheduled only once, so reusing either would
            // throw IllegalStateException. Resetting also cancels the previous timers, so a
            // reconnect does not double the tasks.
            resetScanTimer();
            createScanTask();
            resetStopTimer();
            createStopTask();
            // The stop task runs every 1000 ms after a 1000 ms delay, and the scan task
            // every 2000 ms from the start. Both run on timer threads, not the main thread.
            stopTimer.schedule(stopTask, 1000, 1000);
            scanTimer.schedule(scanTask, 0L, 2000L);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public void setup( Bundle savedInstanceState ){
        // Runs from onCreate after the screen scaling and before subclasses set their content.
        showOverlayPermissionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 show a toast, then call the subclass hook on a grant or finish() on a
        // denial. Code 2 re-checks write storage rather than reading grantResults.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    onReadStorageGranted();
                } else {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    } finally {
                        finish();
                    }
                }
                break;
            case 2:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    onWriteStorageGranted();
                } else {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    } finally {
                        finish();
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    onOtherPermissionGranted();
                } else {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    } finally {
                        finish();
                    }
                }
                break;
            // Code 34 is the location request sent by requestLocationPermission. On grant, a scan
            // runs for 2000 ms and is then stopped, unless scanPending was already cleared.
            case 34: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (localService != null) {
                        localService.startScan();
                        scanPending = true;
                        // The delayed stop runs on the main thread after 2000 ms. If the stop task
                        // has already stopped the scan and cleared scanPending, it does nothing.
                        toastHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (scanPending) {
                                    localService.stopScan();
                                    scanPending = false;
                                }
                                toastHandler.removeCallbacks(this);
                            }
                        }, 2000);
                    }
                } else {
                   // A denied or cancelled location request shows the no-permission toast through
                   // the handler.
                   toastHandler.sendEmptyMessage(0);
                }
                break;
            }
            default:
                break;
        }
    }

    private class NoPermissionHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( msg.what == 0 ){
                try{
                    Toast.makeText( BaseAppCompatActivity.this, getResources().getString(R.string.no_required_permission), Toast.LENGTH_SHORT ).show();
                }catch( Exception ex ){}
            }
        }
    }

    public abstract void onReadStorageGranted();

    public abstract void onWriteStorageGranted();

    public abstract void onOtherPermissionGranted();

    /**
     * Each run starts a scan and marks it pending for the stop task, unless a blocking
     * operation is recorded. It asks for location permission first.
     */
    public void createScanTask(){
        // Cancels the previous task so only the new one can run once it is scheduled.
        if( scanTask != null ){
            scanTask.cancel();
            scanTask = null;
        }
        scanTask = new TimerTask() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", MODE_PRIVATE);
                String operation = sharedPreferences.getString("operation", "");
                // The scan runs unless operation is exactly "update_version_software" or
                // "Upper_limit"; an empty value or any other value lets it through.
                if( TextUtils.isEmpty( operation ) || ( !TextUtils.isEmpty(operation) && !(operation.equals( "update_version_software" ) || operation.equals("Upper_limit") ) ) ){
                    if( localService != null ){
                        // Called on the timer thread at each tick; it only makes a request while
                        // the permission is still missing.
                        requestLocationPermission();
                        localService.startScan();
                        scanPending = true;
                    }
                }
            }
        };
    }

    private void requestLocationPermission(){
        // Below Android M nothing is asked. When the system says a rationale should be shown, the
        // method returns without requesting or explaining, and the scan still starts.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if (ContextCompat.checkSelfPermission(BaseAppCompatActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(BaseAppCompatActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    return;
                }else{
                    // The answer comes back to onRequestPermissionsResult as code 34.
                    ActivityCompat.requestPermissions(BaseAppCompatActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 34);
                }
            }
        }
    }

    public void resetScanTimer(){
        if( scanTimer != null ){
            scanTimer.cancel();
            scanTimer = null;
        }
        scanTimer = new Timer();
    }

    /**
     * Stops a pending scan within about a second of the scan task starting it.
     */
    public void createStopTask(){
        if( stopTask != null ){
            stopTask.cancel();
            stopTask = null;
        }
        stopTask = new TimerTask() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", MODE_PRIVATE);
                String operation = sharedPreferences.getString("operation", "");
                if( TextUtils.isEmpty( operation ) || ( !TextUtils.isEmpty(operation) && !(operation.equals( "update_version_software" ) || operation.equals("Upper_limit") ) ) ){
                    // localService is not null-checked here, but scanPending only turns true after
                    // localService was set, and the shown code never clears it. Trace: a scan
                    // starts at 0 ms and this task stops it at 1000 ms. At 2000 ms both timers
                    // fire in no fixed order, so that scan ends then or at 3000 ms.
                    if( scanPending ){
                        localService.stopScan();
                        scanPending = false;
                    }
                }
            }
        };
    }

    public void resetStopTimer(){
        if( stopTimer != null ){
            stopTimer.cancel();
            stopTimer = null;
        }
        stopTimer = new Timer();
    }

    private void bindLocalService(){
        try{
            Intent intent = new Intent(this, LocalService.class);
            // Bound through the application context to match the unbind in onDestroy. Failures are
            // dropped.
            getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }catch( Exception ex ){
        }
    }

    // Scales the display metrics so that the screen width is 360dp.
    private static void applyScreenScaling(Activity activity, final Application application) {
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        // Only the first call records the unscaled densities and registers the single font-scale
        // listener; later calls reuse the stored values.
        if (baseDensity == 0) {
            baseDensity = appDisplayMetrics.density;
            baseScaledDensity = appDisplayMetrics.scaledDensity;

            application.registerComponentCallbacks(
                    new ComponentCallbacks() {
                        @Override
                        public void onConfigurationChanged(Configuration newConfig) {
                            // After a font scale change, the app's current scaledDensity is taken
                            // as the new base so text follows the user setting.
                            if (newConfig != null && newConfig.fontScale > 0) {
                                baseScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                            }
                        }

                        @Override
                        public void onLowMemory() {
                        }
                    }
            );
        }

        // Example: a screen 1080 px wide gives a density of 3.0 and a densityDpi of 160 × 3.0 =
        // 480. With base densities 2.75 and 3.025 (font scale 1.1), scaledDensity becomes 3.0 ×
        // 1.1 = 3.3.
        final float targetDensity = (float) appDisplayMetrics.widthPixels/360;
        // Text keeps the user's font scale on the width-derived density.
        final float targetScaledDensity = targetDensity * (baseScaledDensity / baseDensity);

        final int targetDensityDpi = (int)(DisplayMetrics.DENSITY_DEFAULT * targetDensity);

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        // The activity's resources hold their own metrics, so they are set too; otherwise views
        // inflated here would use the old density.
        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scaling runs before setup, and before a subclass inflates its layout after calling
        // super.onCreate.
        applyScreenScaling(this, getApplication());
        setup(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops future runs, but a task that is already running finishes.
        if( scanTimer != null ) scanTimer.cancel();
        if( stopTimer != null ) stopTimer.cancel();
        // Unbinding errors, such as when no binding exists, are ignored.
        try{
            getApplicationContext().unbindService(serviceConnection);
        }catch( Exception ex ){
        }
    }

    public abstract void onCustomPermissionGranted();

    public void showOverlayPermissionDialog(){
        // The dialog shows only on Android M and later, and only while drawing over other apps is
        // not allowed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if (!Settings.canDrawOverlays(this)) {
                confirmDialog = ConfirmDialog.newInstance(this, getResources().getString(R.string.permission_title), getResources().getString(R.string.permission_head_up_text));
                confirmDialog.setDialogWidth(300);
                confirmDialog.setDialogHeight(190);
                confirmDialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == overlayRequestCode ){
            // Success is read again from Settings.canDrawOverlays, not from resultCode.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                boolean isPermissionGranted = Settings.canDrawOverlays(this);
                try{
                    Toast.makeText(this, isPermissionGranted ? getResources().getString(R.string.permission_head_up_success) : getResources().getString(R.string.permission_head_up_failed), Toast.LENGTH_SHORT).show();
                }catch( Exception ex ){}
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the service is bound here rather than in onCreate, the scanning timers start
        // only after the activity becomes visible and the service connects.
        bindLocalService();
    }

}
