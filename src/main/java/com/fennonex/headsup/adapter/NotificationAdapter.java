/*
 * Binds rows of trigger flags from a cursor into list items and makes each item a shortcut back
 * into the app. newView inflates a row and attaches a click listener, and bindView fills in the
 * row's name and time from the cursor's flag columns, with Spanish or English labels chosen from
 * the locale language. A click first stops the overlay through the OverlayServiceCommon passed to
 * the constructor. It then looks up this process's name with currentProcessName and hands it to
 * launchApp, which starts that package's launcher activity.
 */
package com.fennonex.headsup.adapter;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.fennonex.headsup.OverlayServiceCommon;
import com.fennonex.headsup.R;

import java.util.Iterator;

public class NotificationAdapter extends CursorAdapter {
    /**
     * Kept for launchApp and for reading the locale in bindView; it need not be an Activity.
     */
    Context context = null;
    LayoutInflater inflater;
    String label = null;
    /**
     * Receives doStop on every row click, before the app is launched.
     */
    private OverlayServiceCommon service = null;

    public NotificationAdapter(OverlayServiceCommon overlayServiceCommon, Context context, Cursor c) {
        super(context, c);
        this.service = overlayServiceCommon;
        this.context = context;
        // Built once here and reused by newView for every row.
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Finds the name of the process running this code by matching its pid against
     * ActivityManager's list of running processes. It returns an empty string when no entry
     * matches, and the click handler treats that as nothing to launch.
     */
    public static String currentProcessName(Context context) {
        int myPid = android.os.Process.myPid();
        for (RunningAppProcessInfo processInfo : ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses()) {

            if (processInfo.pid == myPid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    // Starts the launcher activity of the given package, if it is installed.
    private void launchApp(String appPackage) {
        PackageInfo packageInfo;
        try {
            // The process name is used as a package name here; when no installed package has that
            // name, getPackageInfo throws and the method returns without launching anything.
            packageInfo = this.context.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo == null) {
            return;
        }
        // The query is restricted to launcher activities of that one package, and only the first
        // match is started, through an explicit component.
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(packageInfo.packageName);
        Iterator it = this.context.getPackageManager().queryIntentActivities(intent, 0).iterator();
        ResolveInfo ri = (ResolveInfo) it.next();
        if (ri != null) {
            final String packageName = ri.activityInfo.packageName;
            final String name = ri.activityInfo.name;
            Intent launchIntent = new Intent("android.intent.action.MAIN");
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            // FLAG_ACTIVITY_NEW_TASK is needed because the adapter's context is not required to be
            // an Activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setComponent(new ComponentName(packageName, name));
            this.context.startActivity(launchIntent);
        }
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Each flag column holds an integer and only the value 1 counts as set, so 0 or any other
        // value leaves that label out. The cursor must carry every column named here.
        int acc_trigger = cursor.getInt(cursor.getColumnIndex("acc"));
        cursor.getInt(cursor.getColumnIndex("angletrigger"));
        int doortrigger = cursor.getInt(cursor.getColumnIndex("doortrigger"));
        int tilttrigger = cursor.getInt(cursor.getColumnIndex("tilttrigger"));
        cursor.getInt(cursor.getColumnIndex("disarm"));
        int sensor_full_trigger = cursor.getInt(cursor.getColumnIndex("Sensor_full_trigger"));
        int sensor_warn_away = cursor.getInt(cursor.getColumnIndex("sensor_warn_away"));
        int poweroff = cursor.getInt(cursor.getColumnIndex("poweroff"));
        int ignition = cursor.getInt(cursor.getColumnIndex("ignition"));
        int hood = cursor.getInt(cursor.getColumnIndex("hood"));
        int trunk = cursor.getInt(cursor.getColumnIndex("trunk"));
        int zone2 = cursor.getInt(cursor.getColumnIndex("zone2"));
        int brakedetected = cursor.getInt(cursor.getColumnIndex("brakedetected"));

        String triggertime = cursor.getString(cursor.getColumnIndex("creattime"));
        TextView trignameView = (TextView) view.findViewById(R.id.triggername);
        TextView triggertimeView = (TextView) view.findViewById(R.id.triggertime);
        // Cleared first because CursorAdapter reuses row views; without this, a row with no flag
        // equal to 1 would keep the previous row's label.
        trignameView.setText("");
        // The language comes from the context's configuration locale; for example "es" selects the
        // first branch and "en" the second.
        String languageCode = this.context.getResources().getConfiguration().locale.getLanguage();
        // Later flags take precedence over earlier ones.
        if (TextUtils.isEmpty(languageCode) || languageCode.contains("es")) {
            // Example: a row with doortrigger 1 and hood 1 first gets the door label, and the
            // later hood check overwrites it with "Apertura de cofre".
            if (acc_trigger == 1) {
                trignameView.setText("Disparo de ignición");
            }
            if (doortrigger == 1) {
                trignameView.setText("Apertura de puerta");
            }
            if (tilttrigger == 1) {
                trignameView.setText("Tilt Sensor trigger");
            }
            if (trunk == 1) {
                trignameView.setText("Apertura de Cajuela");
            }
            if (sensor_full_trigger == 1) {
                trignameView.setText("Activación del sensor de impacto");
            }
            if (sensor_warn_away == 1) {
                trignameView.setText("Aviso del sensor de impacto");
            }
            if (poweroff == 1) {
                trignameView.setText("Desconexión de energía");
            }
            if (hood == 1) {
                trignameView.setText("Apertura de cofre");
            }
            if (ignition == 1) {
                trignameView.setText("Ignition trigger");
            }
            if (zone2 == 1) {
                trignameView.setText("Zone 2 Trigger");
            }
            if (brakedetected == 1) {
                trignameView.setText("Brake detected");
            }
        } else {
            // The checks run in the same order as in the first branch, so here too the last flag
            // set to 1 decides the label.
            if (acc_trigger == 1) {
                trignameView.setText("Acc trigger");
            }
            if (doortrigger == 1) {
                trignameView.setText("Door trigger");
            }
            if (tilttrigger == 1) {
                trignameView.setText("Tilt Sensor trigger");
            }
            if (trunk == 1) {
                trignameView.setText("Trunk trigger");
            }
            if (sensor_full_trigger == 1) {
                trignameView.setText("Shock Sensor Full Trigger");
            }
            if (sensor_warn_away == 1) {
                trignameView.setText("Warm Away trigger");
            }
            if (poweroff == 1) {
                // The embedded newline splits this label over two lines in the TextView.
                trignameView.setText("Primary power \n  source disconnected");
            }
            if (hood == 1) {
                trignameView.setText("Hood trigger");
            }
            if (ignition == 1) {
                trignameView.setText("Ignition trigger");
            }
            if (zone2 == 1) {
                trignameView.setText("Zone 2 Trigger");
            }
            if (brakedetected == 1) {
                trignameView.setText("Brake detected");
            }
        }
        // The creattime string is shown as stored, with no date formatting.
        triggertimeView.setText(triggertime);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the list; bindView fills in the contents afterwards.
        View v = inflater.inflate(R.layout.notification_item_layout, null);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On each click the overlay is stopped first and the app is launched second.
                NotificationAdapter.this.service.doStop(v);
                String currentProcessName = NotificationAdapter.currentProcessName(NotificationAdapter.this.context);
                if (!TextUtils.isEmpty(currentProcessName)) {
                    NotificationAdapter.this.launchApp(currentProcessName);
                }
            }
        });
        return v;
    }

}
