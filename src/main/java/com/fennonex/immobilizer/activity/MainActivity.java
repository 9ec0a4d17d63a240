/*
 * MainActivity fills R.id.body with a new fragment on each tab switch; the control page's fragment
 * depends on the "central_type" preference. StatusReceiver turns two local broadcast actions into
 * StatusHandler messages: what 1 reloads the control tab, and what 2 checks Bluetooth and GPS and
 * shows a warning that closes itself after two seconds. onResume removes the "Controller_option"
 * preference unless the screen is off or the keyguard is locked. The back key finishes every
 * activity held in ActivityStack and resets the application's activeCount to 1.
 */
package com.fennonex.immobilizer.activity;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.application.SysApplication;
import com.fennonex.immobilizer.fragment.AM_Eight_Thousand_Fragment;
import com.fennonex.immobilizer.fragment.AboutFragment;
import com.fennonex.immobilizer.fragment.EventHistoryFragment;
import com.fennonex.immobilizer.fragment.SN_Tow_Seven_Zeno_Fragment;
import com.fennonex.immobilizer.fragment.Tab_Setting_Fragment;
import com.fennonex.immobilizer.util.ActivityStack;

/**
 * Hosts the four tab pages in R.id.body. From creation to destruction, it listens for local
 * broadcasts that switch back to the control tab or warn that Bluetooth or GPS is off.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * Fetched lazily on the first switchTab call and reused afterwards.
     */
    private FragmentManager fragmentManager = null;
    private PowerManager powerManager;
    private LinearLayout bodyLayout;
    private RadioButton controlRadio, settingRadio, historyRadio, aboutRadio;
    /**
     * Holds the most recent warning so that a new one first dismisses the one still open.
     */
    private SimpleStyleDialog warningDialog = null;
    private StatusHandler handler = new StatusHandler();
    private StatusReceiver receiver = new StatusReceiver();
    /**
     * Set last in onCreate; until then showWarningDialog returns without showing anything.
     */
    private Context appContext = null;

    private void ensurePowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
    }

    /**
     * Reports locked when the screen is off; with the screen on it asks the keyguard, using
     * isKeyguardLocked on Jelly Bean and later and inKeyguardRestrictedInputMode on older
     * releases.
     */
    private boolean isScreenLocked() {
        ensurePowerManager();
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn) {
            return true;
        }
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return mKeyguardManager.isKeyguardLocked();
        } else {
            return mKeyguardManager.inKeyguardRestrictedInputMode();
        }
    }

    /**
     * Called from onCreate and undone in onDestroy, so the switch that VehicleActivity asks for
     * after pairing arrives while this screen is behind it.
     */
    public void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennonex.immobilizer.central.connected");
        filter.addAction("com.fennonex.immobilizer.central.switch.page");
        filter.addAction("com.fennonex.immobilizer.turnoff_blutooth_gps");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void bindClickListeners() {
        controlRadio.setOnClickListener(this);
        settingRadio.setOnClickListener(this);
        historyRadio.setOnClickListener(this);
        aboutRadio.setOnClickListener(this);
    }

    public void showWarningDialog(String msg) {
        if (appContext == null) {
            return;
        }
        if (warningDialog != null) {
            // Exceptions from dismissing the old dialog are swallowed so the new warning is still
            // built.
            try {
                warningDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        warningDialog = new SimpleStyleDialog(this)
                .title(getResources().getString(R.string.txt_Warning))
                .message(msg)
                .positive(getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                    @Override
                    public void onClick(SimpleStyleDialog warningDialog) {
                        warningDialog.dismiss();
                    }
                });
        // A failure to show is only logged; the delayed dismissal below is still scheduled.
        try {
            warningDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Close this warning automatically after two seconds
        final SimpleStyleDialog shownDialog = warningDialog;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    shownDialog.dismiss();
                } catch (Exception ex) {
                }
                handler.removeCallbacks(this);
            }
        }, 2000);
    }

    /**
     * Each call builds a fresh fragment and replaces whatever R.id.body holds; an unknown id
     * returns before any transaction, so radio is never null at the end.
     */
    public void switchTab(int tabId) {
        RadioButton radio = null;
        AboutFragment aboutFragment = null;
        EventHistoryFragment historyFragment = null;
        Tab_Setting_Fragment settingFragment = null;
        AM_Eight_Thousand_Fragment amEightFragment = null;
        SN_Tow_Seven_Zeno_Fragment snTowSevenFragment = null;
        Fragment fragment = null;
        FragmentTransaction transaction = null;
        SharedPreferences shared = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
        String centralType = shared.getString("central_type", "");
        switch (tabId) {
            case R.id.rb_control:
                // Central type "00" or no stored type gives AM_Eight_Thousand_Fragment, while any
                // other value, for example "01", gives SN_Tow_Seven_Zeno_Fragment.
                if (!TextUtils.isEmpty(centralType)) {
                    if (centralType.equals("00")) {
                        amEightFragment = new AM_Eight_Thousand_Fragment();
                        if(fragmentManager == null)
                            fragmentManager = getSupportFragmentManager();
                        fragment = amEightFragment;
                    } else {
                        snTowSevenFragment = new SN_Tow_Seven_Zeno_Fragment();
                        if(fragmentManager == null)
                            fragmentManager = getSupportFragmentManager();
                        fragment = snTowSevenFragment;
                    }
                } else {
                    amEightFragment = new AM_Eight_Thousand_Fragment();
                    if(fragmentManager == null)
                        fragmentManager = getSupportFragmentManager();
                    fragment = amEightFragment;
                }
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.body, fragment);
                // The switch after pairing comes while this screen is stopped.
                transaction.commitAllowingStateLoss();
                radio = controlRadio;
                break;
            case R.id.rb_history:
                historyFragment = new EventHistoryFragment();
                if(fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.body, historyFragment);
                // A plain commit is kept for the other tabs, which are reached from tab clicks
                // while this screen is resumed.
                transaction.commit();
                radio = historyRadio;
                break;
            case R.id.rb_setting:
                settingFragment = new Tab_Setting_Fragment();
                if(fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.body, settingFragment);
                transaction.commit();
                radio = settingRadio;
                break;
            case R.id.rb_about:
                aboutFragment = new AboutFragment();
                if (fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.body, aboutFragment);
                transaction.commit();
                radio = aboutRadio;
                break;
            default:
                return;
        }
        // Checking the radio here keeps the tab bar in step when the switch comes from a broadcast
        // rather than a click.
        radio.setChecked(true);
    }

    public void initViews() {
        bodyLayout = (LinearLayout)findViewById(R.id.body);
        controlRadio = (RadioButton)findViewById(R.id.rb_control);
        settingRadio = (RadioButton)findViewById(R.id.rb_setting);
        historyRadio = (RadioButton)findViewById(R.id.rb_history);
        aboutRadio = (RadioButton)findViewById(R.id.rb_about);
    }

    @Override
    public void onClick(View v) {
        switchTab(v.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        initViews();
        bindClickListeners();
        // The control tab is shown before the receiver is registered, so a switch broadcast cannot
        // arrive before the first page exists.
        switchTab(R.id.rb_control);
        registerReceiver();
        appContext = this.getApplicationContext();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key so the default back handling does not run after
            // every activity has been finished.
            ActivityStack.getInstance().finishAllActivities();
            ((SysApplication) getApplicationContext()).activeCount = 1;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pairs with registerReceiver in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate, so broadcasts are received even
        // while another screen is on top.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clear the saved controller option while the screen is not locked
        if (!isScreenLocked()) {
            SharedPreferences shared = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.remove("Controller_option");
            // commit writes synchronously, so the preference is gone before anything else reads
            // it.
            editor.commit();
        }
    }

    private class StatusHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            boolean gpsEnable = false;
            // The GPS and Bluetooth states are read for every message, including what 1, which
            // does not use them.
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
            switch (what) {
                case 1:
                    switchTab(R.id.rb_control);
                    break;

                case 2:
                    // Bluetooth is checked first, so with both off only the Bluetooth warning
                    // appears; a null adapter means the device has no Bluetooth and only GPS is
                    // checked.
                    if((bleAdapter != null && !bleAdapter.isEnabled()) || !gpsEnable) {
                        String warningMessage = "";
                        if (bleAdapter != null && !bleAdapter.isEnabled()) {
                            warningMessage = getResources().getString(R.string.bluetooth_is_off_turn_on_title);
                        } else if(!gpsEnable) {
                            warningMessage = getResources().getString(R.string.gps_is_off_turn_on_title);
                        } else {
                            return;
                        }
                        showWarningDialog(warningMessage);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only these two actions produce a message; any other action, including the registered
            // "central.connected", is ignored.
            if(action.equals("com.fennonex.immobilizer.central.switch.page")) {
                handler.sendEmptyMessage(1);
            }
            if(action.equals("com.fennonex.immobilizer.turnoff_blutooth_gps")) {
                handler.sendEmptyMessage(2);
            }
        }
    }
}
