/*
 * Binds rows of the paired BLE clients cursor to list items and handles the actions on each item.
 * The row text turns green when the isconnected column is 1. Tapping the row or its address asks
 * LocalService to connect if the service knows that address. The edit button opens a menu with
 * delete, rename and cancel. Delete moves the central role in the "immobilizer" preferences to
 * another authorized client, removes every table row keyed by the address and makes the service
 * reload. The dialogs use overlay window types so they can be shown from this adapter's context.
 */
package com.fennonex.immobilizer.pairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.headsup.database.ProviderContract.BleMcvInformationColumns;
import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.headsup.database.ProviderContract.UnpackDataColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.entity.BleDeviceInfo;
import com.fennonex.immobilizer.service.LocalService;

public class ChoosePairingAdapter extends CursorAdapter {
	private EditText editText = null;

	  Dialog dialog = null;
	    LayoutInflater inflater = null;
	    private Context context = null;
		private LocalService service = null;
		private Cursor cursor = null;
		String hexDigits = "0123456789ABCDEF";
		/**
		 * The service given here is used for connecting, reloading devices and updating the
		 * central device.
		 */
		public ChoosePairingAdapter(Context context,LocalService service,Cursor c) {  
	        super(context,c);  
	        this.context = context;
	        this.service = service;
	        cursor = c;  
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    }  

	    
	    @Override
	    public void bindView(View view, Context context,
				 Cursor cursor) {
		// Binding is skipped for a missing or closed cursor.
		if (cursor == null || cursor.isClosed()) return;
		String bleName = cursor.getString(cursor.getColumnIndex("blename"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		String pwd =cursor.getString(cursor.getColumnIndex("password"));
		cursor.getInt(cursor.getColumnIndex("isauth"));
		int connect = cursor.getInt(cursor.getColumnIndex("isconnected"));
		String isType = cursor.getString(cursor.getColumnIndex("istype"));
	
		TextView bltitle = (TextView) view.findViewById(R.id.clienttitle);
		Button editBtn = (Button) view.findViewById(R.id.child_btn_edit);
		TextView bladdress = (TextView) view.findViewById(R.id.addresstxt);
		bltitle.setText(bleName);
		bladdress.setText(address);
		// connected devices are shown in green, others in gray
		int textColor = Color.GRAY;
		if (connect == 1) textColor = Color.GREEN;		
		bladdress.setTextColor(textColor);
		bltitle.setTextColor(textColor);
		// The device object carries the address in its bleName field, the name in its address
		// field and the istype column in its pwd field. The menu handlers read getBleName() as the
		// address.
		BleDeviceInfo device = new BleDeviceInfo();
		device.setBleName(address);
		device.setAddress(bleName);
		device.setPwd("" + isType);
		// The row and the address text get separate listeners, so a tap on either one connects.
		view.setOnClickListener(new ConnectClickListener(address,pwd,connect));
		bladdress.setOnClickListener(new ConnectClickListener(address,pwd,connect));
	
		editBtn.setOnClickListener(new ItemMenuListener(device));
	    }
	  
	    @Override
	    public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
		// Inflated without a parent; the list attaches the view itself.
		return inflater.inflate(R.layout.choosepairing_item, null);
	    }

	    private class ItemMenuListener implements View.OnClickListener {
	    	private BleDeviceInfo device = null;
	    	public ItemMenuListener(BleDeviceInfo _device) {
	    		device = _device;
	    	}
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				AlertDialog preDialog = builder.create();
				final int sdkInt = Build.VERSION.SDK_INT;
				Window window = preDialog.getWindow();
				// From API 26 (O) overlay windows must use TYPE_APPLICATION_OVERLAY, and earlier
				// versions use TYPE_SYSTEM_ALERT. Both need the draw-over-other-apps permission.
				if (sdkInt >= Build.VERSION_CODES.O){
					window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}else {
					window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				builder.setMessage(context.getResources().getString(R.string.text_please_select_following_operation))
				.setCancelable(false)
				.setNeutralButton(context.getResources().getString(R.string.text_menu_delete),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								SharedPreferences.Editor editor = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE).edit();
								try {
									// another authorized device becomes the central, if there is one
									cursor = context.getContentResolver().query(BleClientsColumns.contentUri,null , "isauth=? and address!=?",new String[]{"1",device.getBleName()}, null);
									if (cursor != null & cursor.getCount() > 0) {
										// The first such client becomes the new central. When
										// there is none, the central address and password are set
										// to empty strings.
										if (cursor.moveToNext()) {
											String central_address = cursor.getString(cursor.getColumnIndex("address"));
											editor.putString("central_pwd", cursor.getString(cursor.getColumnIndex("password")));
									        editor.putString("central_address", central_address);
								        } else {
									    editor.putString("central_pwd", "");
									    editor.putString("central_address", "");
								        }
									} else {
										editor.putString("central_pwd", "");
									    editor.putString("central_address", "");
									}
									// The preferences are committed before the rows are deleted
									// and before the service is told to reload, so the service
									// sees the new central.
									editor.commit();
								} finally {
									if (cursor != null) cursor.close();
								}
								// Every table keyed by the client address loses that client's
								// rows. The client row itself is deleted last.
								context.getContentResolver().delete(CentralCommandColumns.contentUri, CentralCommandColumns.bleClientAddress+"=?",  new String[]{""+device.getBleName()});
								context.getContentResolver().delete(BleMcvInformationColumns.contentUri, BleMcvInformationColumns.bleClientAddress+"=?",  new String[]{""+device.getBleName()});
								context.getContentResolver().delete(UnpackDataColumns.contentUri,UnpackDataColumns.bleClientAddress+"=?", new String[]{""+device.getBleName()});
								context.getContentResolver().delete(FunctionSetupColumns.contentUri,FunctionSetupColumns.bleClientAddress+"=?",  new String[]{""+device.getBleName()});
								context.getContentResolver().delete(HistoryTriggerStatusColumns.contentUri,HistoryTriggerStatusColumns.bleClientAddress+"=?", new String[]{""+device.getBleName()});
								context.getContentResolver().delete(BleClientsColumns.contentUri, "address=?",new String[]{device.getBleName()});
									
								// The reload runs after all the deletions, so the service's device
								// list and central device reflect the removal.
								service.reloadDevices();
								service.updateCentralDevice();
								dialog.cancel();
								
							}
						}
				)
				.setPositiveButton(context.getResources().getString(R.string.text_menu_rename),
						new DialogInterface.OnClickListener() {
							@Override
							
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								
								showRenameDialog(device.getBleName());
							}
						}
				)
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						}
				);
				// This later call overrides the earlier setCancelable(false), so the menu can be
				// dismissed.
				builder.setCancelable(true);
				// A second dialog is created from the fully configured builder, and this is the
				// one shown.
				AlertDialog alert = builder.create();
				Window alertWindow = alert.getWindow();
				if (sdkInt >= Build.VERSION_CODES.O){
					alertWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}else {
					alertWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				alert.show();
			}
	    }
	    private class ConnectClickListener implements View.OnClickListener{
	    	int state = 0;
	    	String address = null;
	    	String pwd = null;
	    	public ConnectClickListener(String _address,String _pwd,int _state){
	    		state = _state;
	    		address = _address;
	    		pwd = _pwd;
	    	}
			@Override
			public void onClick(View view) {
				// The connection uses the service's own device object for the address. If the
				// service does not know the address, a signal message is shown instead.
				BleDeviceInfo device = service.getDeviceByAddress(address);
				if (device != null) {
    				service.connect(device);
    			} else {
    				// Any failure while showing the toast is ignored.
    				try{
                    	Toast.makeText(context,  context.getResources().getString(R.string.text_device_signal_signal), Toast.LENGTH_LONG).show();
                    }catch (Exception ex){
                        
                    }
    			}
			}
	    	
	    }

			/**
			 * Renames the client whose address is key_address. The dialog is built from the
			 * application context, which is why the overlay window type is set.
			 */
			public void showRenameDialog(String key_address) {
		 		View contentView = View.inflate(this.context, R.layout.dialog_chanagename, null);
			
		 		TextView tv_title_name = (TextView) contentView.findViewById(R.id.titlenametxt);
		 		tv_title_name.setText(context.getResources().getString(R.string.text_menu_rename));
				final EditText editText = (EditText) contentView.findViewById(R.id.titlename_edit);
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context.getApplicationContext());
				
				AlertDialog preDialog = builder.create();
				final int sdkInt = Build.VERSION.SDK_INT;
				Window window = preDialog.getWindow();
				if (sdkInt >= Build.VERSION_CODES.O){
					window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}else {
					window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				// The OK action is attached to the negative button slot.
				builder.setNegativeButton(this.context.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
				
						String clientName = editText.getText().toString();
						// An empty or whitespace-only name only shows a toast. Because an
						// AlertDialog closes when a button is clicked, the stored name stays
						// unchanged.
						if(editText == null || clientName.trim().equals("") || clientName.equals("")){
							try{
		                    	Toast.makeText(ChoosePairingAdapter.this.context, context.getResources().getString(R.string.text_name_cannot_empty), Toast.LENGTH_LONG).show();
		                    }catch (Exception ex){
		                        
		                    }
							return;
						}
						
					
						String str_name = editText.getText().toString();
						ContentValues values = new ContentValues();
						values.put("blename", str_name);
						// Sets blename on every client row with this address.
						ChoosePairingAdapter.this.context.getContentResolver().update(BleClientsColumns.contentUri, values, "address=?", new String[]{""+key_address});
						Cursor cursor = null;
						try {
							cursor = ChoosePairingAdapter.this.context.getContentResolver().query(BleClientsColumns.contentUri,null , "address=?", new String[]{key_address}, null);
							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									cursor.getString(cursor.getColumnIndex("blename"));
									cursor.getString(cursor.getColumnIndex("istype"));
									break;
								}
							}
						} finally {
							if (cursor != null)   cursor.close();
						}
					}
				}
				
				)
				.setNeutralButton(this.context.getResources().getString(R.string.text_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								ChoosePairingAdapter.this.dialog.dismiss();
							}
						}
				);
				builder.setView(contentView);
				dialog = builder.create();
				Window dialogWindow = dialog.getWindow();
				if (sdkInt >= Build.VERSION_CODES.O){
					dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}else {
					dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				dialog.show();
	    	}
	}
