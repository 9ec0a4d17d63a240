/*
 * Keeps the Bluetooth LE link with the vehicle centrals: scan results become bleclients rows and
 * entries of a device map, the paired central is connected whenever it is seen, and a link passes
 * through connect, service discovery and the notification descriptor write before it counts as
 * ready. Outgoing frames are rows of two queue tables; a content observer, each finished write and
 * each link change call sendNext, which writes one row at a time across all links. Incoming
 * 16-byte frames are decoded, checked and turned into status, settings and trigger rows plus local
 * broadcasts, and triggers also start the head-up overlay. Every Bluetooth, observer and receiver
 * callback ends up on the main thread, so the maps and flags are used without locks.
 */
package com.fennonex.immobilizer.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.fennonex.headsup.OverlayServiceCommon;
import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.headsup.database.ProviderContract.BleMcvInformationColumns;
import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.headsup.database.ProviderContract.LocationColumns;
import com.fennonex.headsup.database.ProviderContract.UnpackDataColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.entity.BleDeviceInfo;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.immobilizer.view.PairedDeviceDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The link with the vehicle centrals over Bluetooth LE (shared/PROTOCOL.md): scans for them, keeps
 * the paired central connected while it is in range, writes the queued frames one at a time and
 * turns the central's frames into provider rows and local broadcasts. It also stores the phone's
 * location fixes. All its state is used on the main thread; callbacks from other threads are
 * posted there.
 */
public class LocalService extends BaseLocationService {
	/**
	 * The scan filters on this service, and frames are both written to and notified from this
	 * characteristic.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard client characteristic configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it turns on notifications from the characteristic.
	 */
	private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Columns and broadcasts of the trigger codes 0x01 to 0x0b, indexed by code.
	 */
	private static final String[] TRIGGER_COLUMNS = {null, "doortrigger", "acc", "hood", "trunk",
			"Sensor_full_trigger", "sensor_warn_away", "poweroff", "tilttrigger", "ignition", "zone2", "brakedetected"};
	/**
	 * Only codes 1 to 7 have an action here; trigger records codes 8 to 11 without a broadcast.
	 */
	private static final String[] TRIGGER_ACTIONS = {null, "com.fennonex.immobilizer.door.trigger",
			"com.fennonex.immobilizer.acc.trigger", "com.fennonex.immobilizer.hood.trigger",
			"com.fennonex.immobilizer.trunk.trigger", "com.fennonex.immobilizer.Sensor_full.trigger",
			"com.fennonex.immobilizer.Sensor_warn_away.trigger", "com.fennonex.immobilizer.poweroff.trigger"};

	/**
	 * The settings of a type "00" central: its three bytes, high bit first, as the bit strings that
	 * Setting_Seven_thousand_Activity packs (null for the four unused bits of the third byte).
	 */
	private static final String[] SETTINGS_00 = {FunctionSetupColumns.lastDoorArming, FunctionSetupColumns.armingDelayTime,
			FunctionSetupColumns.armDisarmChirp, FunctionSetupColumns.unlockPulse, FunctionSetupColumns.lockTime,
			FunctionSetupColumns.lockUnlockTime, FunctionSetupColumns.emergencyOverride, FunctionSetupColumns.sirenType,
			FunctionSetupColumns.antiCarjackingMode, FunctionSetupColumns.automaticDoorLock,
			FunctionSetupColumns.smartImmobilizer, FunctionSetupColumns.autoReArm, FunctionSetupColumns.functionSelection,
			null, FunctionSetupColumns.antiCarjacking, FunctionSetupColumns.txUpgradeFeature,
			FunctionSetupColumns.keylessWorkMode};
	/**
	 * Bit widths matching SETTINGS_00 entry by entry; they add up to 24, the three bytes, and the
	 * null entry's 4 bits are skipped but still counted.
	 */
	private static final int[] SETTINGS_00_BITS = {2, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 2, 1, 4, 1, 1, 1};
	/**
	 * The seven bytes of a type "01" central, in the order Setting_Two_thousand_eight_Activity
	 * sends them.
	 */
	private static final String[] SETTINGS_01 = {FunctionSetupColumns.armDisarmChirp, FunctionSetupColumns.armingDelayTime,
			FunctionSetupColumns.antiCarjacking, FunctionSetupColumns.antiCarjackingMode, FunctionSetupColumns.sirenType,
			FunctionSetupColumns.immobilizationWaitTime, FunctionSetupColumns.defaultSet};

	/**
	 * Every bind gets this binder, whose getService returns the running instance.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Created with the service, so it runs posted work on the main thread.
	 */
	private final Handler handler = new Handler();
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set and cleared only on the main thread; switchReceiver clears it when Bluetooth goes off so
	 * the next startScan starts again.
	 */
	private boolean scanning = false;
	/**
	 * The centrals found by the scan, by address. A connection is made only through the device
	 * object that the scan reported.
	 */
	private final Map<String, BleDeviceInfo> devices = new HashMap<>();
	/**
	 * Links being opened or open, by address; a link is ready once notifications are on.
	 */
	private final Map<String, BluetoothGatt> gatts = new HashMap<>();
	/**
	 * The characteristic of each ready link, by address; send relies on each entry having its link
	 * in gatts, and lost removes both together.
	 */
	private final Map<String, BluetoothGattCharacteristic> ready = new HashMap<>();
	/**
	 * The link whose write has not completed yet; null when none is in flight.
	 */
	private BluetoothGatt writingGatt = null;
	/**
	 * The device chosen in PairedDeviceDialog; it is asked for its password once its link is ready.
	 */
	private String pairingAddress = null;
	/**
	 * The latest phone fix, stored as the car's place when the paired central's ready link ends.
	 */
	private Location lastLocation = null;

	public class LocalBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// VehicleActivity puts the phone's address into the authentication frames.
		preferences().edit().putString("center_address", bluetoothAdapter.getAddress()).commit();
		// No link outlives the service.
		ContentValues values = new ContentValues();
		values.put("isconnected", 0);
		getContentResolver().update(BleClientsColumns.contentUri, values, null, null);
		// Any insert or update in either queue table, including this service marking a row as
		// sent, calls sendNext; the observer's handler makes that run on the main thread.
		getContentResolver().registerContentObserver(UnpackDataColumns.contentUri, true, queueObserver);
		getContentResolver().registerContentObserver(CentralCommandColumns.contentUri, true, queueObserver);
		// Both Bluetooth state changes and location provider changes reach switchReceiver.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(switchReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(switchReceiver);
		getContentResolver().unregisterContentObserver(queueObserver);
		// Links are closed without updating their rows; onCreate resets isconnected on the next
		// start.
		for (BluetoothGatt gatt : gatts.values()) {
			gatt.close();
		}
		super.onDestroy();
	}

	/**
	 * Starts a scan for centrals unless one is running. Callers include timer threads, so the work
	 * is posted to the main thread.
	 */
	public void startScan() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Nothing happens while Bluetooth is off; the flag keeps a second call from
				// starting a second scan with the same callback.
				if (scanning || !bluetoothAdapter.isEnabled()) return;
				ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
				bluetoothAdapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter),
						new ScanSettings.Builder().build(), scanCallback);
				scanning = true;
			}
		});
	}

	public void stopScan() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The scanner is only touched while the adapter is on and a scan was started here.
				if (!scanning || !bluetoothAdapter.isEnabled()) return;
				bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
				scanning = false;
			}
		});
	}

	/**
	 * The found central with this address, or null when the scan has not reported it.
	 */
	public BleDeviceInfo getDeviceByAddress(String address) {
		return devices.get(address);
	}

	/**
	 * The central chosen for pairing: once its link is ready, VehicleActivity is asked for its
	 * password through input_center_pwd.
	 */
	public void selectDevice(BleDeviceInfo info) {
		pairingAddress = info.getMac();
		// A ready link asks at once, a link still opening asks later from linkReady, and with no
		// link one is opened.
		if (ready.containsKey(pairingAddress)) {
			askPassword();
		} else if (!gatts.containsKey(pairingAddress)) {
			connectDevice(info.getDevice());
		}
	}

	/**
	 * Makes an authorized device the paired central and connects it; other links are closed.
	 */
	public void connect(BleDeviceInfo device) {
		String address = device.getMac();
		// Password and type are copied from the device's bleclients row; clientValue gives null
		// for both when there is no row.
		preferences().edit().putString("central_address", address)
				.putString("central_pwd", clientValue(address, "password"))
				.putString("central_type", clientValue(address, "istype")).commit();
		// Other links close before the paired central is connected, so only it stays linked.
		keepOnly(address);
		if (!gatts.containsKey(address)) {
			connectDevice(device.getDevice());
		}
	}

	/**
	 * Forgets the found devices whose bleclients row was deleted and closes their links. A deleted
	 * central still in range is found again as an unpaired one.
	 */
	public void reloadDevices() {
		// The keys are copied because the loop removes entries from devices.
		for (String address : new ArrayList<>(devices.keySet())) {
			// Reading the address column tests whether the row still exists.
			if (clientValue(address, "address") == null) {
				devices.remove(address);
				drop(address);
			}
		}
	}

	/**
	 * Re-reads the paired central from the preferences: its type goes to central_type, and it is
	 * connected when it is in range.
	 */
	public void updateCentralDevice() {
		String address = centralAddress();
		String type = clientValue(address, "istype");
		// A device without a row stores an empty type rather than null.
		preferences().edit().putString("central_type", type == null ? "" : type).commit();
		BleDeviceInfo info = devices.get(address);
		if (info != null && !gatts.containsKey(address)) {
			connectDevice(info.getDevice());
		}
	}

	@Override
	protected void onInitialLocation() {
		// handleLocation has already stored the first fix.
	}

	@Override
	protected void handleLocation(Location location) {
		// Each fix replaces lastLocation and the single type 0 row.
		lastLocation = location;
		saveLocation(location, 0);
	}

	@Override
	public void onLocationChanged(Location location) {
		handleLocation(location);
	}

	/**
	 * The bdlocation row of this type: 0 the phone's latest fix, 1 where the car was left.
	 */
	private void saveLocation(Location location, int type) {
		ContentValues values = new ContentValues();
		values.put(LocationColumns.latitude, String.valueOf(location.getLatitude()));
		values.put(LocationColumns.longitude, String.valueOf(location.getLongitude()));
		values.put(LocationColumns.nowTime, now());
		if (type == 0) {
			// Location_Activity moves the camera to each row in turn: the latest fix comes last.
			getContentResolver().delete(LocationColumns.contentUri, LocationColumns.type + "=?", new String[]{"0"});
		}
		// The type 0 row was just deleted, so upsert inserts a new one; type 1 keeps one row
		// updated in place.
		upsert(LocationColumns.contentUri, values, LocationColumns.type, String.valueOf(type));
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			// Scan callbacks are posted so devices and the provider are only used on the main
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					deviceFound(result);
				}
			});
		}
	};

	private void deviceFound(ScanResult result) {
		BluetoothDevice device = result.getDevice();
		String address = device.getAddress();
		// The advertised name is preferred; the device's cached name is used when the scan record
		// has none.
		String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
		if (name == null) {
			name = device.getName();
		}
		BleDeviceInfo info = new BleDeviceInfo();
		info.setBleName(name);
		info.setMac(address);
		info.setDevice(device);
		// Each result replaces the stored entry, so the device object is always the latest one
		// reported.
		devices.put(address, info);

		// A stored row keeps its name, which the user may have changed.
		ContentValues values = new ContentValues();
		values.put("rssi", result.getRssi());
		// Type 00 is chosen only for the one name in the code; every other name gives 01, and the
		// type is refreshed on every result.
		values.put("istype", "AM7000BLE".equals(name) ? "00" : "01");
		// The update leaves blename alone; only a new address gets an insert with its name and the
		// unpaired, disconnected defaults.
		if (getContentResolver().update(BleClientsColumns.contentUri, values, "address=?", new String[]{address}) == 0) {
			values.put("address", address);
			values.put("blename", name);
			values.put("isauth", "0");
			values.put("isconnected", 0);
			getContentResolver().insert(BleClientsColumns.contentUri, values);
		}
		// Only while the pairing search runs, and only for devices not yet authorized.
		if ("IsPair".equals(preferences().getString("operation", "")) && !"1".equals(clientValue(address, "isauth"))) {
			// The centrals of one scan are offered together.
			handler.removeCallbacks(offerDevices);
			handler.post(offerDevices);
		}
		// The paired central is linked as soon as it is seen, unless a link is already open or
		// opening.
		if (address.equals(centralAddress()) && !gatts.containsKey(address)) {
			connectDevice(device);
		}
	}

	/**
	 * Offers the unpaired centrals found while VehicleActivity searches, and ends its search.
	 */
	private final Runnable offerDevices = new Runnable() {
		@Override
		public void run() {
			// The search may have ended between the post and this run, and then no dialog is
			// shown.
			if (!"IsPair".equals(preferences().getString("operation", ""))) return;
			new PairedDeviceDialog(LocalService.this, LocalService.this).build()
					.setTitle(getString(R.string.text_please_select_following_operation)).show();
			// Ends VehicleActivity's search once the dialog is up.
			broadcast("com.fennonex.immobilizer.search.for.ble.devices");
		}
	};

	private void connectDevice(BluetoothDevice device) {
		// autoConnect is false, so the connection is tried directly; the new link replaces any
		// entry for the address, making an older link no longer current.
		gatts.put(device.getAddress(), device.connectGatt(this, false, gattCallback));
	}

	/**
	 * Link steps: connected, services discovered, notifications switched on (the descriptor
	 * written), then ready. Each callback is handled on the main thread.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// A link that was dropped or replaced before connecting is ignored.
						if (isCurrent(gatt)) gatt.discoverServices();
					} else {
						// Any state other than connected counts as the link ending.
						lost(gatt);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isCurrent(gatt)) return;
					BluetoothGattService service = gatt.getService(SERVICE_UUID);
					// A device without the central's service cannot carry frames, so its link is
					// closed.
					if (service == null) {
						drop(gatt.getDevice().getAddress());
						return;
					}
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
					gatt.setCharacteristicNotification(characteristic, true);
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_UUID);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// Readiness waits for this write to complete in onDescriptorWrite.
					gatt.writeDescriptor(descriptor);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The characteristic comes from the written descriptor, which is the one
					// frames use.
					if (isCurrent(gatt)) linkReady(gatt, descriptor.getCharacteristic());
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A completion from a link other than the one writing is stale and ignored.
					if (writingGatt != gatt) return;
					// Clearing the flag before sendNext lets the next queued row go out.
					writingGatt = null;
					sendNext();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is taken on the callback thread, before a later notification can set the
			// characteristic again.
			final byte[] value = characteristic.getValue();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isCurrent(gatt)) receive(gatt.getDevice().getAddress(), value);
				}
			});
		}
	};

	private boolean isCurrent(BluetoothGatt gatt) {
		// Identity, not the address, decides: callbacks of a closed or replaced link fail this
		// test.
		return gatts.get(gatt.getDevice().getAddress()) == gatt;
	}

	private void linkReady(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		String address = gatt.getDevice().getAddress();
		// Entering ready before sendNext lets rows queued while the link was opening go out now.
		ready.put(address, characteristic);
		ContentValues values = new ContentValues();
		values.put("isconnected", 1);
		getContentResolver().update(BleClientsColumns.contentUri, values, "address=?", new String[]{address});
		broadcast("com.fennonex.immobilizer.central.connected");
		if (address.equals(pairingAddress)) {
			askPassword();
		}
		sendNext();
	}

	private void askPassword() {
		// The device is in devices because a link was only opened from a scanned entry.
		broadcast("com.fennonex.immobilizer.input_center_pwd", "address", pairingAddress,
				"devicename", devices.get(pairingAddress).getBleName());
		// Cleared so a later reconnect of the same device does not ask again.
		pairingAddress = null;
	}

	/**
	 * Closes the link to this address, if there is one.
	 */
	private void drop(String address) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt != null) {
			// lost runs at once; the disconnect callback that may follow finds the link no longer
			// current and does nothing.
			gatt.disconnect();
			lost(gatt);
		}
	}

	private void keepOnly(String address) {
		for (String other : new ArrayList<>(gatts.keySet())) {
			// Keys are copied because drop removes entries from gatts.
			if (!other.equals(address)) drop(other);
		}
	}

	/**
	 * A link ended. When it was ready its device is marked disconnected, and for the paired
	 * central the last phone fix is kept as where the car was left.
	 */
	private void lost(BluetoothGatt gatt) {
		// Makes a second call for the same link, such as drop followed by its disconnect callback,
		// a no-op.
		if (!isCurrent(gatt)) return;
		String address = gatt.getDevice().getAddress();
		gatts.remove(address);
		gatt.close();
		// A write in flight on this link will not complete, so the flag is freed for other links.
		if (writingGatt == gatt) writingGatt = null;
		// A link that never became ready was never marked connected, so nothing else changes.
		if (ready.remove(address) == null) return;
		ContentValues values = new ContentValues();
		values.put("isconnected", 0);
		getContentResolver().update(BleClientsColumns.contentUri, values, "address=?", new String[]{address});
		broadcast("com.fennonex.immobilizer.connectnotble");
		if (address.equals(centralAddress()) && lastLocation != null) {
			saveLocation(lastLocation, 1);
		}
		// Rows of other ready links may have waited behind this link's write.
		sendNext();
	}

	private final ContentObserver queueObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			sendNext();
		}
	};

	/**
	 * Writes the next queued frame of a ready link, unless a write is in flight: unpack_data rows
	 * by frame, then centralcommand rows. A settings query (74) waits for the rows queued with it,
	 * so that it reads back a settings write queued before it.
	 */
	private void sendNext() {
		// Only one write is in flight across all links; the write callback or lost calls this
		// again.
		if (writingGatt != null) return;
		if (send(UnpackDataColumns.contentUri, UnpackDataColumns.hasSent, "", new String[]{"0"}, UnpackDataColumns.currentFrame)) return;
		// Example: a 74 query as row 5 and a settings write as row 6 both unsent; this pass writes
		// row 6, and only later does the last pass write row 5.
		if (send(CentralCommandColumns.contentUri, CentralCommandColumns.isSendStatus, " and " + CentralCommandColumns.sendCommand + "!=?",
				new String[]{"0", "74"}, CentralCommandColumns.rowId)) return;
		send(CentralCommandColumns.contentUri, CentralCommandColumns.isSendStatus, "", new String[]{"0"}, CentralCommandColumns.rowId);
	}

	/**
	 * Writes the first unsent row of a ready link and marks it sent. False when there is none. Both
	 * queue tables name the address and frame columns alike.
	 */
	private boolean send(Uri uri, String sentColumn, String selection, String[] selectionArgs, String order) {
		// The selection is the sent column equal to the first argument, followed by the extra
		// condition when one is given.
		Cursor cursor = getContentResolver().query(uri, null, sentColumn + "=?" + selection, selectionArgs, order);
		try {
			while (cursor != null && cursor.moveToNext()) {
				String address = cursor.getString(cursor.getColumnIndex(CentralCommandColumns.bleClientAddress));
				BluetoothGattCharacteristic characteristic = ready.get(address);
				// Rows of links that are not ready are skipped and stay queued for later.
				if (characteristic == null) continue;
				characteristic.setValue(cursor.getBlob(cursor.getColumnIndex(CentralCommandColumns.commandMessage)));
				BluetoothGatt gatt = gatts.get(address);
				// A row is marked sent only when the write was accepted; otherwise it stays unsent
				// and writingGatt stays clear.
				if (gatt.writeCharacteristic(characteristic)) {
					writingGatt = gatt;
					ContentValues values = new ContentValues();
					values.put(sentColumn, 1);
					getContentResolver().update(uri, values, "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
				}
				// True as soon as a row of a ready link is reached, whether or not the write was
				// accepted, so sendNext stops there.
				return true;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return false;
	}

	/**
	 * Handles one frame from a central. A frame whose checksum or end byte is wrong is dropped.
	 */
	private void receive(String address, byte[] value) {
		// Any notification that is not exactly 16 bytes is ignored.
		if (value == null || value.length != 16) return;
		byte[] frame = CommandCodec.decode(value);
		// Byte 4 is the data length n; data starts at byte 5, the check byte is at 5 + n and the
		// end byte at 6 + n.
		int n = frame[4] & 0xFF;
		// n may be at most 9, so 6 + n stays within 16 bytes.
		if (n > 9) return;
		byte[] checked = frame.clone();
		// The copy goes through CommandCodec.prepare and its byte at 5 + n is compared with the
		// received one; the clone leaves the received frame as it was.
		CommandCodec.prepare(checked);
		// Example: n = 3 puts data at bytes 5 to 7, the check byte at 8 and 0x0D at 9.
		if (checked[5 + n] != frame[5 + n] || frame[6 + n] != 0x0D) return;
		// The first data byte is 0 on success; the status and settings cases below override this.
		String result = frame[5] == 0 ? "Success" : "failure";
		ContentValues values = new ContentValues();
		// Byte 3 is the command; other commands only report this result through the final
		// broadcast.
		switch (frame[3] & 0xFF) {
			case 0xF0:
				// A first data byte of 0 means the password was accepted.
				if (frame[5] == 0) {
					// VehicleActivity stores the accepted device as the paired central.
					keepOnly(address);
				}
				broadcast("com.fennonex.immobilizer.central_reply_pwd", "address", address,
						"devicename", devices.get(address).getBleName(), "return_type", String.format("%02x", frame[5] & 0xFF));
				return;
			case 0x13:
				values.put(BleMcvInformationColumns.armMode, String.valueOf(frame[5]));
				values.put(BleMcvInformationColumns.antiCarjacking, String.valueOf(frame[6]));
				values.put(BleMcvInformationColumns.immobilization, String.valueOf(frame[7]));
				values.put(BleMcvInformationColumns.lock, String.valueOf(frame[8]));
				values.put(BleMcvInformationColumns.valetMode, String.valueOf(frame[9]));
				upsert(BleMcvInformationColumns.contentUri, values, BleMcvInformationColumns.bleClientAddress, address);
				result = "Success";
				break;
			// Three data bytes mean a type 00 central with packed bits; any other length reads the
			// seven bytes of a type 01 central.
			case 0x74:
				if (n == 3) {
					String bits = "";
					for (int i = 0; i < 3; i++) {
						// Setting bit 8 and dropping it keeps leading zeros: 0x05 becomes
						// 100000101, then 00000101.
						bits += Integer.toBinaryString((frame[5 + i] & 0xFF) | 0x100).substring(1);
					}
					int at = 0;
					for (int i = 0; i < SETTINGS_00.length; i++) {
						// Example: a first byte 11000101 gives 11, 0, 0, 0, 10 and 1 to the first
						// six columns.
						if (SETTINGS_00[i] != null) values.put(SETTINGS_00[i], bits.substring(at, at + SETTINGS_00_BITS[i]));
						at += SETTINGS_00_BITS[i];
					}
				} else {
					for (int i = 0; i < SETTINGS_01.length; i++) {
						// Each byte is stored as two hex digits, so 0x0A becomes 0a.
						values.put(SETTINGS_01[i], String.format("%02x", frame[5 + i] & 0xFF));
					}
				}
				upsert(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress, address);
				result = "Success";
				break;
			case 0x20:
				// Triggers return here and do not send the result broadcast.
				trigger(address, frame[5] & 0xFF);
				return;
		}
		broadcast("com.fennonex.immobilizer.central.receive", "operation_result", result);
	}

	/**
	 * Records an alarm trigger, tells the screens and shows the head-up overlay.
	 */
	private void trigger(String address, int code) {
		// Code 0 and codes past the column table are ignored.
		if (code == 0 || code >= TRIGGER_COLUMNS.length) return;
		ContentValues values = new ContentValues();
		values.put(HistoryTriggerStatusColumns.bleClientAddress, address);
		values.put(TRIGGER_COLUMNS[code], 1);
		// Stored as local time text; the fixed-width format keeps the overlay's creattime DESC
		// order chronological.
		values.put("creattime", now());
		getContentResolver().insert(HistoryTriggerStatusColumns.contentUri, values);
		if (code < TRIGGER_ACTIONS.length) {
			broadcast(TRIGGER_ACTIONS[code]);
		}
		// A running overlay only refreshes its list, so each trigger adds a row to the same
		// window.
		startService(new Intent(this, OverlayServiceCommon.class));
	}

	/**
	 * Bluetooth or GPS switched off: the links end and MainActivity warns.
	 */
	private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!bluetoothAdapter.isEnabled()) {
				// The scan is marked stopped so a later startScan can start another.
				scanning = false;
				for (String address : new ArrayList<>(gatts.keySet())) {
					drop(address);
				}
			}
			// The warning is sent on either switch being off, even when this change turned one on.
			if (!bluetoothAdapter.isEnabled() || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				broadcast("com.fennonex.immobilizer.turnoff_blutooth_gps");
			}
		}
	};

	/**
	 * Updates the rows where column equals value, or inserts one when there is none.
	 */
	private void upsert(Uri uri, ContentValues values, String column, String value) {
		// The key column is added only for the insert; the update matches rows by it instead.
		if (getContentResolver().update(uri, values, column + "=?", new String[]{value}) == 0) {
			values.put(column, value);
			getContentResolver().insert(uri, values);
		}
	}

	/**
	 * A column of the bleclients row of this address, or null when there is no row.
	 */
	private String clientValue(String address, String column) {
		Cursor cursor = getContentResolver().query(BleClientsColumns.contentUri, null, "address=?", new String[]{address}, null);
		try {
			// getString of a missing column index is not reached because only bleclients columns
			// are asked for.
			return cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(column)) : null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * A local broadcast with string extras given as name, value pairs.
	 */
	private void broadcast(String action, String... extras) {
		Intent intent = new Intent(action);
		// An odd last name without a value is ignored.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private SharedPreferences preferences() {
		return getSharedPreferences("immobilizer", MODE_PRIVATE);
	}

	private String centralAddress() {
		// An empty string when nothing is paired, which equals no device address.
		return preferences().getString("central_address", "");
	}

	private static String now() {
		// A new formatter per call, since SimpleDateFormat instances are not shared here.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
