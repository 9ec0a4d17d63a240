/*
 * Launch screen that takes the user through a fixed chain of gates before leaving: runtime
 * permissions, then Bluetooth on, then GPS on, then a delayed move to the next screen.
 * checkPermissions starts the chain from onCreate. onRequestPermissionsResult and onActivityResult
 * resume it after each system prompt, using request code 100 for permissions, 1 for the Bluetooth
 * prompt and 2 for the location settings page. Denied permissions show a dialog pointing to the
 * app's settings page, a refused Bluetooth prompt finishes this activity, and GPS left off exits
 * the app. Every path that passes all gates ends by posting message 2 to the shared handler, which
 * picks the next screen from stored preferences.
 */
package com.fennonex.immobilizer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    AlertDialog permissionDialog;
    /**
     * Requested together: checkPermissions asks for the whole array again whenever any one of them
     * is missing.
     */
    String [] permissions=new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Cleared and rebuilt on each checkPermissions call; only its size decides whether to ask the
     * system.
     */
    List<String> deniedPermissions=new ArrayList<String>();
    private final int permissionRequestCode=100;
    /**
     * Set once all permissions pass, and read again in onActivityResult to confirm the adapter
     * really came on. It stays null on devices without Bluetooth, which skip the Bluetooth step.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Last step of the chain. Every message first clears the appoint_central_address and
     * appoint_central_type preferences. Only message 2 then routes on the stored password and the
     * switch_pwd flag, starts that screen and finishes this one.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            SharedPreferences sp=getSharedPreferences("immobilizer", MODE_PRIVATE);
            SharedPreferences.Editor editor= sp.edit();
            editor.putString("appoint_central_address","");
            editor.putString("appoint_central_type","");
            editor.commit();
            String password=sp.getString("password","");
            boolean isSwitchPassword=sp.getBoolean("switch_pwd",false);
            if(msg.what==2){
                Intent intent=null;
                // Example: with a password set and switch_pwd true, it also sets input_password
                // and opens Input_Password_Activity. With a password and switch_pwd false it opens
                // MainActivity. With no password it opens SetLockPwdActivity so one can be
                // created.
                if(!TextUtils.isEmpty(password) && isSwitchPassword){
                    editor.putBoolean("input_password",true);
                    editor.commit();
                    System.out.println("打开PASSWORD");
                    intent=new Intent();
                    intent.setClass(SplashActivity.this,Input_Password_Activity.class);
                    intent.putExtra("operation_action",true);
                }else if(!TextUtils.isEmpty(password)){
                    System.out.println("打开PASSWORD2");
                    intent=new Intent(SplashActivity.this,MainActivity.class);
                }else{
                    System.out.println("打开PASSWORD1");
                    intent=new Intent();
                    intent.setClass(SplashActivity.this,SetLockPwdActivity.class);
                    intent.putExtra("operation_action",true);
                }
                startActivity(intent);
                ActivityStack.getInstance().finishActivity(SplashActivity.this);
            }
        }
    };

    private void dismissDialog(){
        permissionDialog.cancel();
    }


    String packageName="com.fennonex.immobilizer";
    /**
     * If any permission is missing it asks the system and waits for onRequestPermissionsResult.
     * Otherwise it goes straight to the Bluetooth step, the same code as the all-granted branch
     * there.
     */
    private void checkPermissions(){
        deniedPermissions.clear();
        for (int i=0;i<permissions.length;i++) {
            if(ContextCompat.checkSelfPermission(SplashActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED){
                deniedPermissions.add(permissions[i]);
            }
        }
        if (deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }else{
            System.out.println("全部通过.....");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means no Bluetooth on the device, so it skips the enable prompt and
            // goes on to the GPS check just as an already enabled adapter does.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                System.out.println("打开蓝牙");
                Intent requestBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(requestBluetooth,1);
            }else{
                System.out.println("初始化。。。。。");
                checkLocationAndProceed();
            }
        }
    }

    /**
     * Built once and kept in permissionDialog, so later denials show the same dialog. Neither
     * button resumes the chain: setting opens this app's details page, cancel only closes the
     * dialog.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setMessage("Permission disabled, please grant manually")
                    .setPositiveButton("setting", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            System.out.println(packageName);
                            // The URI comes from the packageName field rather than the running
                            // context, so that field must hold the installed package id.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                        }
                    }).create();
        }
        permissionDialog.show();
    }

    /**
     * If the GPS provider is off, a dialog offers the location settings page or exit. The page's
     * return arrives in onActivityResult with code 2. If GPS is on, message 2 reaches the handler
     * after 1000 ms.
     */
    public void checkLocationAndProceed(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gps){
            System.out.println("GSP有没有打开");
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
            Dialog alertDialog = builder.create();
            alertDialog.getWindow().setType(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            builder.setMessage(getResources().getString(R.string.text_please_open_gps_receive_trigger));
            builder.setPositiveButton(getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent,2);
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.text_no),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityStack.getInstance().exitApp();
                }
            });
            builder.show();
        } else {
            System.out.println("发送Handler.....");
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * Code 1 is the Bluetooth prompt: a cancel finishes this activity, and any other result code
     * does nothing. Code 2 is the location settings page; GPS is read again there, and still-off
     * GPS exits the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1){
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // RESULT_OK is checked against the adapter's actual state before the GPS check.
                    if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()){
                        checkLocationAndProceed();
                    }else{
                        ActivityStack.getInstance().finishActivity(SplashActivity.this);
                    }
                    break;
                case Activity.RESULT_CANCELED:// 开启蓝牙失败
                    ActivityStack.getInstance().finishActivity(SplashActivity.this);
                    break;
            }
        }
        if(requestCode==2){
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps){
                handler.sendEmptyMessageDelayed(2, 1000);
            }else{
                ActivityStack.getInstance().exitApp();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_splash);
        // Everything after the layout, including moving on, starts from checkPermissions. Below
        // API 23 the permissions are granted at install, so it goes straight on.
        checkPermissions();
    }

    /**
     * Back exits the whole app through ActivityStack instead of returning to a previous screen.
     * The method returns false for every key, back included.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ActivityStack.getInstance().exitApp();
        }
        return false;
    }

    /**
     * Runs once the system permission prompt closes. A single denied entry shows the settings
     * dialog and stops the chain. Otherwise it enters the Bluetooth step exactly as
     * checkPermissions does. An empty grantResults has no denied entry, so it also goes on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(permissionRequestCode==requestCode){
            boolean isDenied=false;
            for(int i=0;i<grantResults.length;i++) {
                if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                    isDenied=true;
                }
            }
            if(isDenied){
                showPermissionDialog();
            }else{
                System.out.println("全部通过");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                    Intent requestBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(requestBluetooth,1);
                }else{
                    checkLocationAndProceed();
                }
            }
        }
    }

}
