/*
 * Holds the content URIs and column-name strings for the tables of a content provider under the
 * authority com.fennonex.immobilizer.ConentProvider.firstContentProvider. Each nested class covers
 * one table: contentUri joins that authority to the table's path, and the string fields are the
 * column names to use against that URI. Only the strings reach the provider, so renaming a Java
 * field changes nothing there, while changing a string names a different column. Every member is
 * static, so no instance is ever needed.
 */
package com.fennonex.headsup.database;

import android.net.Uri;

public class ProviderContract {
    /**
     * A bare table name, equal to the path segment of CentralCommandColumns.contentUri; it is not
     * a URI, so it cannot be handed to a ContentResolver by itself.
     */
    public static String centralCommandTableName = "centralcommand";

    public static class CentralCommandColumns {
        /**
         * Each URI is parsed once, when its class is first loaded, and is then shared as a final
         * constant.
         */
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/centralcommand");
        /**
         * "_id" is the row-id column name that Android's cursor adapters require, and most tables
         * here list it.
         */
        public static String rowId = "_id";
        public static String bleClientAddress = "bleclient_address";
        public static String commandMessage = "commandmsg";
        public static String sendCommand = "sendcmd";
        public static String receiveCommand = "recvcmd";
        public static String isSendStatus = "isendstatus";
        public static String targetAddress = "targetaddress";
        public static String sourceAddress = "sourceaddress";
        public static String sendDate = "send_date";
        public static String type = "type";
        public static String isUnpackData = "is_unpack_data";
    }

    /**
     * Some field names differ from their stored strings, for example isUnlock maps to "isjiesuo";
     * queries must use the string values exactly.
     */
    public static class LockscreenColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/lockscreen");
        public static String rowId = "_id";
        public static String lockscreen = "lockscreen";
        public static String kaiScreen = "kaiscreen";
        public static String armIsStop = "armisstop";
        public static String isUnlock = "isjiesuo";
        public static String createTime = "create_time";
    }

    /**
     * Only the row id is listed for this table, so any other column has to be named by its raw
     * string.
     */
    public static class BleClientsColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/bleclients");
        public static String rowId = "_id";
    }

    /**
     * Reuses the bleclient_address, sendcmd, recvcmd and commandmsg strings of
     * CentralCommandColumns, but under a different path.
     */
    public static class RecvSendByteColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/recv_send_byte");
        public static String rowId = "_id";
        public static String bleClientAddress = "bleclient_address";
        public static String sendCommand = "sendcmd";
        public static String receiveCommand = "recvcmd";
        public static String commandMessage = "commandmsg";
    }

    /**
     * Column strings here are in snake_case, while other tables use run-together names such as
     * commandmsg; each must be copied exactly.
     */
    public static class BleMcvInformationColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/ble_mcv_information");
        public static String rowId = "_id";
        public static String bleClientAddress = "bleclient_address";
        public static String functionSelection = "function_selection";
        public static String armMode = "arm_mode";
        public static String antiCarjacking = "anti_carjacking";
        public static String immobilization = "immobilization";
        public static String smartImmobilizer = "smart_immobilizer";
        public static String doorOpen = "door_open";
        public static String lock = "lock";
        public static String turboMode = "turbo_mode";
        public static String silentMode = "silent_mode";
        public static String valetMode = "valet_mode";
        public static String accInput = "acc_input";
        public static String doorInput = "door_input";
        public static String hoodInput = "hood_input";
        public static String trunkInput = "trunk_input";
        public static String sensorFullTrigger = "sensor_full_trigger";
        public static String sensorWarnAway = "sensor_warn_away";
        public static String handBrake = "hand_brake";
        public static String remoteStart = "remote_start";
        public static String startReady = "start_ready";
        public static String timerStart = "timer_start";
        public static String powerOff = "power_off";
    }

    /**
     * Shares bleclient_address, sendcmd, recvcmd, send_date and commandmsg with
     * CentralCommandColumns and adds three columns of its own.
     */
    public static class UnpackDataColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/unpack_data");
        public static String rowId = "_id";
        public static String bleClientAddress = "bleclient_address";
        public static String sendCommand = "sendcmd";
        public static String receiveCommand = "recvcmd";
        public static String sendDate = "send_date";
        public static String commandMessage = "commandmsg";
        public static String totalFrames = "total_frame";
        public static String currentFrame = "current_frame";
        public static String hasSent = "has_sent";
    }

    /**
     * smart_immobilizer, anti_carjacking and function_selection also appear in
     * BleMcvInformationColumns; the strings are identical, but each one refers to the column of
     * its own table URI.
     */
    public static class FunctionSetupColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/function_setup");
        public static String rowId = "_id";
        public static String bleClientAddress = "bleclient_address";
        public static String lockUnlockTime = "lock_unlock_time";
        public static String lockTime = "lock_time";
        public static String unlockPulse = "unlock_pulse";
        public static String armDisarmChirp = "arm_disarm_chirp";
        public static String armingDelayTime = "arming_delay_time";
        public static String lastDoorArming = "last_door_arming";
        public static String autoReArm = "auto_re_arm";
        public static String smartImmobilizer = "smart_immobilizer";
        public static String automaticDoorLock = "automatic_door_lock";
        public static String antiCarjacking = "anti_carjacking";
        public static String antiCarjackingMode = "anti_carjacking_mode";
        public static String sirenType = "siren_type";
        public static String emergencyOverride = "emergency_override";
        public static String keylessWorkMode = "keyless_work_mode";
        public static String txUpgradeFeature = "tx_upgrade_feature";
        public static String immobilizationWaitTime = "immobilization_wait_time";
        public static String defaultSet = "default_set";
        public static String functionSelection = "function_selection";
    }

    /**
     * Only the BLE client address is listed and there is no rowId field, so a query that needs _id
     * has to name it by its raw string.
     */
    public static class HistoryTriggerStatusColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/historytriggerstatus");
        public static String bleClientAddress = "bleclient_address";
    }

    /**
     * The URI path is bdlocation, which does not match the class name; only the path reaches the
     * provider.
     */
    public static class LocationColumns {
        public static final Uri contentUri = Uri.parse("content://com.fennonex.immobilizer" +
                ".ConentProvider.firstContentProvider/bdlocation");
        public static String rowId = "_id";
        public static String locType = "loctype";
        public static String latitude = "latitude";
        /**
         * The stored column string is "lontitude" while the field is named longitude; the provider
         * sees only the string.
         */
        public static String longitude = "lontitude";
        public static String radius = "radius";
        public static String countryCode = "countrycode";
        public static String country = "country";
        public static String cityCode = "citycode";
        public static String city = "city";
        public static String district = "district";
        public static String street = "street";
        public static String address = "addr";
        public static String locationDescription = "locationdescribe";
        public static String direction = "direction";
        public static String speed = "speed";
        public static String satelliteCount = "satellitenumber";
        public static String height = "height";
        public static String gpsStatus = "gps_status";
        /**
         * "operationers" is likewise the exact stored string, whatever the field is called.
         */
        public static String operators = "operationers";
        public static String nowTime = "now_time";
        /**
         * type repeats the string used in CentralCommandColumns but names this table's own column.
         */
        public static String type = "type";
    }
}
