/*
 * Exposes the SQLite tables of CommandMsgDbHelper to other components through Android content URIs
 * under one authority. A static UriMatcher turns each path into a number: odd codes name a whole
 * table, and the even codes registered for path/# are recognised but reach no table. delete,
 * insert, query and update each open the database through the helper made in onCreate, pick a
 * table name by code and run the operation with the caller's selection. All but query then call
 * notifyChange on the given URI, so observers of it reload. onCreate must run before any of them,
 * because dbHelper starts as null.
 */
package com.fennonex.immobilizer.dbhelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.fennonex.headsup.database.ProviderContract;

public class ChatProvider extends ContentProvider {

	/**
	 * Shared by all instances and filled once in the static block. match returns NO_MATCH (-1) for
	 * any URI not added, which sends every switch here to its default branch or past all its
	 * cases.
	 */
	public static final UriMatcher uriMatcher;

	static {
		// Each table gets two codes: n for the table path and n+1 for the path followed by a
		// numeric segment. For example, bleclients gives 3 and bleclients/7 gives 4.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"centralcommand", 1);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"centralcommand/#", 2);

		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider", "bleclients",
				3);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"bleclients/#", 4);

		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"lockscreen", 5);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"lockscreen/#", 6);

		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"ble_mcv_information", 7);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"ble_mcv_information/#", 8);
		
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"unpack_data",9);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"unpack_data/#",10);
		
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"function_setup",11);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"function_setup/#",12);
		
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"function_setup",11);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"function_setup/#",12);
		
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"historytriggerstatus",13);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"historytriggerstatus/#",14);
		
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"bdlocation",15);
		uriMatcher.addURI("com.fennonex.immobilizer.ConentProvider.firstContentProvider",
				"bdlocation/#",16);
	}

	/**
	 * Created in onCreate; the methods below call it with no null check, so they depend on
	 * onCreate having run first.
	 */
	private CommandMsgDbHelper dbHelper = null;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = "";
		int deletedRow = 0;
		switch (uriMatcher.match(uri)) {
			case 1:
				tableName = ProviderContract.centralCommandTableName;
				break;
			case 3:
				tableName = CommandMsgDbHelper.tableNameBleclients;
				break;
			case 5:
				tableName = CommandMsgDbHelper.tableNameLockscreen;
				break;
			case 7:
				tableName = CommandMsgDbHelper.tableNameBle_mcv_information;
				break;
			case 9:
				tableName = CommandMsgDbHelper.tableNameUnpack_data;
				break;
			case 11:
				tableName = CommandMsgDbHelper.tableNameFunction_setup;
				break;
			case 13:
				tableName = CommandMsgDbHelper.tableNameHistory_trigger_status;
				break;
			case 15:
				tableName = CommandMsgDbHelper.tableNameBd_Location;
				break;
			default:
				// Unmatched or single-row URIs delete nothing
				getContext().getContentResolver().notifyChange(uri, null);
				return deletedRow;
		}
		// selection and selectionArgs pass straight to SQLite, so each ? in selection is bound
		// from selectionArgs in order. For example, "address=?" with {"AA:BB"} deletes the rows
		// with that address.
		deletedRow = db.delete(tableName, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return deletedRow;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/centralcommand";
			case 3:
				return "vnd.android.cursor.dir/bleclients";
			case 5:
				return "vnd.android.cursor.dir/lockscreen";
			case 7:
				return "vnd.android.cursor.dir/ble_mcv_information";
			case 9:
				return "vnd.android.cursor.dir/unpack_data";
			case 11:
				return "vnd.android.cursor.dir/function_setup";
			case 13:
				return "vnd.android.cursor.dir/historytriggerstatus";
			case 15:
				return "vnd.android.cursor.dir/bdlocation";
		}
		throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = "";
		switch (uriMatcher.match(uri)) {
			case 1:
				tableName = ProviderContract.centralCommandTableName;
				break;
			case 3:
				tableName = CommandMsgDbHelper.tableNameBleclients;
				break;
			case 5:
				tableName = CommandMsgDbHelper.tableNameLockscreen;
				break;
			case 7:
				tableName = CommandMsgDbHelper.tableNameBle_mcv_information;
				break;
			case 9:
				tableName = CommandMsgDbHelper.tableNameUnpack_data;
				break;
			case 11:
				tableName = CommandMsgDbHelper.tableNameFunction_setup;
				break;
			case 13:
				tableName = CommandMsgDbHelper.tableNameHistory_trigger_status;
				break;
			case 15:
				tableName = CommandMsgDbHelper.tableNameBd_Location;
				break;
			default:
				// Unmatched or single-row URIs insert nothing
				getContext().getContentResolver().notifyChange(uri, null);
				return uri;
		}
		db.insert(tableName, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public boolean onCreate() {
		// The name argument is null because the helper always opens commandmsg.db. Version 2 is
		// the schema version that SQLiteOpenHelper compares with the stored one to decide whether
		// onUpgrade runs.
		dbHelper = new CommandMsgDbHelper(getContext(), null, null, 2);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		String tableName;
		switch (uriMatcher.match(uri)) {
			case 1:
				tableName = ProviderContract.centralCommandTableName;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 3:
				tableName = CommandMsgDbHelper.tableNameBleclients;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 5:
				tableName = CommandMsgDbHelper.tableNameLockscreen;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 7:
				tableName = CommandMsgDbHelper.tableNameBle_mcv_information;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 9:
				tableName = CommandMsgDbHelper.tableNameUnpack_data;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 11:
				tableName = CommandMsgDbHelper.tableNameFunction_setup;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 13:
				tableName = CommandMsgDbHelper.tableNameHistory_trigger_status;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
			case 15:
				tableName = CommandMsgDbHelper.tableNameBd_Location;
				return db.query(tableName, projection, selection, selectionArgs, null, null,
						sortOrder, null);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = "";
		int updatedRow = 0;
		switch (uriMatcher.match(uri)) {
			case 1:
				tableName = ProviderContract.centralCommandTableName;
				break;
			case 3:
				tableName = CommandMsgDbHelper.tableNameBleclients;
				break;
			case 5:
				tableName = CommandMsgDbHelper.tableNameLockscreen;
				break;
			case 7:
				tableName = CommandMsgDbHelper.tableNameBle_mcv_information;
				break;
			case 9:
				tableName = CommandMsgDbHelper.tableNameUnpack_data;
				break;
			case 11:
				tableName = CommandMsgDbHelper.tableNameFunction_setup;
				break;
			case 13:
				tableName = CommandMsgDbHelper.tableNameHistory_trigger_status;
				break;
			case 15:
				tableName = CommandMsgDbHelper.tableNameBd_Location;
				break;
			default:
				// Unmatched or single-row URIs update nothing
				getContext().getContentResolver().notifyChange(uri, null);
				return updatedRow;
		}
		// The change notification follows the write, so observers registered on this URI see the
		// updated rows when they requery.
		updatedRow = db.update(tableName, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return updatedRow;
	}

}
