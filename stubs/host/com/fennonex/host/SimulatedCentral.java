package com.fennonex.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fennonex.immobilizer.util.CommandCodec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the car's alarm/immobilizer central, a Bluetooth LE device that these machines
 * lack. It runs on Robolectric's Bluetooth shadows and follows shared/PROTOCOL.md: it advertises
 * service ffe0 under its name (AM7000BLE is type "00", any other name type "01"), accepts the
 * app's GATT connection, reads each frame the app writes to characteristic ffe1 with the app's
 * CommandCodec and answers with a notification, computed from the frame and its own state: the
 * authentication against its password, the vehicle's state that the commands change, and its
 * settings. Shadows deliver no notification, so it calls the app's callback itself, on the main
 * looper, as the system would.
 */
public class SimulatedCentral {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String password;
    private final ScanResult advertisement;
    private final ShadowBluetoothLeScanner air;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /** The app's connection attempt made while out of range: it waits, as a phone's does. */
    private BluetoothGatt waiting;
    private BluetoothGattCallback app;
    private boolean inRange, refusing;
    private boolean armed, locked, valet, antiCarjacking;
    private byte[] settings;
    private ByteArrayOutputStream unpacked;

    /**
     * Made while the phone's Bluetooth is on (Host.setUp), whose scanner then hears it.
     *
     * @param password the six hex digits that the app's authentication must carry
     */
    public SimulatedCentral(String name, String address, String password) {
        this.name = name;
        this.password = password;
        air = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Factory settings: the frame that the settings screens send to restore the defaults.
        settings = isTypeZero() ? new byte[3] : new byte[] {1, 0, 0, 0, 0, 0, 1};
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        // Advertising data: flags, the complete list of 16-bit service UUIDs (ffe0), the name.
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[9 + nameBytes.length];
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, (byte) 0xE0, (byte) 0xFF, (byte) (nameBytes.length + 1), 9}, 0, record, 0, 9);
        System.arraycopy(nameBytes, 0, record, 9, nameBytes.length);
        // The signal strength is fixed at -60 and the timestamp is taken once, so every scan
        // reports this central with the same strength and time. A real advertiser's repeated
        // packets carry a fresh RSSI and timestamp each time.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** Starts advertising: later scans report it, running ones at once, and it accepts connections (a waiting one too). */
    public void comeInRange() {
        inRange = true;
        air.addScanResult(advertisement);
        for (ShadowBluetoothLeScanner.ScanParams scan : air.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan, advertisement)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
        if (waiting != null && !shadowOf(waiting).isClosed()) connectLater(waiting);
        waiting = null;
    }

    /** The link drops and it is no longer advertised. */
    public void goOutOfRange() {
        inRange = false;
        ReflectionHelpers.<Set<?>>getField(air, "scanResults").remove(advertisement);
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(getAddress());
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        }
    }

    /** While on, every command and settings write is answered with failure (0x01). */
    public void refuse(boolean on) {
        refusing = on;
    }

    /** Reports an alarm trigger, unsolicited: command 0x20 with the code. */
    public void trigger(int code) {
        send(0x20, code);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return advertisement.getDevice().getAddress();
    }

    public boolean isArmed() {
        return armed;
    }

    public boolean isValet() {
        return valet;
    }

    public boolean isAntiCarjacking() {
        return antiCarjacking;
    }

    /** The engine is immobilized while armed or while anti-carjacking is on. */
    public boolean isImmobilized() {
        return armed || antiCarjacking;
    }

    /** The settings as a 0x74 answer carries them. */
    public byte[] getSettings() {
        return settings.clone();
    }

    private boolean isTypeZero() {
        return "AM7000BLE".equals(name);
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null) return true;
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    private boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** A new GATT connection of the app: offer the service and, when in range, connect. */
    private void accept(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        if (inRange) connectLater(newGatt);
        else waiting = newGatt;
    }

    /** The central takes the link, on the main looper, as the radio would. */
    private void connectLater(final BluetoothGatt attempt) {
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(attempt).notifyConnection(getAddress());
            }
        });
    }

    /** One frame written by the app. */
    void receive(byte[] written) {
        if (written == null || written.length != 16) return;
        byte[] frame = CommandCodec.decode(written);
        if (frame[0] == 0x0B) {
            unpack(frame);
        } else if (isValid(frame)) {
            answer(frame);
        }
    }

    /** An unpack frame: 0x0B, total, index, count, payload. The last one completes the frame. */
    private void unpack(byte[] frame) {
        int total = frame[1], index = frame[2], count = frame[3];
        if (count < 0 || count > 12) return;
        if (index == 1) unpacked = new ByteArrayOutputStream();
        if (unpacked == null) return;
        unpacked.write(frame, 4, count);
        if (index == total) {
            byte[] joined = unpacked.toByteArray();
            unpacked = null;
            if (isValid(joined)) answer(joined);
        }
    }

    /** 0x0C, target 15, source 16, command, n, data, checksum, 0x0D. */
    private static boolean isValid(byte[] frame) {
        if (frame.length < 7 || frame[0] != 0x0C || frame[1] != 0x15 || frame[2] != 0x16) return false;
        int n = frame[4] & 0xFF;
        if (6 + n >= frame.length || frame[6 + n] != 0x0D) return false;
        byte[] copy = frame.clone();
        CommandCodec.prepare(copy);
        return copy[5 + n] == frame[5 + n];
    }

    private void answer(byte[] frame) {
        int command = frame[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 5, 5 + (frame[4] & 0xFF));
        switch (command) {
            case 0xF0:
                send(0xF0, data.length == 12 && isPassword(Arrays.copyOfRange(data, 6, 12)) ? 0 : 1);
                return;
            case 0x13:
                send(0x13, bit(armed), bit(antiCarjacking), bit(isImmobilized()), bit(locked), bit(valet));
                return;
            case 0x74:
                send(0x74, toInts(settings));
                return;
            case 0x73:
                boolean stored = !refusing && data.length == settings.length;
                if (stored) settings = data;
                send(0x73, stored ? 0 : 1);
                return;
            default:
                if (!refusing) apply(command);
                send(replyCode(command), refusing ? 1 : 0);
        }
    }

    /** What each command of the control pages does to the vehicle. */
    private void apply(int command) {
        switch (command) {
            case 0x01: // arm
            case 0x05: // silent arm
                armed = true;
                locked = true;
                break;
            case 0x02: // disarm
            case 0x04: // silent disarm
                armed = false;
                locked = false;
                break;
            case 0x09: // anti-carjacking
                antiCarjacking = !antiCarjacking;
                break;
            case 0x0a: // valet
                valet = !valet;
                break;
            case 0x3d: // emergency override: disarmed and the engine released
                armed = false;
                antiCarjacking = false;
                break;
            default: // 0x03 trunk release, 0x08 panic: nothing kept
        }
    }

    /** A type "01" central answers anti-carjacking, panic and valet under other codes. */
    private int replyCode(int command) {
        if (isTypeZero()) return command;
        switch (command) {
            case 0x09: return 0x1f;
            case 0x08: return 0x05;
            case 0x0a: return 0x0c;
            default: return command;
        }
    }

    private boolean isPassword(byte[] digits) {
        if (password.length() != 6) return false;
        for (int i = 0; i < 6; i++) {
            if (Character.digit(password.charAt(i), 16) != digits[i]) return false;
        }
        return true;
    }

    private static int bit(boolean value) {
        return value ? 1 : 0;
    }

    private static int[] toInts(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) values[i] = bytes[i] & 0xFF;
        return values;
    }

    /** A frame from the central: 0x0C, 16, 15, command, n, data, checksum, 0x0D, zeros. */
    private void send(int command, int... data) {
        if (!isConnected()) return;
        byte[] frame = new byte[16];
        frame[0] = 0x0C;
        frame[1] = 0x16;
        frame[2] = 0x15;
        frame[3] = (byte) command;
        frame[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) frame[5 + i] = (byte) data[i];
        CommandCodec.prepare(frame);
        frame[6 + data.length] = 0x0D;
        sendFrame(frame);
    }

    /** Sends a plain 16-byte frame as it stands, encoded, as a notification (tests break some). */
    public void sendFrame(byte[] frame) {
        if (!isConnected()) return;
        final byte[] value = CommandCodec.encode(frame);
        final BluetoothGatt target = gatt;
        final BluetoothGattCallback callback = app;
        // The notification goes straight to the app's callback whether or not the app has written
        // the CCCD descriptor added in accept. A GATT server following the Bluetooth specification
        // notifies only after the client enables notifications in that descriptor.
        main.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = target.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
                characteristic.setValue(value);
                callback.onCharacteristicChanged(target, characteristic, value);
            }
        });
    }

    /**
     * Stands between the shadow and the app's callback: hands every event on to the app later on
     * the main looper, as the system does, and gives each frame written to the central.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // Out of range a connection attempt waits; in range the central takes the link.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!inRange) return;
                gatt = g;
                SimulatedCentral.this.app = app;
                unpacked = null;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] written = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, characteristic, status);
                    if (g == gatt && isConnected()) receive(written);
                }
            });
        }
    }
}
