/*
 * Creates and versions the SQLite file commandmsg.db, which holds eight tables read and written
 * through ChatProvider. Each create method issues CREATE TABLE IF NOT EXISTS with an autoincrement
 * _id key, and onCreate calls all eight on a fresh database. SQLiteOpenHelper runs onUpgrade when
 * the version passed to the constructor exceeds the stored one, and onUpgrade discards everything:
 * it clears the immobilizer shared preferences, then drops each table and recreates it empty. The
 * Context kept by the constructor is used only for that preferences access.
 */
package com.fennonex.immobilizer.dbhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.fennonex.headsup.database.ProviderContract;

/**
 * SQLiteOpenHelper助手类.
 * 
 */
public class CommandMsgDbHelper extends SQLiteOpenHelper {
	// unpack_data 拆包数据下发
	public static final String tableNameUnpack_data = "unpack_data";
	// lockscreen 设防与撤防时的状态
	public static final String tableNameLockscreen = "lockscreen";
	// ble_mcv_information 所有终端信息
	public static final String tableNameBle_mcv_information = "ble_mcv_information";
	// bleclients 所有连接的终端
	public static final String tableNameBleclients = "bleclients";
	// function_setup 所有终端设置功能信息
	public static final String tableNameFunction_setup = "function_setup";
	
	/**
	 * Also used by ChatProvider as the URI path segment historytriggerstatus for this table.
	 */
	public static final String tableNameHistory_trigger_status ="historytriggerstatus";
	
	public static final String tableNameBd_Location ="bdlocation";
	/**
	 * Kept from the constructor for onUpgrade, which needs it to reach shared preferences.
	 */
	private Context context = null;

	/**
	 * The name argument is ignored and the file is always commandmsg.db, so helpers built with
	 * different names share one database.
	 */
	public CommandMsgDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, "commandmsg.db", factory, version);
		this.context = context;
	}

	public void createBleClientsTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run against an existing database without an error and without
		// touching its rows.
		String sql = "create table if not exists " + tableNameBleclients
				+ "(_id Integer primary key autoincrement,blename varchar(50),address varchar(50),rssi Integer,"
				+ "isconnected Integer,isauth varchar(50),istype varchar(50),password varchar(50))";
		db.execSQL(sql);
	}

	public void createLockScreenTable(SQLiteDatabase db) {
		String sql = "create table if not exists " + tableNameLockscreen
				+ "(_id Integer primary key autoincrement,lockscreen Integer,kaiscreen Integer,armisstop Integer,isjiesuo Integer,create_time varchar(50))";
		db.execSQL(sql);
	}
	
	public void createBdLocationTable(SQLiteDatabase db) {
		// Latitude, longitude, speed and height are stored as varchar text, so ordering by them in
		// SQL compares strings: '10' sorts before '9'.
		String sql = "create table if not exists " + tableNameBd_Location
				+ "(_id Integer primary key autoincrement,loctype varchar(200),latitude varchar(200),lontitude varchar(200)," +
						"radius varchar(50),countrycode varchar(200),country varchar(200),citycode varchar(200)," +
						"city varchar(200),district varchar(200),street varchar(200),addr varchar(200),locationdescribe varchar(200)," +
						"direction varchar(200),speed varchar(200),satellitenumber varchar(200),height varchar(200)," +
						"gps_status varchar(200),operationers varchar(200),now_time varchar(200)," +
						"type Integer)";
		db.execSQL(sql);
	}

	public void createBleMcvInformationTable(SQLiteDatabase db) {
		// bleclient_address has no unique constraint, so several status rows may share one address
		// unless callers update rather than insert.
		String sql = "create table if not exists " + tableNameBle_mcv_information
				+ "(_id Integer primary key autoincrement,bleclient_address varchar(50),"
				+ "arm_mode varchar(50),anti_carjacking varchar(50),immobilization varchar(50),smart_immobilizer varchar(50)," +
				"door_open varchar(50),lock varchar(50),turbo_mode varchar(50)," +
				"silent_mode varchar(50),valet_mode varchar(50),acc_input varchar(50),door_input varchar(50)," +
				"hood_input varchar(50),trunk_input varchar(50),sensor_full_trigger varchar(50),function_selection varchar(50)," +
				"sensor_warn_away varchar(50),hand_brake varchar(50),remote_start varchar(50)," +
				"start_ready varchar(50),timer_start varchar(50),power_off varchar(50))";
		db.execSQL(sql);
	}
	public void createFunctionSetupTable(SQLiteDatabase db) {
		String sql = "create table if not exists " + tableNameFunction_setup
				+ "(_id Integer primary key autoincrement,bleclient_address varchar(50),"
				+ "lock_unlock_time varchar(50),lock_time varchar(50),"
				+ "unlock_pulse varchar(50),arm_disarm_chirp varchar(50),arming_delay_time varchar(50)," +
				"last_door_arming varchar(50),auto_re_arm varchar(50),smart_immobilizer varchar(50)," +
				"automatic_door_lock varchar(50),anti_carjacking varchar(50),anti_carjacking_mode varchar(50)," +
				"siren_type varchar(50),emergency_override varchar(50),function_selection varchar(50), keyless_work_mode varchar(50)," +
				"tx_upgrade_feature varchar(50),immobilization_wait_time varchar(50),default_set varchar(50))";
		db.execSQL(sql);
	}

	public void createHistoryTriggerStatusTable(SQLiteDatabase db) {
		String sql = "create table if not exists " + tableNameHistory_trigger_status
				+ "(_id Integer primary key autoincrement,bleclient_address varchar(50),"
				+ "doortrigger Integer,angletrigger Integer,tilttrigger Integer,Sensor_full_trigger Integer," +
				"sensor_warn_away Integer,disarm Integer,arm Integer,lock Integer," +
				"poweroff Integer,acc Integer,ignition Integer,zone2 Integer," +
				"panic Integer,brakedetected Integer,creattime varchar(50),xingqi varchar(50)," +
				"hood Integer,trunk Integer," +
				"stop_engine_success varchar(50))";
		db.execSQL(sql);
	}
	
	public void createCommandMsgTable(SQLiteDatabase db) {
		// commandmsg holds raw bytes as a BLOB. The table name comes from ProviderContract, so
		// this class and ChatProvider use the same name.
		String sql = "create table if not exists " + ProviderContract.centralCommandTableName
				+ "(_id Integer primary key autoincrement,bleclient_address varchar(50),commandmsg BLOB,"
				+ "sendcmd varchar(50),recvcmd varchar(50),isendstatus Integer,targetaddress varchar(50),sourceaddress varchar(50),type Integer," +
				"send_date varchar(50))";
		db.execSQL(sql);
	}
	
	public void createUnpackDataTable(SQLiteDatabase db) {

		// commandmsg is a BLOB as in the central command table. total_frame, current_frame and
		// has_sent are integer columns.
		String sql = "create table if not exists " + tableNameUnpack_data
				+ "(_id Integer primary key autoincrement,bleclient_address varchar(50),sendcmd varchar(50)," +
				"recvcmd varchar(50),send_date varchar(50),commandmsg BLOB,total_frame Integer,current_frame Integer," +
				"has_sent Integer)";
		db.execSQL(sql);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//中心仓库命令信息
		createCommandMsgTable(db);
		
		//锁屏与开屏状态切换3
		createLockScreenTable(db);
		
		//所有的蓝牙连接信息
		createBleClientsTable(db);
		
		//所有蓝牙终端的状态信息
		createBleMcvInformationTable(db);
		
		//拆包下发数据，分包
		createUnpackDataTable(db);
		
		//所有蓝牙终端的设置功能信息
		createFunctionSetupTable(db);
		
		//触发历史记录
		createHistoryTriggerStatusTable(db);
		
		createBdLocationTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an increase rebuilds; an equal or lower version changes nothing here.
		if (newVersion > oldVersion) {
			SharedPreferences preferences = context.getSharedPreferences(
					"immobilizer", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Clearing happens before the tables are dropped. commit writes synchronously, and its
			// boolean result is not checked.
			editor.clear();
			editor.commit();
			
			// All rows in every table are lost: each table is dropped here, then recreated empty
			// below by the same create methods that onCreate uses.
			db.execSQL("DROP TABLE IF EXISTS " + ProviderContract.centralCommandTableName);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameLockscreen);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameBleclients);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameBle_mcv_information);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameUnpack_data);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameFunction_setup);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameHistory_trigger_status);
			db.execSQL("DROP TABLE IF EXISTS " + tableNameBd_Location);
			
			createCommandMsgTable(db);
			createLockScreenTable(db);
			createBleClientsTable(db);
			createBleMcvInformationTable(db);
			createUnpackDataTable(db);
			createFunctionSetupTable(db);
			createHistoryTriggerStatusTable(db);
			createBdLocationTable(db);
		}
	}

}
