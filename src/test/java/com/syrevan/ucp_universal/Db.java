/*
 * Test helpers that run SQL through the app's content provider: sql sends a statement as an insert
 * with the text under key "0", and column runs a query passed as the selection and returns the
 * first column of each row.
 */
package com.syrevan.ucp_universal;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

/** Runs SQL through the app's data provider for the tests. */
final class Db {
    static void sql(String statement) {
        ContentValues values = new ContentValues();
        values.put("0", statement);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseProvider.AUTHORITY_URI, values);
    }

    static String[] column(String query) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DatabaseProvider.AUTHORITY_URI, null, query, null, null);
        String[] out = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) out[i] = c.getString(0);
        c.close();
        return out;
    }
}
