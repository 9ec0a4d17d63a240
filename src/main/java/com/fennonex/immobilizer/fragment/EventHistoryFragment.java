/*
 * Lists the stored trigger events for the device whose central address is saved in preferences,
 * newest first, and lets the user delete one row or all rows for that address. initViews runs the
 * first query and binds the cursor to the list adapter. After that, every refresh goes through
 * QueryTask, started by a RefreshHandler message, a local trigger broadcast or a change reported
 * to the content observer. QueryTask queries off the main thread and swaps the new cursor into the
 * adapter, so a delete made here or elsewhere appears once the provider reports the change.
 */
package com.fennonex.immobilizer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.headsup.database.ProviderContract.RecvSendByteColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.view.SlideDeleteListView;
import com.fennonex.immobilizer.view.SlideDeleteListView.TriggerCursorAdapter;

public class EventHistoryFragment extends Fragment implements View.OnClickListener {
	private View rootView = null;
	private SlideDeleteListView listView = null;
	private Cursor cursor =null;
	private TriggerCursorAdapter adapter = null;
	private RelativeLayout contentLayout = null;
	private TextView clearAllText = null;
	private String selectedAddress = null;
	private String[] deleteArgs = null;

	private Context context = null;

	/**
	 * Set in initViews; showClearConfirmDialog treats null here as "view not built yet" and does
	 * nothing.
	 */
	LayoutInflater inflater;
	private TriggerReceiver triggerReceiver = new TriggerReceiver();
	private RefreshHandler refreshHandler = new RefreshHandler();
	/**
	 * Built together with the fragment, so its Handler delivers change callbacks on the looper of
	 * the thread that created the fragment.
	 */
	private TriggerObserver triggerObserver = new TriggerObserver();

	@Override
	public void onResume() {
		super.onResume();
		// 注册广播
		registerTriggerReceiver();
		// Passing true also reports changes to descendant URIs; a change in either the history
		// table or the byte table reruns the query.
		context.getContentResolver().registerContentObserver(
			ProviderContract.HistoryTriggerStatusColumns.contentUri, true, triggerObserver);
			context.getContentResolver().registerContentObserver(
					RecvSendByteColumns.contentUri, true,
					triggerObserver);

		// Refreshes on return so the list picks up changes made while the screen was hidden.
		if (refreshHandler != null) {
			refreshHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the receiver and the observer here stops queries while the screen is not
		// visible.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(triggerReceiver);
		context.getContentResolver().unregisterContentObserver(triggerObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		rootView = inflater.inflate(R.layout.activity_querytrigger, null);
		initViews();
		// Posts a refresh, so a QueryTask runs after the query that initViews has just made.
		refreshHandler.sendEmptyMessage(0);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearall_txt:
			if (isAdded()) {
				showClearConfirmDialog(getResources().getString(R.string.whether_clean_all));
			}
			break;

		// Sends a local broadcast asking listeners for com.fennonex.closemean to switch to the
		// home page.
		case R.id.quitbtn:
			Intent intent = new Intent();
			intent.setAction("com.fennonex.closemean");
			intent.putExtra("page" ,"home");
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
			break;
		}
	}

	private class TriggerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every matching broadcast requeries the whole list, whatever its action.
			new QueryTask().execute();
			}
	}

	private class TriggerObserver extends ContentObserver {

		public TriggerObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// selfChange is ignored; any change reruns the query.
			new QueryTask().execute();
		}

	}

	/***
	 * 获取当前绑定的中央设备mac 若连接的时候才会有中央设备mac
	 */
	public String getCentralAddress() {
		// Returns "" when no address is stored; every caller treats that as "no device" and skips
		// querying or deleting.
		SharedPreferences pref = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
		String address = pref.getString("central_address", "");
		return address;
	}

	private class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 0 starts a query; other messages are ignored.
			if (msg.what == 0) {
				new QueryTask().execute();
			}
		}

	}

	/**
	 * 显示清除全部事件记录的确认dialog
	 */
	public void showClearConfirmDialog(String message) {
		// Both inflater and context are set during onCreateView, so a call made before the view
		// exists returns at once.
		if (inflater == null || context == null) {
			return;
		}
		if(!isAdded()){
			return;
		}
		View view = View.inflate(context, R.layout.dialog_main, null);
		
		TextView textView = (TextView) view.findViewById(R.id.dialog_message);
		textView.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Dialog dialog = builder.create();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}else{
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		builder.setView(view);
		// The negative slot carries the "yes" label and performs the delete; the positive slot
		// carries "no" and only closes the dialog.
		builder.setNegativeButton(
				getResources().getString(R.string.text_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 清除该设备的所有信息
						String centralAddress = getCentralAddress();
						if (!TextUtils.isEmpty(centralAddress)) {
							// Removes every event whose bleClientAddress matches; the content
							// observer then refreshes the list.
							context.getContentResolver()
									.delete(HistoryTriggerStatusColumns.contentUri,
											HistoryTriggerStatusColumns.bleClientAddress + "=?",
											new String[] { centralAddress });

							// getResources throws once the fragment is detached, so the toast is
							// wrapped and skipped on failure.
							try{
								Toast.makeText(
										context,
										getResources().getString(
												R.string.delete_trigger_message_success),
										Toast.LENGTH_LONG).show();
							}catch(Exception ex){

							}
						} else {
							try{
								Toast.makeText(
										context,
										getResources().getString(
												R.string.delete_trigger_message_failed),
										Toast.LENGTH_LONG).show();
							}catch(Exception ex){

							}
						}
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(
				getResources().getString(R.string.text_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/***
	 * 初始化事件记录界面
	 */
	public void initViews() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (SlideDeleteListView) rootView
				.findViewById(R.id.triggerlist);
		contentLayout = (RelativeLayout) rootView
				.findViewById(R.id.eventhistorylayout);
		clearAllText = (TextView) rootView.findViewById(R.id.clearall_txt);
		
			// With no stored address the cursor stays null, so the adapter starts out empty.
			String centerAddress=getCentralAddress();
			if (!TextUtils.isEmpty(centerAddress)) {
			cursor = context.getContentResolver().query(HistoryTriggerStatusColumns.contentUri,
			null,
			HistoryTriggerStatusColumns.bleClientAddress + "=?",
			new String[] { centerAddress },
			"creattime DESC ");
			}
			
			adapter = new TriggerCursorAdapter(context, cursor,true);
			listView.setAdapter(adapter);
			adapter.setOnDeleteListener(new TriggerCursorAdapter.OnDeleteListener() {
				@Override
				public void onDelete(int _id) {
					// Deletes a single row by primary key; for example, _id 42 becomes the
					// selection argument "42".
					context.getContentResolver()
							.delete(HistoryTriggerStatusColumns.contentUri,
									"_id=?",
									new String[] { "" + _id });
				}
			});
			
		bindClickListeners();
	}
	
	private class QueryTask extends AsyncTask<Object, Integer, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread, so the provider query does not block the UI.
			String centerAddress=getCentralAddress();
			if (!TextUtils.isEmpty(centerAddress)) {
				Cursor tempCursor = context.getContentResolver().query(HistoryTriggerStatusColumns.contentUri,
				null,
				HistoryTriggerStatusColumns.bleClientAddress + "=?",
				new String[] { centerAddress },
				"creattime DESC ");
				return tempCursor;
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result, which comes from an empty address, leaves the current cursor in
			// place.
			if(result != null){
				Cursor tempCursor = (Cursor) result;
				// Replaces the adapter's cursor so the list redraws from the new rows.
				adapter.changeCursor(tempCursor);
			}
			
		}
		
	}

	/**
	 * 注册广播
	 */
	public void registerTriggerReceiver() {
		// Only the actions listed here reach triggerReceiver; a new trigger type needs its action
		// added.
		IntentFilter triggerFilter = new IntentFilter();
		// 车门
		triggerFilter.addAction("com.fennonex.immobilizer.door.trigger");
		// ACC电
		triggerFilter.addAction("com.fennonex.immobilizer.acc.trigger");
		triggerFilter.addAction("com.fennonex.immobilizer.hood.trigger");
		triggerFilter.addAction("com.fennonex.immobilizer.Sensor_full.trigger");
		triggerFilter.addAction("com.fennonex.immobilizer.Sensor_warn_away.trigger");
		// 电量关闭
		triggerFilter.addAction("com.fennonex.immobilizer.poweroff.trigger");
		// 后备箱
		triggerFilter.addAction("com.fennonex.immobilizer.trunk.trigger");
		LocalBroadcastManager.getInstance(context).registerReceiver(triggerReceiver,
				triggerFilter);
	}

	/**
	 * 绑定事件
	 */
	public void bindClickListeners() {
		// Only the clear-all text gets this fragment as its click listener.
		clearAllText.setOnClickListener(this);
	}
}
