/*
 * Checks the content provider behind ProviderContract table by table. Each known table URI must
 * insert, update, count and delete a row, report a directory MIME type and notify observers. Row
 * URIs and an unknown table URI must change nothing. Rows are counted through Steps.count, and
 * every table is left empty at the end of its round.
 */
package com.fennonex.immobilizer.dbhelper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.fennonex.headsup.database.ProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.fennonex.immobilizer.activity.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachTableTakesInsertQueryUpdateAndDelete() {
        // Each table URI with a column that its round writes and then selects on.
        Object[][] tables = {
                {ProviderContract.CentralCommandColumns.contentUri, "bleclient_address"},
                {ProviderContract.BleClientsColumns.contentUri, "address"},
                {ProviderContract.LockscreenColumns.contentUri, "create_time"},
                {ProviderContract.BleMcvInformationColumns.contentUri, "bleclient_address"},
                {ProviderContract.UnpackDataColumns.contentUri, "bleclient_address"},
                {ProviderContract.FunctionSetupColumns.contentUri, "bleclient_address"},
                {ProviderContract.HistoryTriggerStatusColumns.contentUri, "bleclient_address"},
                {ProviderContract.LocationColumns.contentUri, "latitude"}};
        final List<Uri> changed = new ArrayList<>();
        // One observer on the authority root, with descendants included, catches the changes of
        // every table URI; the checks read the list right after each call, so they rely on the
        // change arriving within that call.
        resolver.registerContentObserver(Uri.parse("content://com.fennonex.immobilizer.ConentProvider.firstContentProvider"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changed.add(uri);
                    }
                });
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            ContentValues values = new ContentValues();
            values.put(column, "a");
            // Insert answers with the table URI itself rather than a row URI, and notifies that
            // URI.
            assertEquals(uri, resolver.insert(uri, values));
            assertEquals(uri, changed.get(changed.size() - 1));
            values.put(column, "b");
            // Exactly the one row holding "a" becomes "b".
            assertEquals(uri.toString(), 1, resolver.update(uri, values, column + "=?", new String[]{"a"}));
            assertEquals(1, count(uri, column + "=?", "b"));
            assertEquals(1, resolver.delete(uri, column + "=?", new String[]{"b"}));
            // The table is empty again, so each round starts and ends with no rows.
            assertEquals(0, count(uri, null));
            assertEquals("vnd.android.cursor.dir/" + uri.getLastPathSegment(), resolver.getType(uri));
        }
        // Insert, update and delete each notify once, and query and getType not at all, so eight
        // tables give 24 changes.
        assertEquals(tables.length * 3, changed.size());
    }

    @Test
    public void anUnknownOrSingleRowUriChangesNothing() {
        Uri clients = ProviderContract.BleClientsColumns.contentUri;
        Uri row = Uri.withAppendedPath(clients, "1");
        Uri unknown = ProviderContract.RecvSendByteColumns.contentUri;
        ContentValues values = new ContentValues();
        values.put("address", "C0:FF:EE:00:00:01");
        // The one real row, which the last count must still find alone.
        resolver.insert(clients, values);
        // Inserts to an unknown or single-row URI hand back the URI given and store nothing.
        assertEquals(unknown, resolver.insert(unknown, values));
        assertEquals(row, resolver.insert(row, values));
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.query(row, null, null, null, null));
        assertEquals(0, resolver.update(row, values, null, null));
        assertEquals(0, resolver.delete(row, null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        assertEquals(1, count(clients, null));
        try {
            resolver.getType(unknown);
            fail("an unknown URI has no type");
        } catch (IllegalArgumentException e) {
            // The message names the table of the unknown URI.
            assertTrue(e.getMessage().contains("recv_send_byte"));
        }
    }
}
