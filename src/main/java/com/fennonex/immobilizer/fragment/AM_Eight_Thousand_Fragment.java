/*
 * Drives a two-page remote-control screen for a Bluetooth-linked vehicle unit. The ViewPager
 * builds page 0 (image buttons) and page 1 (ControlView tiles) when it instantiates them, and each
 * page's fields are bound at that moment. Clicking one of the vehicle-command controls builds a
 * 16-byte frame, encodes it with CommandCodec and upserts it through saveCommand into the
 * central-command provider. It then shows a progress dialog and starts Timer tasks that post codes
 * to messageHandler. A LocalBroadcast receiver, registered in onResume and unregistered in
 * onPause, turns results and connection changes into handler messages. The handler then enables or
 * greys out controls, closes dialogs, shows warnings or opens the status dialog, with the
 * ackReceived flag shared between the UI thread and the timer threads.
 */
package com.fennonex.immobilizer.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.headsup.database.ProviderContract.BleMcvInformationColumns;
import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.Location_Activity;
import com.fennonex.immobilizer.command.CommandFactory;
import com.fennonex.immobilizer.entity.TriggerEvent;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.immobilizer.view.ControlView;
import com.fennonex.immobilizer.view.StatusQueryDialog;
import com.fennonex.progressdialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AM_Eight_Thousand_Fragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {


	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Page indicators: onPageSelected gives the current page the page_now drawable and the other
	 * page the plain page drawable.
	 */
	private ImageView imageBig;
	private ImageView imageSmall;
	private Button logoButton;
	/**
	 * Its background shows link state: b_bluetooth_logo_nor when the handler gets a connected
	 * result, b_bluetooth_logo_press otherwise.
	 */
	private Button bluetoothButton;
	
	/**
	 * The six tiles stay null until the adapter instantiates page 1, which is why handler case 3
	 * null-checks all of them before touching any.
	 */
	private ControlView armControl;
	/**
	 * These image buttons stay null until page 0 is instantiated and bindImageButtons runs.
	 */
	private ImageButton anticarjackButton;
	private ImageButton emergencyOverrButton;
	private ImageButton requestButton;
	private ImageButton panicButton;
	private ImageButton valetButton;
	private LayoutInflater layoutInflater;
	
	
	/**
	 * Stream IDs returned by SoundPool.load in initViews; the pool that owns them is released in
	 * onDestroyView.
	 */
	private int tapSoundId;
	private int alertSoundId;
	
	
	/**
	 * Filled from CommandFactory in initViews; bindControlViews reads indices 0 to 5, so the list
	 * needs at least six entries before page 1 is instantiated.
	 */
	private List<TriggerEvent> controlItems;
	/**
	 * Index 0 is the big-button page and index 1 the tile page; the adapter's count and its
	 * add/remove calls all read this list.
	 */
	private List<View> pageViews = new ArrayList<>();
	
	
	private ControlView disarmControl=null;
	private ControlView trunkControl =null;
	private ControlView statusQueryControl =null;
	private ControlView silentArmControl=null;
	private ControlView silentDisarmControl=null;
	private View rootView = null;
	/**
	 * Created once per view in initViews, shown on every queued command and dismissed by handler
	 * cases 0, 1, 4 and 5.
	 */
	private LoadingDialog progressDialog = null;
	/**
	 * Holds the latest warning so the delayed runnable in showWarning can dismiss it.
	 */
	private SimpleStyleDialog warningDialog = null;

	private SoundPool soundPool = null;
	/**
	 * Non-empty while a warning is on screen; showWarning drops new messages until the runnable
	 * clears it 2000 ms later.
	 */
	private String lastWarning = null;
	/**
	 * Set to false when a command is queued and to true by the receiver or the handler; TimerTask
	 * bodies read it on Timer threads to decide whether to post a timeout or an acknowledgement.
	 */
	private boolean ackReceived = false;

	private Context context = null;
	/**
	 * One instance is kept so onPause can unregister the same object that onResume registered.
	 */
	private ControlStatusReceiver statusReceiver = new ControlStatusReceiver();

	/**
	 * Entries are picked by position: 1 for the send timeout, 2 for the status dialog title, 3 to
	 * 8 as off/on, disarm/arm and unlock/lock pairs, 9 for a failed operation result.
	 */
	int[] messageStringIds = new int[] {
		R.string.txt_Warning
		,R.string.msg_send_timeout
		,R.string.car_status_info
		,R.string.text_off
		,R.string.text_on
		,R.string.text_event_disarm
		,R.string.text_event_arm
		,R.string.text_event_unlocd
		,R.string.text_event_lock
		,R.string.text_event_operation_result
	};
	
	/**
	 * commandTimer serves ordinary commands; ackTimer and timeoutTimer serve only the status
	 * query. A cancelled java.util.Timer accepts no new tasks and a TimerTask cannot be scheduled
	 * twice, so the reset methods build fresh ones for each send.
	 */
	private Timer commandTimer = null,ackTimer=null,timeoutTimer=null;
	private TimerTask commandTimerTask = null,ackTimerTask=null,timeoutTimerTask=null;
	

	/**
	 * Runs on the thread that built the fragment and is also handed to every ControlView through
	 * setControl. Codes: 0 result received, 1 command timeout, 2 start a connection check, 3
	 * connection result, 4 status acknowledged, 5 status timeout.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
				case 1:
					// Posted by commandTimerTask when no result arrived within 5000 ms; setting
					// the flag and cancelling the timer stops the 5000 ms repeat, so the timeout
					// warning appears once per command.
					ackReceived = true;
					if(commandTimerTask != null) {
						commandTimerTask.cancel();
					}
					if(commandTimer != null) {
						commandTimer.cancel();
					}
					
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					// The progress dialog is dismissed before this check, so it closes even when
					// the fragment is detached and resources can no longer be read.
					if(isAdded()==false) {
						return;
					}
					
					showWarning(context.getResources().getString(messageStringIds[1]));
					break;
				case 2:

					// The provider query runs off the main thread and the task answers with a case
					// 3 message carrying the connected flag.
					new ConnectionCheckTask().execute();

					break;
				case 3:
					// A message without the key counts as disconnected because of the false
					// default.
					boolean isConnected = msg.getData().getBoolean("connected" ,false);
					if (isConnected &&  isAdded()) {
						if (anticarjackButton != null && panicButton != null && valetButton != null  && emergencyOverrButton != null    && isAdded()) {
							anticarjackButton.setEnabled(true);
							panicButton.setEnabled(true);
							valetButton.setEnabled(true);
							emergencyOverrButton.setEnabled(true);

							// A non-empty language code without "es" selects the standard
							// drawables; an empty code or one containing "es" selects the _spain
							// set.
							String language = context.getResources().getConfiguration().locale.getLanguage();
							if(TextUtils.isEmpty(language) == false && language.contains("es")==false) {
								panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic));
								anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack));
								valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet));
								emergencyOverrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr));
								requestButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_request));
							} else {
								panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic_spain));
								anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack_spain));
								valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet_spain));
								emergencyOverrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr_spain));
								requestButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_request_spain));
							}
						}

						// The tiles are re-enabled and given their coloured backgrounds only once
						// page 1 has bound all six of them.
						if (armControl != null && disarmControl != null && trunkControl != null && statusQueryControl != null && silentArmControl != null && silentDisarmControl != null) {
							armControl.setEnabled(true);
							disarmControl.setEnabled(true);
							trunkControl.setEnabled(true);
							statusQueryControl.setEnabled(true);
							silentArmControl.setEnabled(true);
							silentDisarmControl.setEnabled(true);

							armControl.set_Imageview_bg(R.drawable.s_image_arm);
							disarmControl.set_Imageview_bg(R.drawable.s_image_disarm);
							trunkControl.set_Imageview_bg(R.drawable.s_image_trunk);
							statusQueryControl.set_Imageview_bg(R.drawable.s_image_status_query);
							silentArmControl.set_Imageview_bg(R.drawable.s_image_slient_arm);
							silentDisarmControl.set_Imageview_bg(R.drawable.s_image_slient_disarm);
						}

						bluetoothButton.setBackgroundResource(R.drawable.b_bluetooth_logo_nor);
					} else {

						// Disconnected branch: the same controls are disabled and switched to
						// their _black drawables so they read as unavailable.
						if (anticarjackButton != null && panicButton != null && valetButton != null  && emergencyOverrButton != null && requestButton != null && isAdded()) {
							anticarjackButton.setEnabled(false);
							panicButton.setEnabled(false);
							valetButton.setEnabled(false);
							emergencyOverrButton.setEnabled(false);


							String language = context.getResources().getConfiguration().locale.getLanguage();
							if(TextUtils.isEmpty(language) == false && language.contains("es")==false) {
								panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic_black));
								anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack_black));
								valetButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_image_valet_black));
								emergencyOverrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr_black));
							}  else {
								panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic_black_spain));
								anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack_black_spain));
								valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet_black_spain));
								emergencyOverrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr_black_spain));
								requestButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_request_black_spain));
							}
						}

						// The tiles get the _black backgrounds while disabled.
						if (armControl != null && disarmControl != null &&	trunkControl != null && 	statusQueryControl != null		&& silentArmControl != null && silentDisarmControl != null) {
							armControl.setEnabled(false);
							disarmControl.setEnabled(false);
							trunkControl.setEnabled(false);
							statusQueryControl.setEnabled(false);
							silentArmControl.setEnabled(false);
							silentDisarmControl.setEnabled(false);

							armControl.set_Imageview_bg(R.drawable.s_image_arm_black);
							disarmControl.set_Imageview_bg(R.drawable.s_image_disarm_black);
							trunkControl.set_Imageview_bg(R.drawable.s_image_trunk_black);
							statusQueryControl.set_Imageview_bg(R.drawable.s_image_status_query_black);
							silentArmControl.set_Imageview_bg(R.drawable.s_image_slient_arm_black);
							silentDisarmControl.set_Imageview_bg(R.drawable.s_image_slient_disarm_black);
						}

						bluetoothButton.setBackgroundResource(R.drawable.b_bluetooth_logo_press);
					}
					break;
				case 4:
					// Posted by ackTimerTask on its first 1000 ms tick after a result arrived.
					// Both status timers are cancelled so neither task fires again, then
					// StatusQueryTask reads the stored vehicle status.
					ackReceived = true;
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					if(ackTimerTask != null) {
						ackTimerTask.cancel();
					}
					if(ackTimer != null) {
						ackTimer.cancel();
					}

					if(timeoutTimer != null) {
						timeoutTimer.cancel();
					}

					if(timeoutTimerTask != null) {
						timeoutTimerTask.cancel();
					}

					new StatusQueryTask().execute();
					break;
				case 5:
					// Posted by timeoutTimerTask when no result came within 5000 ms of a status
					// query. Setting the flag and cancelling both timers keeps the ack task from
					// later posting 4 as well.
					ackReceived = true;
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					if(ackTimerTask != null) {
						ackTimerTask.cancel();
					}
					if(ackTimer != null) {
						ackTimer.cancel();
					}

					if(timeoutTimer != null) {
						timeoutTimer.cancel();
					}

					if(timeoutTimerTask != null) {
						timeoutTimerTask.cancel();
					}

					if(isAdded() == false) {
						return;
					}

					showWarning(getResources().getString(messageStringIds[1]));
					break;
				// Sent by ControlStatusReceiver for each result broadcast. Only the exact value
				// "failure" shows a warning; any other or missing value just closes the progress
				// dialog.
				case 0:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					String operationResult = msg.getData().getString("operation_result");
					if (TextUtils.isEmpty(operationResult) == false && isAdded()) {
						if (operationResult.equals("failure")) {
							showWarning(getResources().getString(messageStringIds[9]));
						}
					}
					// Cancelling the command timer here means a result that arrives before 5000 ms
					// suppresses the case 1 warning. The status-query timers are left running, so
					// the ack task sees the flag and posts 4.
					ackReceived = true;
					if (commandTimerTask != null) {
						commandTimerTask.cancel();
					}
					if (commandTimer != null) {
						commandTimer.cancel();
					}
					break;
			}
		}
	};

	/**
	 * Must run after context and rootView are set, as onCreateView does, because every lookup and
	 * inflation here depends on them.
	 */
	private void initViews() {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		progressDialog = LoadingDialog.createDialog(
				context ,getResources().getString(R.string.text_dialog_prgress),false,null);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		
		imageBig= (ImageView) rootView.findViewById(R.id.imageView_big);
		imageSmall = (ImageView) rootView.findViewById(R.id.imageView_small);
		logoButton=(Button) rootView.findViewById(R.id.button_logo);
		bluetoothButton=(Button) rootView.findViewById(R.id.bluetooth_btn);

		LayoutInflater inflater = LayoutInflater.from(context);

		String language = context.getResources().getConfiguration().locale.getLanguage();
		pageViews.clear();
		// An empty language code or one without "es" gets the standard big-button layout; the tile
		// page below is the same for all languages.
		if(TextUtils.isEmpty(language) || language.contains("es")==false) {
			pageViews.add(inflater.inflate(R.layout.fragment_control_big, null));
		}else {
			pageViews.add(inflater.inflate(R.layout.fragment_control_big_spain, null));
		}

		pageViews.add(inflater.inflate(R.layout.fragment_control_smalls, null));

		// controlItems is filled before the adapter is attached, since instantiating page 1 reads
		// it in bindControlViews.
		controlItems = new CommandFactory().getCommands();
		pagerAdapter = new ControlPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Page changes reach onPageSelected, which swaps the two indicator images.
		viewPager.setOnPageChangeListener(this);
		
		logoButton.setOnClickListener(this);

		// Up to three simultaneous streams on the music stream; the pool is rebuilt here each time
		// the view is created, after onDestroyView released the previous one.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
		tapSoundId = soundPool.load(context, R.raw.tap, 1);
		alertSoundId = soundPool.load(context, R.raw.alert, 1);
	}


	/**
	 * Registration is paired with the unregister in onPause. The case 2 message refreshes the
	 * enabled or greyed state in case the link changed while the screen was hidden.
	 */
	@Override
	public void onResume(){
		super.onResume();

		registerStatusReceiver();

		messageHandler.sendEmptyMessage(2);
	}

	/**
	 * Releases the pool built in initViews; a new one is created when onCreateView runs again.
	 */
	@Override 
	public void onDestroyView() {
		super.onDestroyView();
		soundPool.release();
	}

	@Override
	public void onPause(){
		super.onPause(); 
		
		LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	/**
	 * The "central.receive" action delivers command results; the "connectnotble" and
	 * "central.connected" actions only trigger a fresh connection check.
	 */
	public void registerStatusReceiver() {
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.fennonex.immobilizer.central.receive");
		intentFilter.addAction("com.fennonex.immobilizer.connectnotble");
		intentFilter.addAction("com.fennonex.immobilizer.central.connected");
		LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
	}


	/**
	 * LocalBroadcastManager delivers onReceive on the main thread; the receiver only forwards work
	 * to messageHandler as codes 0 and 2.
	 */
	private class ControlStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals("com.fennonex.immobilizer.central.receive")) {

				// The flag is set here as well as in the handler, so a Timer task ticking before
				// message 0 is processed already sees the acknowledgement.
				ackReceived = true;

				String operationResult = intent.getStringExtra("operation_result");
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("operation_result", operationResult);

				message.what = 0;
				message.setData(bundle);
				messageHandler.sendMessage(message);
			} 
				// This is a separate if rather than else-if; each action matches at most one
				// branch, so the outcome is the same.
				if(action.equals("com.fennonex.immobilizer.connectnotble")||
					action.equals("com.fennonex.immobilizer.central.connected")) {
				
				messageHandler.sendEmptyMessage(2);
			}
		}
	}
	
	/**
	 * Called each time the adapter instantiates page 0; it rebinds the fields to that page's views
	 * and routes their clicks to onClick.
	 */
	public void bindImageButtons(View pageView) {
		anticarjackButton = (ImageButton) pageView.findViewById(R.id.imageButton_anticarjack);
		emergencyOverrButton=(ImageButton) pageView.findViewById(R.id.imageButton_emergency_overr);
		requestButton =(ImageButton) pageView.findViewById(R.id.imageButton_request);
		panicButton =(ImageButton) pageView.findViewById(R.id.imageButton_panic);
		valetButton =(ImageButton) pageView.findViewById(R.id.imageButton_valet);
		anticarjackButton.setOnClickListener(this);
		emergencyOverrButton.setOnClickListener(this);
		requestButton.setOnClickListener(this);
		panicButton.setOnClickListener(this);
		valetButton.setOnClickListener(this);
	}
	
	/**
	 * Called each time page 1 is instantiated. It pairs tiles with TriggerEvent entries 0 to 5 in
	 * fixed order, so CommandFactory's ordering must match the tiles.
	 */
	public void bindControlViews(View pageView) {
		armControl = (ControlView) pageView.findViewById(R.id.control_arm);
		disarmControl=(ControlView) pageView.findViewById(R.id.control_disarm);
		trunkControl =(ControlView) pageView.findViewById(R.id.control_trunk_release);
		statusQueryControl =(ControlView) pageView.findViewById(R.id.control_status_query);
		silentArmControl=(ControlView) pageView.findViewById(R.id.control_silent_arm);
		silentDisarmControl=(ControlView) pageView.findViewById(R.id.control_silent_disarm);
		
		TriggerEvent armEvent = controlItems.get(0);
		TriggerEvent disarmEvent = controlItems.get(1);
		TriggerEvent trunkEvent = controlItems.get(2);
		TriggerEvent statusEvent = controlItems.get(3);
		TriggerEvent silentArmEvent = controlItems.get(4);
		TriggerEvent silentDisarmEvent = controlItems.get(5);

		String language = context.getResources().getConfiguration().locale.getLanguage();
		// setContent changes the shared TriggerEvent objects in controlItems, so the Spanish
		// labels remain on them for later bindings as well.
		if(TextUtils.isEmpty(language) == false && language.contains("es")) {
			armEvent.setContent("Activar");
			disarmEvent.setContent("Desactivar");
			trunkEvent.setContent("Abrir Cajuela");
			statusEvent.setContent("Consultar Estatus");
			silentArmEvent.setContent("Activar Silencioso");
			silentDisarmEvent.setContent("Desactivar silencioso");
		}

		// Each tile also gets messageHandler, so it can post its own messages to the same handler.
		armControl.setControl(messageHandler, armEvent);
		disarmControl.setControl(messageHandler, disarmEvent);
		trunkControl.setControl(messageHandler, trunkEvent);
		statusQueryControl.setControl(messageHandler, statusEvent);
		silentArmControl.setControl(messageHandler, silentArmEvent);
		silentDisarmControl.setControl(messageHandler, silentDisarmEvent);
		
		
		armControl.setOnClickListener(this);
		disarmControl.setOnClickListener(this);
		trunkControl.setOnClickListener(this);
		statusQueryControl.setOnClickListener(this);
		silentArmControl.setOnClickListener(this);
		silentDisarmControl.setOnClickListener(this);
	}
	
	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			imageBig.setImageResource(R.drawable.page_now);
			imageSmall.setImageResource(R.drawable.page);
			break;
		case 1:
			imageBig.setImageResource(R.drawable.page);
			imageSmall.setImageResource(R.drawable.page_now);
			break;
		}
	}

	/**
	 * The task posts 4 on every tick once ackReceived is true; handler case 4 cancels the timer
	 * after the first post. It is only scheduled for the status query.
	 */
	public void resetAckTimerTask() {
		if(ackTimerTask != null)
			ackTimerTask.cancel();
		ackTimerTask = new TimerTask() {
			@Override
			public void run() {
				if(ackReceived == true) {
					messageHandler.sendEmptyMessage(4);
				}
			}
		};
	}

	/**
	 * Call after resetAckTimerTask and before schedule; the old Timer's thread is stopped by
	 * cancel.
	 */
	public void resetAckTimer() {
		if(ackTimer != null)
			ackTimer.cancel();

		ackTimer = new Timer();
	}


	/**
	 * The task posts 5 on each tick while no acknowledgement has arrived; case 5 cancels the
	 * timers after the first post.
	 */
	public void resetTimeoutTimerTask() {
		if(timeoutTimerTask != null)
			timeoutTimerTask.cancel();
		timeoutTimerTask = new TimerTask() {
			@Override
			public void run() {
				if(ackReceived == false) {
					messageHandler.sendEmptyMessage(5);
				}

			}
		};
	}

	public void resetTimeoutTimer() {
		if(timeoutTimer != null)
			timeoutTimer.cancel();

		timeoutTimer = new Timer();
	}


	/**
	 * Shared by every command except the status query and the location request; the task posts 1
	 * while ackReceived is still false.
	 */
	public void resetCommandTimerTask() {
		if(commandTimerTask != null) {
			commandTimerTask.cancel();
		}

		commandTimerTask = new TimerTask() {
			@Override
			public void run() {

				if(ackReceived == false) {
					messageHandler.sendEmptyMessage(1);
				}

			}
		};
	}

	
	/**
	 * Each send cancels the previous Timer, so a quick second command replaces the first command's
	 * pending timeout instead of adding a second one.
	 */
	public void resetCommandTimer() {
		if(commandTimer != null)
			commandTimer.cancel();
		commandTimer = new Timer();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// context and rootView are assigned before initViews, which reads both. The case 2 message
		// sets the initial enabled state, and onResume sends another.
		context=getContext();
		rootView = inflater.inflate(R.layout.fragment_control ,null);
		initViews();

		messageHandler.sendEmptyMessage(2);

		return rootView;
	}
	
	@Override
	public void onClick(View v){
		Intent intent = new Intent();
		// The key is read once per click; the anticarjack and valet confirmation callbacks capture
		// it, which is why it is final.
		final byte[] key = CommandCodec.getKey();
		int id = v.getId();
		// Vehicle commands need a connected, authorized device
		if ((id == R.id.control_arm || id == R.id.control_disarm || id == R.id.control_trunk_release
				|| id == R.id.imageButton_anticarjack || id == R.id.imageButton_emergency_overr
				|| id == R.id.imageButton_panic || id == R.id.control_silent_arm || id == R.id.control_status_query
				|| id == R.id.control_silent_disarm || id == R.id.imageButton_valet)
				&& !hasConnectedAuthDevice() && isAdded()) {
			showWarning(getResources().getString(R.string.txt_equipment_msg));
			return;
		}
		// The istype of the first connected authorised client, or null; only the silent arm and
		// silent disarm cases use it.
		String deviceType = getAuthorizedDeviceType();
		switch (id) {
		case R.id.control_arm :
			// Each frame is 16 bytes: fixed values at 0 to 2 and 6, a per-command pair at 3 and 5,
			// zeros at 7 to 13 (except in the status query), and key bytes 7 and 8 at 14 and 15.
			byte[] sendCommandArm = new byte[16];
			sendCommandArm[0] = 12;
			sendCommandArm[1] = 21;
			sendCommandArm[2] = 22;
			sendCommandArm[3] = 1;
			sendCommandArm[4] = 0;
			sendCommandArm[5] = 44;
			sendCommandArm[6] = 13;
			sendCommandArm[7] = 0;
			sendCommandArm[8] = 0;
			sendCommandArm[9] = 0;
			sendCommandArm[10] = 0;
			sendCommandArm[11] =0;
			sendCommandArm[12] = 0;
			sendCommandArm[13] = 0;
			sendCommandArm[14] = key[7];
			sendCommandArm[15] = key[8];

			byte[] commandArm = CommandCodec.encode(sendCommandArm);

			// The code string is byte 3 written as two lowercase hex digits, here 1 to "01". Other
			// examples are 61 to "3d", 10 to "0a" and 19 to "13".
			saveCommand(commandArm, "01", "NO", "15", "16", 0);
			// Cleared only after the row is saved and before the timer starts, so a result from an
			// earlier command cannot count as this command's acknowledgement.
			ackReceived = false;

			// Any exception from show is swallowed, so the timeout timer below still starts even
			// if the dialog cannot be displayed.
			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			// The first check runs 5000 ms after the click and repeats every 5000 ms until case 0
			// or case 1 cancels the timer.
			commandTimer.schedule(commandTimerTask, 5000, 5000);
			break;
		case R.id.control_disarm:
			byte[] sendCommandDisarm = new byte[16];
			sendCommandDisarm[0] = 12;
			sendCommandDisarm[1] = 21;
			sendCommandDisarm[2] = 22;
			sendCommandDisarm[3] = 2;
			sendCommandDisarm[4] = 0;
			sendCommandDisarm[5] = 45;
			sendCommandDisarm[6] = 13;
			sendCommandDisarm[7] = 0;
			sendCommandDisarm[8] = 0;
			sendCommandDisarm[9] = 0;
			sendCommandDisarm[10] = 0;
			sendCommandDisarm[11] =0;
			sendCommandDisarm[12] = 0;
			sendCommandDisarm[13] = 0;
			sendCommandDisarm[14] = key[7];
			sendCommandDisarm[15] = key[8];

			byte[] commandDisarm = CommandCodec.encode(sendCommandDisarm);

			saveCommand(commandDisarm, "02", "NO", "15", "16", 0);
			ackReceived = false;

			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			commandTimer.schedule(commandTimerTask, 5000, 5000);
			break;
		case R.id.control_trunk_release:
			byte[] sendCommandTrunk = new byte[16];
			sendCommandTrunk[0] = 12;
			sendCommandTrunk[1] = 21;
			sendCommandTrunk[2] = 22;
			sendCommandTrunk[3] = 3;
			sendCommandTrunk[4] = 0;
			sendCommandTrunk[5] = 46;
			sendCommandTrunk[6] = 13;
			sendCommandTrunk[7] = 0;
			sendCommandTrunk[8] = 0;
			sendCommandTrunk[9] = 0;
			sendCommandTrunk[10] = 0;
			sendCommandTrunk[11] =0;
			sendCommandTrunk[12] = 0;
			sendCommandTrunk[13] = 0;
			sendCommandTrunk[14] = key[7];
			sendCommandTrunk[15] = key[8];

			byte[] commandTrunk = CommandCodec.encode(sendCommandTrunk);

			saveCommand(commandTrunk, "03", "NO", "15", "16", 0);
			ackReceived = false;

			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			commandTimer.schedule(commandTimerTask, 5000, 5000);
			break;
		// Anticarjack needs confirmation: the frame is built and saved only in the positive
		// callback, and the negative one just closes the dialog.
		case R.id.imageButton_anticarjack:
			if(isAdded()==false) {
				return;
			}

			try {
			SimpleStyleDialog confirmDialog=new SimpleStyleDialog(context)
					.title(getResources().getString(R.string.txt_Warning))
					.message(getResources().getString(R.string.txt_weather_send_command))
					.positive(getResources().getString(R.string.text_yes),new SimpleStyleDialog.Callback() {
						@Override
						public void onClick(SimpleStyleDialog dialog) {
							dialog.dismiss();

							byte[] sendCommandAntiCarjacking = new byte[16];
							sendCommandAntiCarjacking[0] = 12;
							sendCommandAntiCarjacking[1] = 21;
							sendCommandAntiCarjacking[2] = 22;
							sendCommandAntiCarjacking[3] = 9;
							sendCommandAntiCarjacking[4] = 0;
							sendCommandAntiCarjacking[5] = 52;
							sendCommandAntiCarjacking[6] = 13;
							sendCommandAntiCarjacking[7] = 0;
							sendCommandAntiCarjacking[8] = 0;
							sendCommandAntiCarjacking[9] = 0;
							sendCommandAntiCarjacking[10] = 0;
							sendCommandAntiCarjacking[11] =0;
							sendCommandAntiCarjacking[12] = 0;
							sendCommandAntiCarjacking[13] = 0;
							sendCommandAntiCarjacking[14] = key[7];
							sendCommandAntiCarjacking[15] = key[8];

							byte[] commandAntiCarjacking = CommandCodec.encode(sendCommandAntiCarjacking);

							saveCommand(commandAntiCarjacking, "09", "NO", "15", "16", 0);
							ackReceived = false;

							try {
								progressDialog.show();
							} catch(Exception exception) {

							}
							resetCommandTimerTask();
							resetCommandTimer();
							commandTimer.schedule(commandTimerTask, 5000, 5000);
						}
					}).negative(getResources().getString(R.string.text_no),new SimpleStyleDialog.Callback() {
						@Override
						public void onClick(SimpleStyleDialog dialog) {
							dialog.dismiss();
						}
					});
			confirmDialog.show();
			}catch (Exception e){

			}
			break;
		case R.id.imageButton_emergency_overr:
			byte[] sendCommandEmergencyOverr = new byte[16];
			sendCommandEmergencyOverr[0] = 12;
			sendCommandEmergencyOverr[1] = 21;
			sendCommandEmergencyOverr[2] = 22;
			sendCommandEmergencyOverr[3] = 61;
			sendCommandEmergencyOverr[4] = 0;
			sendCommandEmergencyOverr[5] = 104;
			sendCommandEmergencyOverr[6] = 13;
			sendCommandEmergencyOverr[7] = 0;
			sendCommandEmergencyOverr[8] = 0;
			sendCommandEmergencyOverr[9] = 0;
			sendCommandEmergencyOverr[10] = 0;
			sendCommandEmergencyOverr[11] =0;
			sendCommandEmergencyOverr[12] = 0;
			sendCommandEmergencyOverr[13] = 0;
			sendCommandEmergencyOverr[14] = key[7];
			sendCommandEmergencyOverr[15] = key[8];

			byte[] commandEmergencyOverr = CommandCodec.encode(sendCommandEmergencyOverr);

			// 61 written as two hex digits gives "3d", following the same rule as the other
			// command codes.
			saveCommand(commandEmergencyOverr, "3d", "NO", "15", "16", 0);
			ackReceived = false;

			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			commandTimer.schedule(commandTimerTask, 5000, 5000);
			break;
		// Opens Location_Activity without queuing a frame or starting any timer.
		case R.id.imageButton_request:
			intent.setClass(context, Location_Activity.class);
			startActivity(intent);

			break;
		case R.id.imageButton_panic:
			byte[] sendCommandPanic = new byte[16];
			sendCommandPanic[0] = 12;
			sendCommandPanic[1] = 21;
			sendCommandPanic[2] = 22;
			sendCommandPanic[3] = 8;
			sendCommandPanic[4] = 0;
			sendCommandPanic[5] = 51;
			sendCommandPanic[6] = 13;
			sendCommandPanic[7] = 0;
			sendCommandPanic[8] = 0;
			sendCommandPanic[9] = 0;
			sendCommandPanic[10] = 0;
			sendCommandPanic[11] =0;
			sendCommandPanic[12] = 0;
			sendCommandPanic[13] = 0;
			sendCommandPanic[14] = key[7];
			sendCommandPanic[15] = key[8];

			byte[] commandPanic = CommandCodec.encode(sendCommandPanic);

			saveCommand(commandPanic, "08", "NO", "15", "16", 0);
			ackReceived = false;

			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			commandTimer.schedule(commandTimerTask, 5000, 5000);
			break;
		case R.id.control_silent_arm:
			// A connected authorised client of type "01" gets a warning instead of the silent
			// command, and no frame is saved.
			if (!TextUtils.isEmpty(deviceType) && deviceType.equals("01") && isAdded()) {
				showWarning(getResources().getString(R.string.txt_whether_support_ble));
				return;
			}

			byte[] sendCommandSilentArm = new byte[16];
			sendCommandSilentArm[0] = 12;
			sendCommandSilentArm[1] = 21;
			sendCommandSilentArm[2] = 22;
			sendCommandSilentArm[3] = 5;
			sendCommandSilentArm[4] = 0;
			sendCommandSilentArm[5] = 48;
			sendCommandSilentArm[6] = 13;
			sendCommandSilentArm[7] = 0;
			sendCommandSilentArm[8] = 0;
			sendCommandSilentArm[9] = 0;
			sendCommandSilentArm[10] = 0;
			sendCommandSilentArm[11] =0;
			sendCommandSilentArm[12] = 0;
			sendCommandSilentArm[13] = 0;
			sendCommandSilentArm[14] = key[7];
			sendCommandSilentArm[15] = key[8];

			byte[] commandSilentArm = CommandCodec.encode(sendCommandSilentArm);

			saveCommand(commandSilentArm, "05", "NO", "15", "16", 0);
			ackReceived = false;

			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			commandTimer.schedule(commandTimerTask, 5000, 5000);
			break;
		case R.id.control_status_query:
			byte[] sendCommandStatus = new byte[16];
			sendCommandStatus[0] = 12;
			sendCommandStatus[1] = 21;
			sendCommandStatus[2] = 22;
			sendCommandStatus[3] = 19;
			sendCommandStatus[4] = 0;
			sendCommandStatus[5] = 62;
			sendCommandStatus[6] = 13;
			// This is the only frame that carries key byte 0, placed at index 7.
			sendCommandStatus[7] = key[0];
			sendCommandStatus[8] = 0;
			sendCommandStatus[9] = 0;
			sendCommandStatus[10] = 0;
			sendCommandStatus[11] =0;
			sendCommandStatus[12] = 0;
			sendCommandStatus[13] = 0;
			sendCommandStatus[14] = key[7];
			sendCommandStatus[15] = key[8];

			byte[] commandStatus = CommandCodec.encode(sendCommandStatus);

			saveCommand(commandStatus, "13", "NO", "15", "16", 0);

			ackReceived = false;

			try {

				progressDialog.show();
			} catch(Exception exception) {

			}

			// The ack task checks every 1000 ms and the timeout task every 5000 ms. For example,
			// if the result arrives at 2.3 s, the 3 s tick posts 4 and cancels both timers; if
			// nothing arrives by 5 s, the timeout posts 5.
			resetAckTimerTask();
			resetAckTimer();
			ackTimer.schedule(ackTimerTask, 1000, 1000);


			resetTimeoutTimerTask();
			resetTimeoutTimer();
			timeoutTimer.schedule(timeoutTimerTask, 5000, 5000);

			break;
		case R.id.control_silent_disarm:
			// Silent disarm is held back for type "01" clients in the same way as silent arm.
			if (!TextUtils.isEmpty(deviceType) && deviceType.equals("01") && isAdded()) {
				showWarning(getResources().getString(R.string.txt_whether_support_ble));
				return;
			}

			byte[] sendCommandSilentDisarm = new byte[16];
			sendCommandSilentDisarm[0] = 12;
			sendCommandSilentDisarm[1] = 21;
			sendCommandSilentDisarm[2] = 22;
			sendCommandSilentDisarm[3] = 4;
			sendCommandSilentDisarm[4] = 0;
			sendCommandSilentDisarm[5] = 47;
			sendCommandSilentDisarm[6] = 13;
			sendCommandSilentDisarm[7] = 0;
			sendCommandSilentDisarm[8] = 0;
			sendCommandSilentDisarm[9] = 0;
			sendCommandSilentDisarm[10] = 0;
			sendCommandSilentDisarm[11] =0;
			sendCommandSilentDisarm[12] = 0;
			sendCommandSilentDisarm[13] = 0;
			sendCommandSilentDisarm[14] = key[7];
			sendCommandSilentDisarm[15] = key[8];

			byte[] commandSilentDisarm = CommandCodec.encode(sendCommandSilentDisarm);

			saveCommand(commandSilentDisarm, "04", "NO", "15", "16", 0);
			ackReceived = false;

			try {
				progressDialog.show();
			} catch(Exception exception) {

			}
			resetCommandTimerTask();
			resetCommandTimer();
			commandTimer.schedule(commandTimerTask, 5000, 5000);

			break;
		// Valet also needs confirmation, and its frame is built only in the positive callback.
		case R.id.imageButton_valet:
			if(isAdded()==false) {
				return;
			}
			try {
				SimpleStyleDialog confirmDialog=new SimpleStyleDialog(context)
						.title(getResources().getString(R.string.txt_Warning))
						.message(getResources().getString(R.string.txt_weather_send_command))
						.positive(getResources().getString(R.string.text_yes),new SimpleStyleDialog.Callback() {
							@Override
							public void onClick(SimpleStyleDialog dialog) {
								dialog.dismiss();

								byte[] sendCommandValet = new byte[16];
								sendCommandValet[0] = 12;
								sendCommandValet[1] = 21;
								sendCommandValet[2] = 22;
								sendCommandValet[3] = 10;
								sendCommandValet[4] = 0;
								sendCommandValet[5] = 53;
								sendCommandValet[6] = 13;
								sendCommandValet[7] = 0;
								sendCommandValet[8] = 0;
								sendCommandValet[9] = 0;
								sendCommandValet[10] = 0;
								sendCommandValet[11] = 0;
								sendCommandValet[12] = 0;
								sendCommandValet[13] = 0;
								sendCommandValet[14] = key[7];
								sendCommandValet[15] = key[8];

								byte[] commandValet = CommandCodec.encode(sendCommandValet);

								// Byte 3 is 10, which is "0a" when written as two lowercase hex
								// digits.
								saveCommand(commandValet, "0a", "NO", "15", "16", 0);
								ackReceived = false;

								try {
									progressDialog.show();
								} catch (Exception exception) {
								}


								resetCommandTimerTask();
								resetCommandTimer();
								commandTimer.schedule(commandTimerTask, 5000, 5000);

							}
						}).negative(getResources().getString(R.string.text_no),new SimpleStyleDialog.Callback() {
							@Override
							public void onClick(SimpleStyleDialog dialog) {
								dialog.dismiss();
							}
						});

				confirmDialog.show();

			}catch (Exception e){

			}
			break;

		}
	}


	/**
	 * Returns null when the query returns no cursor or no rows; otherwise it returns the istype
	 * column of the first matching row.
	 */
	public String getAuthorizedDeviceType() {
		Cursor cursor = null;
		String result = null;
		try {
			ContentResolver resolver = context.getContentResolver();

			Uri uri = BleClientsColumns.contentUri;
			cursor = resolver.query(uri, null
					, "isauth=? and isconnected=?"
					, new String[]{"1","1"}				, null);
			if(cursor == null || cursor.getCount() <= 0) {
				return  result;
			}

			if(cursor.moveToNext()) {
				result = cursor.getString(cursor.getColumnIndex("istype"));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;

	}

	/**
	 * True as soon as at least one client row is both connected and authorised, and false when the
	 * cursor is null or empty.
	 */
	public boolean hasConnectedAuthDevice() {
		boolean result = false;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();

			Uri uri = BleClientsColumns.contentUri;
			cursor = resolver.query(uri, null
					, "isconnected=? and isauth=?"
					, new String[]{"1","1"}, null);
			if(cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;
	}


	/**
	 * Shows one warning at a time: a call made while lastWarning is set is dropped, not queued.
	 * Calls after the fragment is detached do nothing.
	 */
	public void showWarning(String msg) {

		if(context == null || isAdded()==false) {
			return;
		}
		if(TextUtils.isEmpty(lastWarning) == false)
			return;

		lastWarning = msg;

		warningDialog=new SimpleStyleDialog(context)
				.title(getResources().getString(R.string.txt_Warning))
				.message(lastWarning)
				.positive(getResources().getString(R.string.text_yes),new SimpleStyleDialog.Callback() {
					@Override
					public void onClick(SimpleStyleDialog dialog) {
					dialog.dismiss();
					}
				});
		warningDialog.show();

		// After 2000 ms the runnable clears lastWarning so the next warning can show, and it
		// closes the dialog if that is still possible.
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lastWarning = null;

				try {
					warningDialog.dismiss();
				} catch (Exception ex) {

				}

				messageHandler.removeCallbacks(this);
			}
		},2000);

	}

	/**
	 * Upserts one row per command code and central address: the first send inserts and later sends
	 * overwrite the same row. isSendStatus is reset to 0 each time, and a null cursor goes to the
	 * update branch.
	 */
	public void saveCommand(byte[] commandValue, String sendCommandValue, String receiveCommandValue, String targetAddressValue, String sourceAddressValue, int commandType) {
		SharedPreferences perfs = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
		String centralAddress = perfs.getString("central_address", "");
		ContentValues values = new ContentValues();
		values.put(CentralCommandColumns.sendCommand, sendCommandValue);
		values.put(CentralCommandColumns.receiveCommand, receiveCommandValue);
		values.put(CentralCommandColumns.isSendStatus, 0);
		values.put(CentralCommandColumns.type ,commandType);
		values.put(CentralCommandColumns.targetAddress, targetAddressValue);
		values.put(CentralCommandColumns.sourceAddress, sourceAddressValue);
		values.put(CentralCommandColumns.bleClientAddress ,centralAddress);

		if(commandValue != null) {
			// The encoded frame is stored only when one is supplied; otherwise the column is left
			// out of the values.
			values.put(CentralCommandColumns.commandMessage, commandValue);
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CentralCommandColumns.contentUri, null
					, CentralCommandColumns.sendCommand + "=? and " + CentralCommandColumns.bleClientAddress + "=?"
					, new String[]{sendCommandValue ,centralAddress} , null);
			if (cursor != null && cursor.getCount() == 0) {
				context.getContentResolver().insert(CentralCommandColumns.contentUri, values);
			} else {
				context.getContentResolver().update(CentralCommandColumns.contentUri, values
						, CentralCommandColumns.sendCommand + "=? and " + CentralCommandColumns.bleClientAddress + "=?"
						, new String[]{sendCommandValue ,centralAddress});
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * The provider query runs in doInBackground, and the cursor is read and closed in
	 * onPostExecute on the main thread.
	 */
	private class StatusQueryTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {

			SharedPreferences perfs = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
			String centralAddress = perfs.getString("central_address", "");
			return context.getContentResolver().query(BleMcvInformationColumns.contentUri, null
					, BleMcvInformationColumns.bleClientAddress + "=?",new String[]{ centralAddress}, null);
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);

			Cursor cursor = null;

			try {

				cursor = (Cursor) object;

				// From its start position, moveToNext lands on the first row; only that row for
				// the saved central address is shown.
				if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
					if(isAdded() == false) {
						return;
					}

					String antiCarjacking = cursor.getString(cursor.getColumnIndex(BleMcvInformationColumns.antiCarjacking));

					String lock = cursor.getString(cursor.getColumnIndex(BleMcvInformationColumns.lock));

					String armMode = cursor.getString(cursor.getColumnIndex(BleMcvInformationColumns.armMode));

					String valetMode = cursor.getString(cursor.getColumnIndex(BleMcvInformationColumns.valetMode));

					String immobilization = cursor.getString(cursor.getColumnIndex(BleMcvInformationColumns.immobilization));
					// The dialog is shown with its title first and shown again after the fields
					// are filled, so the field texts appear once the second show runs.
					StatusQueryDialog statusQueryDialog = new StatusQueryDialog(context).build();

					try {
						statusQueryDialog.setTitle(getResources().getString(messageStringIds[2])).show();
					} catch(Exception exception) {

					}

					// "0" maps to the first string of each pair and any other non-empty value to
					// the second. A null or empty column leaves that view's text unchanged.
					if(TextUtils.isEmpty(antiCarjacking) == false) {
						if(antiCarjacking.equals("0")) {
							statusQueryDialog.getAntiCarjackingView().setText(getResources().getString(messageStringIds[3]));
						} else {
							statusQueryDialog.getAntiCarjackingView().setText(getResources().getString(messageStringIds[4]));
						}
					}

					if(TextUtils.isEmpty(armMode) == false) {
						// armMode "0" shows the disarm string (index 5); any other value shows the
						// arm string (index 6).
						if(armMode.equals("0")) {
							statusQueryDialog.getArmDisarmView().setText(getResources().getString(messageStringIds[5]));
						} else {
							statusQueryDialog.getArmDisarmView().setText(getResources().getString(messageStringIds[6]));
						}
					}

					if(TextUtils.isEmpty(lock) == false) {
						// lock "0" shows the unlock string (index 7); any other value shows the
						// lock string (index 8).
						if(lock.equals("0")) {
							statusQueryDialog.getLockStatusView().setText(getResources().getString(messageStringIds[7]));
						} else {
							statusQueryDialog.getLockStatusView().setText(getResources().getString(messageStringIds[8]));
						}
					}

					if(TextUtils.isEmpty(valetMode) == false) {
						if(valetMode.equals("0")) {
							// Valet labels are literal English text and do not come from string
							// resources.
							statusQueryDialog.getValetView().setText("Valet Off");
						} else {
							statusQueryDialog.getValetView().setText("Valet On");
						}
					}

					if(TextUtils.isEmpty(immobilization) == false) {
						if(immobilization.equals("0")) {
							statusQueryDialog.getImmobilizerView().setText(getResources().getString(R.string.text_off));
						} else {
							statusQueryDialog.getImmobilizerView().setText(getResources().getString(R.string.text_on));
						}
					}

					try {
						statusQueryDialog.show();
					} catch(Exception exception) {

					}

				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Always posts exactly one case 3 message. connected is true only when the saved central
	 * address is non-empty and a client row with that address has isconnected set to "1"; an empty
	 * address reports false without querying.
	 */
	private class ConnectionCheckTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			Cursor cursor = null;
			SharedPreferences perfs = context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
			String centralAddress = perfs.getString("central_address", "");
			if (!TextUtils.isEmpty(centralAddress)) {
				try {
					cursor = context.getContentResolver().query(
							BleClientsColumns.contentUri ,null
							,   "address=? and isconnected=?",new String[]{centralAddress,"1"}
							,null);
					if(cursor != null && cursor.getCount() > 0) {
						Message msg = new Message();
						msg.what =3;
						Bundle bundle = new Bundle();
						bundle.putBoolean("connected" ,true);
						Log.d("停止","多长事件2222222");
						msg.setData(bundle);
						messageHandler.sendMessage(msg);
					} else {

						Message msg = new Message();
						msg.what =3;
						Bundle bundle = new Bundle();
						bundle.putBoolean("connected" ,false);
						Log.d("停止","多长事件11111");
						msg.setData(bundle);
						messageHandler.sendMessage(msg);
					}

				}finally {
					if(cursor != null) {
						cursor.close();
					}
				}

			} else {
				Message msg = new Message();
				msg.what =3;
				Log.d("停止","多长事件");
				Bundle bundle = new Bundle();
				bundle.putBoolean("connected" ,false);
				msg.setData(bundle);
				messageHandler.sendMessage(msg);
			}

			return null;
		}
	}

	/**
	 * Serves the two views built in initViews rather than inflating new ones, so each page keeps
	 * its views across destroy and instantiate.
	 */
	public class ControlPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return pageViews.size();
		}
		@Override
		public boolean isViewFromObject(View v, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key object.
			return v == object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Only detaches the view from the pager; it stays in pageViews and is added back by
			// the next instantiateItem.
			container.removeView(pageViews.get(position));
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each time a page is added, its views are bound again, so the button and tile fields
			// always point at the attached page.
			container.addView(pageViews.get(position) ,0);

			View view = pageViews.get(position);
			switch(position) {
				case 0:
					bindImageButtons(view);
					break;
				case 1:
					bindControlViews(view);
					break;
			}

			return view ;
		}
	}
}
