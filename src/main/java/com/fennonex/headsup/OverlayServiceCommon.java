/*
 * Shows one window above other apps that lists the alarm trigger rows of the paired central, read
 * from the history provider newest first. The first start builds the window and its adapter; later
 * starts only swap in a fresh cursor, so repeated triggers refresh one window instead of stacking
 * new ones. removeWindow is the one teardown path, shared by the dismiss button through doStop and
 * by onDestroy.
 */
package com.fennonex.headsup;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fennonex.headsup.adapter.NotificationAdapter;
import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.headsup.ui.NotificationViewHelper;

/**
 * The head-up overlay: while drawing over other apps is allowed, a window over other apps lists
 * the paired central's alarm triggers, newest first. Each start refreshes the list; doStop, from
 * the dismiss button or a tapped row, removes the window and stops the service.
 */
public class OverlayServiceCommon extends Service {
    private WindowManager windowManager = null;
    private View layout = null;
    private NotificationAdapter adapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the overlay permission on Android 6 and later the window cannot be added, so the
        // service ends before building anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // When no central is paired the address is empty, which matches no rows, so the list is
        // shown empty.
        String address = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_address", "");
        Cursor cursor = getContentResolver().query(HistoryTriggerStatusColumns.contentUri, null,
                HistoryTriggerStatusColumns.bleClientAddress + "=?", new String[]{address}, "creattime DESC");
        // A window is already up: changeCursor closes the previous cursor and shows the new rows
        // in the same list.
        if (adapter != null) {
            adapter.changeCursor(cursor);
            return START_NOT_STICKY;
        }
        adapter = new NotificationAdapter(this, this, cursor);
        NotificationViewHelper helper = new NotificationViewHelper();
        LinearLayout notification = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_read_inner, null);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        helper.findLinearLayout(notification).addView(listView);
        helper.addButton(helper.findActionButtons(notification), "Dismiss", null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doStop(view);
            }
        }, 1f);

        // Full width, as tall as its content, and not focusable, so key presses and focus stay
        // with the app underneath; the window type is the overlay type on Android 8 and later.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(notification, params);
        layout = notification;
        return START_NOT_STICKY;
    }

    public void doStop(View view) {
        removeWindow();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        removeWindow();
        super.onDestroy();
    }

    private void removeWindow() {
        // doStop followed by onDestroy calls this twice; the null check makes the second call do
        // nothing.
        if (layout == null) return;
        windowManager.removeView(layout);
        // Closes the cursor.
        adapter.changeCursor(null);
        // Clearing both lets the next start build a new window rather than refresh one that was
        // removed.
        layout = null;
        adapter = null;
    }
}
