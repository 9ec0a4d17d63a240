/*
 * Shows an overlay dialog that lists client records from the BleClientsColumns provider URI and
 * selects the tapped one on a LocalService. The "operation" preference picks the filter: "IsPair"
 * lists rows with isauth 0, and any other value lists rows with isauth 1; rows with rssi 0 are
 * always excluded. The constructor runs this query for the adapter. build creates the views and
 * registers a content observer, which is removed when the dialog is dismissed. show runs the query
 * again and displays the dialog only when rows match, then sets
 * VehicleActivity.pendingPasswordInput. A tap on the title or on an item dismisses the dialog, and
 * the flag is cleared 5 seconds later.
 */
package com.fennonex.immobilizer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.VehicleActivity;
import com.fennonex.immobilizer.entity.BleDeviceInfo;
import com.fennonex.immobilizer.pairing.PairedDeviceAdapter;
import com.fennonex.immobilizer.service.LocalService;

public class PairedDeviceDialog implements AdapterView.OnItemClickListener,View.OnClickListener{
    private Context context;
	private Display display;
	private Dialog dialog;
	private LocalService service = null;
	private LinearLayout layoutBg;
    private ListView listView;
    private TextView titleView;
    /**
     * This is the latest cursor; show replaces it and passes it to the adapter through
     * changeCursor.
     */
    private Cursor cursor = null;
    private PairedDeviceAdapter adapter = null;
    
    /**
     * It is created on the thread that builds the dialog and runs the delayed flag resets.
     */
    private Handler handler = new Handler();
    
	public PairedDeviceDialog(Context context,LocalService service) {
		// A missing or empty "operation" value in the "immobilizer" preferences behaves like any
		// value other than "IsPair".
		SharedPreferences sharedPreferences = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
		String operation = sharedPreferences.getString("operation", "");
		
		this.context = context;
		this.service = service;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		
		// Example: operation "IsPair" binds isauth='0' and rssi!='0', while an empty value binds
		// isauth='1' and rssi!='0'.
		if (TextUtils.isEmpty(operation)) {
			cursor = context.getContentResolver().query(ProviderContract.
                    BleClientsColumns.contentUri, null, "isauth=?  and rssi!=?",
                    new String[] {"1","0"}, null);
		} else {
			if (operation.equals("IsPair")) {
				cursor = context.getContentResolver().query(ProviderContract.
	                    BleClientsColumns.contentUri, null, "isauth=? and rssi!=?",
	                    new String[] {"0","0"}, null);
			}else {
				cursor = context.getContentResolver().query(ProviderContract.
	                    BleClientsColumns.contentUri, null, "isauth=?  and rssi!=?",
	                    new String[] {"1","0"}, null);
			}
		}
		
		// The adapter keeps this first cursor until show swaps in a new one.
		adapter = new PairedDeviceAdapter(context,cursor);
	}
	
	/**
	 * Must run before setTitle or show, which use the views and dialog created here.
	 */
	public PairedDeviceDialog build() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_alert_pairedlist_alertdialog, null);
		layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		titleView  = (TextView) view.findViewById(R.id.txt_title);
		// The title works as the close control; onClick handles it.
		titleView.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.central_pairedlistlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// Back and outside touches cannot cancel, so only a tap on the title or on an item closes
		// the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display
				.getWidth() * 0.85), LayoutParams.WRAP_CONTENT));
		// Creating the observer starts one background CursorLoadTask right away.
		final CursorChangeObserver observer = new CursorChangeObserver();
		context.getContentResolver()
		.registerContentObserver(ProviderContract.BleClientsColumns.contentUri, true, observer);
		// Watched while the dialog is open.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// This unregisters the same observer instance that was registered above.
				context.getContentResolver().unregisterContentObserver(observer);
			}
		});
		return this;
	}
	
	public PairedDeviceDialog setTitle(String title) {
		titleView.setText(title);
		return this;
	}
	
	/**
	 * Requires build. It queries again with the current preference, so the list reflects any
	 * change made since construction.
	 */
	public void show() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
		String operation = sharedPreferences.getString("operation", "");
		if (TextUtils.isEmpty(operation)) {
			cursor = context.getContentResolver().query(ProviderContract.
		               BleClientsColumns.contentUri, null, "isauth=? and rssi!=?",
		               new String[] {"1","0"}, null);
		} else {
			if (operation.equals("IsPair")) {
				cursor = context.getContentResolver().query(ProviderContract.
	                    BleClientsColumns.contentUri, null, "isauth=?  and rssi!=?",
	                    new String[] {"0","0"}, null);
			}else {
				cursor = context.getContentResolver().query(ProviderContract.
	                    BleClientsColumns.contentUri, null, "isauth=? and rssi!=?",
	                    new String[] {"1","0"}, null);
			}
		}
		// CursorAdapter.changeCursor closes the previous cursor.
		adapter.changeCursor(cursor);
		// On an empty or null result the dialog stays hidden and the flag is left unchanged.
		if (cursor != null && cursor.getCount() > 0) {
			dialog.show();
			VehicleActivity.pendingPasswordInput = true;
		}
	}
	
	/**
	 * Runs the same preference-driven query in the background and swaps the result into the
	 * adapter in onPostExecute, on the main thread.
	 */
	private class CursorLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
        	// Its own cursor: the field is the main thread's.
        	Cursor cursor = null;
        	SharedPreferences sharedPreferences = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
    		String operation = sharedPreferences.getString("operation", "");
    		if (TextUtils.isEmpty(operation)) {
    			cursor = context.getContentResolver().query(ProviderContract.
		               BleClientsColumns.contentUri, null, "isauth=? and rssi!=?",
		               new String[] {"1","0"}, null);
    		} else {
    			if (operation.equals("IsPair")) {
    				cursor = context.getContentResolver().query(ProviderContract.
	                    BleClientsColumns.contentUri, null, "isauth=?  and rssi!=?",
	                    new String[] {"0","0"}, null);
    			}else {
    				cursor = context.getContentResolver().query(ProviderContract.
	                    BleClientsColumns.contentUri, null, "isauth=? and rssi!=?",
	                    new String[] {"1","0"}, null);
    			}
    		}
			return cursor;
        }

    
        @Override
        protected void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);
            if (adapter != null) {
                adapter.changeCursor((Cursor)cursor);
            }
        }
    
    }
	
	/**
	 * Its Handler is bound to the thread that creates it, and its constructor starts one load.
	 */
	private class CursorChangeObserver extends ContentObserver {

    	public CursorChangeObserver() {
    		super(new Handler());
    		new CursorLoadTask().execute();
    	}
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_title) {
			dialog.dismiss();
			// Clears the flag 5000 ms after the title tap.
			handler.postDelayed(new Runnable() {
				public void run() {
					VehicleActivity.pendingPasswordInput = false;
					handler.removeCallbacks(this);
				}
			}, 5000);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// dialog is null when build was never called.
		if (dialog != null) {
			dialog.dismiss();
		}
		// The address comes from the row's address text view, not the cursor. It is looked up on
		// the service, so it must match a known device.
		TextView addressView = (TextView) view.findViewById(R.id.addresstxt);
    	String address =  addressView.getText().toString();
    	if (service != null) {
    		BleDeviceInfo info = service.getDeviceByAddress(address);
    		if (info != null) {
    			service.selectDevice(info);
    		}else {
    			// With no matching device a long toast is shown; any exception raised while
    			// showing it is ignored.
    			try {
                    Toast.makeText(context,
                    		context.getResources().getString(R.string.text_device_signal_signal),
                            Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
			}
    	}
    	// The same delayed reset runs whether or not a device was found.
    	handler.postDelayed(new Runnable() {
			public void run() {
				VehicleActivity.pendingPasswordInput = false;
				handler.removeCallbacks(this);
			}
		}, 5000);
	}
}
