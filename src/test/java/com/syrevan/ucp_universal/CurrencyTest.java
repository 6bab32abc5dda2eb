package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import app.calc.ConvertActivityData;
import app.calc.CurrencyRatesTask;
import app.calc.NamedUnit;

import com.sun.net.httpserver.HttpsServer;
import com.syrevan.ucplite.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import stubs.StubServer;

/** The currency update from the converter's menu, against the stand-in feeds of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {
    private static final String RATES = "DATE 2024-05-17\nUSD 1\nEUR 1.0865\nCAD 0.7342\nGBP 1.2703\nJPY 0.006421\nXXX 3\n";
    private final PausedExecutorService background = new PausedExecutorService();
    private File rates;
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        rates = File.createTempFile("rates", ".txt");
        writeRates(RATES);
        server = StubServer.start(rates.toPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        server.stop(0);
        rates.delete();
    }

    private void writeRates(String text) throws Exception {
        Files.write(rates.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the currency category in the launcher's list, sets the source and opens the converter. */
    private static ConvertActivity open(int source) {
        CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(launcher).edit()
                .putString("currencySource", Integer.toString(source)).commit();
        int pos = 0;
        while (!"c_currency".equals(((NamedUnit) launcher.categoryManager.categories.elementAt(pos)).ident)) pos++;
        ListView list = launcher.findViewById(R.id.category_list_view);
        list.performItemClick(null, pos, pos);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ConvertActivity a = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Taps the menu's update and lets the background work and its result on the main thread run. */
    private void update(ConvertActivity a) {
        shadowOf(a).clickMenuItem(R.id.currency_update_con);
        background.runAll();
        idle();
        assertFalse(a.currencyUpdateRunning);
    }

    /** The currency table as "name position" to value, read through the database helper. */
    private static TreeMap<String, Double> table(ConvertActivity a) {
        int id = ((NamedUnit) a.unitStore.categories.elementAt(a.unitStore.indexOfCurrencyCategory())).id;
        TreeMap<String, Double> rows = new TreeMap<String, Double>();
        Cursor c = a.unitStore.dbHelper.queryUnits(id, 0, true);
        while (c.moveToNext())
            rows.put(c.getString(c.getColumnIndexOrThrow("Name")) + " " + c.getInt(c.getColumnIndexOrThrow("Position")),
                    c.getDouble(c.getColumnIndexOrThrow("Value")));
        c.close();
        return rows;
    }

    /** Converts 1 of the unit named from into the unit named to, through the converter's fields. */
    private static double convert(ConvertActivity a, String from, String to) {
        a.fromSpinner.setSelection(unitPosition(a, from));
        a.toSpinner.setSelection(unitPosition(a, to));
        idle();
        a.fromValueField.setText("1");
        idle();
        return Double.parseDouble(a.toValueField.getText().toString().replace(",", ""));
    }

    private static int unitPosition(ConvertActivity a, String name) {
        for (int i = 0; i < a.fromSpinner.getCount(); i++) {
            Cursor c = (Cursor) a.fromSpinner.getItemAtPosition(i);
            if (c.getString(c.getColumnIndexOrThrow("Name")).startsWith(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * One update from the given source: its base currency is stored at 1, the other rates are the
     * feed's own (BoC) or inverted (ECB, JSON) so that every source gives the same conversions; new
     * currencies are added after the existing ones, a code without a name (XXX) is skipped.
     */
    private void updatesFrom(int source, String base) {
        ConvertActivity a = open(source);
        update(a);
        String date = "2024-05-17";
        String[] status = a.getResources().getStringArray(R.array.currency_source_status);
        String[] updated = a.getResources().getStringArray(R.array.currency_source_updated);
        assertEquals(status[source] + "  " + date, a.statusText.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(updated[source] + " " + date + "\n\n"));
        TreeMap<String, Double> rows = table(a);
        assertEquals("[CAD Canadian Dollar 3, EUR Euro 1, GBP British Pound Sterling 4, JPY Japanese Yen 100004, USD US Dollar 2]",
                rows.keySet().toString());
        for (String name : rows.keySet())
            if (name.startsWith(base)) assertEquals(1.0, rows.get(name), 0);
        assertEquals(1.0865, convert(a, "EUR", "USD"), 1e-4);
        assertEquals(155.74, convert(a, "USD", "JPY"), 1e-2);
        assertEquals(1.4798, convert(a, "EUR", "CAD"), 1e-4);
    }

    @Test
    public void updatesFromBankOfCanada() {
        updatesFrom(0, "CAD");
    }

    @Test
    public void updatesFromEcb() {
        updatesFrom(1, "EUR");
    }

    @Test
    public void updatesFromJsonFeed() {
        updatesFrom(2, "USD");
    }

    /** A refused request, a feed without usable rates and no network each show their own message and change nothing. */
    @Test
    public void failuresChangeNothing() throws Exception {
        ConvertActivity a = open(0);
        TreeMap<String, Double> before = table(a);
        CharSequence statusBefore = a.statusText.getText();

        rates.delete();
        update(a);
        assertEquals(a.getString(R.string.currency_connection_failed) + " 503", ShadowToast.getTextOfLatestToast());

        writeRates("DATE 2024-05-17\nCAD 1\nXXX 3\n");
        update(a);
        assertEquals(a.getString(R.string.currency_acquisition_failed), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        writeRates(RATES);
        update(a);
        assertEquals(a.getString(R.string.currency_connection_failure), ShadowToast.getTextOfLatestToast());

        assertEquals(before, table(a));
        assertEquals(statusBefore.toString(), a.statusText.getText().toString());
    }

    /** While one update runs, a second tap is refused with its toast; the first one then completes. */
    @Test
    public void secondRequestIsRefused() {
        ConvertActivity a = open(1);
        shadowOf(a).clickMenuItem(R.id.currency_update_con);
        shadowOf(a).clickMenuItem(R.id.currency_update_con);
        assertEquals(a.getString(R.string.currency_update_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(1, background.runAll());
        idle();
        assertFalse(a.currencyUpdateRunning);
        assertEquals(1.0865, convert(a, "EUR", "USD"), 1e-4);
    }

    /** The JSON feed must quote USD at exactly 1, or the whole feed is refused. */
    @Test
    public void jsonFeedNeedsUsdAtOne() throws Exception {
        ConvertActivity a = open(2);
        ConvertActivityData data = new ConvertActivityData();
        data.activity = a;
        data.items = new Vector();
        CurrencyRatesTask task = new CurrencyRatesTask(2);
        assertEquals(0, (int) task.setUp(data));
        try {
            task.parseFxJson(new JSONObject("{\"f\": {\"date\": \"2024-05-17\", \"r\": {\"USD\": 0.5, \"EUR\": 0.46}}}"));
            fail();
        } catch (Exception e) {
            assertEquals("No USD as default", e.getMessage());
        }
    }
}
