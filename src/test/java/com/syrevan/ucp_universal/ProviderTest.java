/*
 * Tests of the provider's contract, where every call carries raw SQL: query takes it as the
 * selection, insert as key "0", update as keys "0" up to "size" minus one run together, and delete
 * as the where argument. first returns column 0 of the first row, or null for no rows. Further
 * tests cover rollback of a failing batch, unit names in another database language, and what
 * setting the provider up again does with an older stored version.
 */
package com.syrevan.ucp_universal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import androidx.emoji2.text.DatabaseAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The data provider on content://com.syrevan.ucplite over the bundled database, as the
 * manifest registers it and the screens reach it through their ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private String first(String sql) {
        Cursor cursor = resolver.query(DatabaseProvider.AUTHORITY_URI, null, sql, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void queryInsertUpdateDelete() {
        assertEquals("7", first("SELECT COUNT(*) FROM Categories"));
        assertEquals("15", first("SELECT VersionNumber FROM Version"));

        Db.sql("INSERT INTO Categories(Name, Visibility, Hidden, Position, Description, Ident)"
                + " VALUES('Mine ','1','0','8','Custom','c_custom')");
        assertEquals("Mine ", first("SELECT Name FROM Categories WHERE Ident='c_custom'"));

        ContentValues values = new ContentValues();
        values.put("0", "UPDATE Categories SET Position=1, Hidden=1 WHERE _id=2");
        values.put("1", "UPDATE Categories SET Position=2, Hidden=0 WHERE _id=1");
        values.put("size", "2");
        // The batch returns 1 although two rows change, so the result is not a count of rows.
        assertEquals(1, resolver.update(DatabaseProvider.AUTHORITY_URI, values, null, null));
        // Ordering the ids with Position at most 2 gives 2|1 only if the swap was stored: _id 2
        // now at Position 1, _id 1 at Position 2.
        assertEquals("2|1", first("SELECT group_concat(_id, '|') FROM"
                + " (SELECT _id FROM Categories WHERE Position<=2 ORDER BY Position)"));
        assertEquals("1", first("SELECT Hidden FROM Categories WHERE _id=2"));

        resolver.delete(DatabaseProvider.AUTHORITY_URI, "DELETE FROM Categories WHERE Ident='c_custom'", null);
        assertEquals("0", first("SELECT COUNT(*) FROM Categories WHERE Ident='c_custom'"));
    }

    @Test
    public void failingStatementUndoesTheWholeUpdate() {
        ContentValues values = new ContentValues();
        values.put("0", "UPDATE Categories SET Hidden=1 WHERE _id=1");
        // The second statement names a missing table; its SQLException reaches the caller and the
        // first update in the batch is undone.
        values.put("1", "UPDATE NoSuchTable SET Hidden=1");
        values.put("size", "2");
        assertThrows(SQLException.class,
                () -> resolver.update(DatabaseProvider.AUTHORITY_URI, values, null, null));
        assertEquals("0", first("SELECT Hidden FROM Categories WHERE _id=1"));
    }

    @Test
    public void unitNamesFollowTheDatabaseLanguageAndHiddenUnitsDropOut() {
        Db.sql("UPDATE Cat1 SET Hidden=1 WHERE Name='mile'");
        DatabaseAccess german = new DatabaseAccess(RuntimeEnvironment.getApplication(), util.LocaleUtils.localeIndex("de"));
        Cursor units = german.queryUnits(1, 2, false);
        units.moveToFirst();
        // Fuß checks the German name; the count of 7 is taken after mile was hidden in Cat1.
        assertEquals("Fuß", units.getString(units.getColumnIndexOrThrow("Name")));
        assertEquals(7, units.getCount());
        units.close();
        // Currency names have no translation: the English name stands in.
        units = german.queryUnits(7, 1, true);
        units.moveToFirst();
        assertEquals("EUR Euro", units.getString(units.getColumnIndexOrThrow("Name")));
        units.close();
    }

    @Test
    public void oldBundledDatabaseIsReplacedCurrentOneKept() {
        Db.sql("INSERT INTO Categories(Name, Position, Ident) VALUES('Mine ', 8, 'c_custom')");
        // Setting the provider up again with the current version keeps the database, custom row
        // included.
        Robolectric.setupContentProvider(DatabaseProvider.class, "com.syrevan.ucplite");
        assertEquals("1", first("SELECT COUNT(*) FROM Categories WHERE Ident='c_custom'"));

        // With the stored version lowered to 12, the next setup replaces the database with the
        // bundled one, version 15 without the custom row.
        Db.sql("UPDATE Version SET VersionNumber=12");
        Robolectric.setupContentProvider(DatabaseProvider.class, "com.syrevan.ucplite");
        assertEquals("15", first("SELECT VersionNumber FROM Version"));
        assertEquals("0", first("SELECT COUNT(*) FROM Categories WHERE Ident='c_custom'"));
    }
}
