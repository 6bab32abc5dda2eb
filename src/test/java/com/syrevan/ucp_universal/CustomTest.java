/*
 * Drives the custom-units screen the way a user does and checks the results in the database
 * through the Db helpers. Each test opens CustomActivity from the launcher menu or from the
 * converter menu, picks a category, fills add, edit or delete dialogs and presses OK, then reads
 * the rows back. setUp clears the endpoint's record of accepted suggestions and makes AsyncTask
 * work run on the calling thread, so an upload has finished by the time a click returns. Only the
 * upload tests start a server, and tearDown stops it. The ManagedDialogs shadow makes managed
 * dialogs behave as on a device.
 */
package com.syrevan.ucp_universal;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import app.calc.ConversionUnit;
import app.calc.NamedUnit;

import com.sun.net.httpserver.HttpsServer;
import com.syrevan.ucplite.R;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.file.Paths;
import java.util.Vector;

import stubs.StubServer;
import stubs.SuggestionEndpoint;

import static com.syrevan.ucp_universal.Db.column;
import static com.syrevan.ucp_universal.Db.sql;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Custom categories and units, and the upload of unit suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomTest.ManagedDialogs.class)
public class CustomTest {
    /** Robolectric's showDialog prepares a dialog once, before creating it; Android creates it first, prepares it each time. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity that this shadow wraps.
         */
        @RealObject private Activity real;

        /**
         * This hands showDialog back to Activity's own code, so a dialog is created once and then
         * prepared again each time it is shown. A reopened add dialog is therefore reset by the
         * activity.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDirect.class, real).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /**
     * Resolves the string resources that assertAlert compares against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until startServer succeeds, so tearDown only stops a server that actually
     * started.
     */
    private HttpsServer server;

    @Before
    public void setUp() {
        SuggestionEndpoint.clear();
        // With an inline executor, the suggestion upload runs inside the OK click, and the
        // endpoint and the Suggestions table can be checked right after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the upload runs at once
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Starts the stand-in servers, waiting while another run holds the port. */
    private void startServer() throws Exception {
        // This makes up to 120 tries, one second apart, and stops at the first successful start.
        // If every try fails, server stays null and the test goes on with no server.
        for (int i = 0; server == null && i < 120; i++)
            try { server = StubServer.start(Paths.get("stubs/rates.txt")); } catch (java.net.BindException e) { Thread.sleep(1000); }
    }

    private static CustomActivity start() {
        CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // The custom screen is reached through the launcher's options menu, and the intent that
        // the menu started is then built.
        shadowOf(launcher).clickMenuItem(R.id.custom_units_cat);
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    private static CustomActivity open(Intent intent) {
        // This checks that the menu really targeted CustomActivity before the activity is built.
        assertEquals(CustomActivity.class.getName(), intent.getComponent().getClassName());
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
        // Idling runs the main-thread work the activity has posted, such as spinner callbacks,
        // before any test reads the screen.
        idle();
        return custom;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names are stored with a trailing space. */
    private double value(String table, String name) {
        // column returns the first column of each row; [0] throws when no row matches. For
        // example, "league" is looked up as 'league '.
        return Double.parseDouble(column("SELECT Value FROM " + table + " WHERE Name='" + name + " '")[0]);
    }

    private static NamedUnit category(CustomActivity custom) {
        // categoryIndex is the category spinner's current selection; it indexes
        // catalog.categoryItems.
        return (NamedUnit) ((Vector) custom.catalog.categoryItems).elementAt(custom.categoryIndex);
    }

    private static void pick(CustomActivity custom, String ident) {
        // This is a linear search by ident. Vector.elementAt throws once pos passes the end, so an
        // unknown ident fails the test.
        int pos = 0;
        while (!ident.equals(((NamedUnit) ((Vector) custom.catalog.categoryItems).elementAt(pos)).ident)) pos++;
        custom.categorySpinner.setSelection(pos);
        idle();
        // This confirms that the selection listener updated categoryIndex after idling.
        assertEquals(ident, category(custom).ident);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog menuAdd(CustomActivity custom) {
        // One menu item adds a category or a unit, depending on the screen's state. When no dialog
        // has been shown yet, getLatestDialog gives null.
        shadowOf(custom).clickMenuItem(R.id.add_cat_unit);
        idle();
        return dialog();
    }

    /** Context menu item id on the row with this name. */
    private static AlertDialog context(CustomActivity custom, int id, String name) {
        // Rows are matched by their exact stored name, including the trailing space.
        int row = 0;
        while (!custom.catalog.getItemName(custom.categoryIndex, row).equals(name)) row++;
        final int position = row;
        // A plain RoboMenuItem carries no menu info, so this subclass supplies the row position,
        // as a long press on the list would.
        custom.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        idle();
        return dialog();
    }

    private static void ok(AlertDialog d) {
        // On invalid input the click handler shows an alert and keeps the form open, which
        // assertAlert then expects.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void unit(CustomActivity custom, AlertDialog d, String name, String abbreviation, String value, String reference, boolean send) {
        type(d, R.id.add_unit_dialog_unit_name, name);
        type(d, R.id.add_unit_dialog_unit_abbreviation, abbreviation);
        type(d, R.id.add_unit_dialog_reference_value, value);
        if (reference != null) // units are equal when their labels are
            ((Spinner) d.findViewById(R.id.add_unit_dialog_reference_combobox)).setSelection(((Vector) custom.catalog.units).indexOf(new ConversionUnit(reference)));
        ((CheckBox) d.findViewById(R.id.send_suggestion_check_box)).setChecked(send);
        // When send is checked, OK saves the unit and also starts the suggestion upload.
        ok(d);
    }

    private void assertAlert(int message) {
        // The latest dialog is the alert shown above the form; pressing OK on it leaves the form
        // ready to be typed into again.
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(message), text(d, android.R.id.message));
        ok(d);
    }

    private static int listed(CustomActivity custom) {
        // Only custom entries appear in this list, so the count ignores built-in units.
        return ((ListView) custom.findViewById(R.id.custom_item_list_view)).getAdapter().getCount();
    }

    @Test
    public void customCategoryAddRenameDelete() {
        CustomActivity custom = start();
        AlertDialog add = menuAdd(custom);
        type(add, R.id.add_category_dialog_name, "Widgets");
        ok(add);
        // Each custom category gets its own table named Cat followed by its _id.
        String id = column("SELECT _id FROM Categories WHERE Name='Widgets ' AND Ident='c_custom'")[0];
        assertEquals(1, column("SELECT name FROM sqlite_master WHERE name='Cat" + id + "'").length);
        assertEquals(1, listed(custom));
        // A converter opened on c_mass also sees the new category.
        assertTrue(ConvertTest.converter("c_mass").get().unitStore.indexOfCategory("Widgets ") >= 0);

        add = menuAdd(custom);
        type(add, R.id.add_category_dialog_name, "  ");
        ok(add);
        assertAlert(R.string.custom_category_invalid_name);
        // "widgets" clashes with "Widgets", so name checks ignore case.
        type(add, R.id.add_category_dialog_name, "widgets");
        ok(add);
        assertAlert(R.string.custom_category_name_used);
        add.dismiss();

        AlertDialog edit = context(custom, R.id.custom_context_edit, "Widgets ");
        // The edit dialog shows the name without its trailing space.
        assertEquals("Widgets", text(edit, R.id.add_category_dialog_name));
        type(edit, R.id.add_category_dialog_name, "Gadgets");
        ok(edit);
        assertEquals("Gadgets ", column("SELECT Name FROM Categories WHERE _id=" + id)[0]);

        AlertDialog delete = context(custom, R.id.custom_context_delete, "Gadgets ");
        assertTrue(text(delete, android.R.id.message).contains("Gadgets"));
        ok(delete);
        assertEquals(0, column("SELECT _id FROM Categories WHERE _id=" + id).length);
        // Deleting a category also drops its table.
        assertEquals(0, column("SELECT name FROM sqlite_master WHERE name='Cat" + id + "'").length);
        assertEquals(0, listed(custom));
    }

    @Test
    public void customUnitAddEditDeleteConverts() {
        CustomActivity custom = start();
        pick(custom, "c_numbers");
        assertNull(menuAdd(custom)); // numeral systems take no custom units
        pick(custom, "c_length"); // built-in units are not listed: list and unit positions differ
        // 3*1609.344/1000 is 4.828032 km, which is stored as 4828.032 in metres.
        unit(custom, menuAdd(custom), "league", "lea", "3*1609.344/1000", "kilometre", false);
        // The comma is read as a decimal point, so this is 201.168 m.
        unit(custom, menuAdd(custom), "furlong", "fur", "201,168", "metre", false);
        assertEquals(2, listed(custom));
        assertEquals(4828.032, value("Cat1", "league"), 1e-9);

        String position = column("SELECT Position FROM Cat1 WHERE Name='furlong '")[0];
        AlertDialog edit = context(custom, R.id.custom_context_edit, "furlong ");
        assertEquals("furlong", text(edit, R.id.add_unit_dialog_unit_name));
        // The edit dialog shows the stored value with a '.'.
        assertEquals("201.168", text(edit, R.id.add_unit_dialog_reference_value));
        unit(custom, edit, "chain", "ch", "22", "yard", false);
        // 22 yards × 0.9144 m is 20.1168 m.
        assertEquals(20.1168, value("Cat1", "chain"), 1e-12);
        // The edit keeps the row's Position and records the new reference unit in Origin.
        assertEquals("ch yard " + position, column("SELECT Abbreviation || ' ' || Origin || ' ' || Position FROM Cat1 WHERE Name='chain '")[0]);
        // Editing renames the row in place, so no furlong row is left behind.
        assertEquals(0, column("SELECT _id FROM Cat1 WHERE Name LIKE 'furlong%'").length);

        ConvertActivity convert = ConvertTest.converter("c_length").get();
        convert.fromSpinner.setSelection(convert.unitStore.indexOfUnit("league "));
        convert.toSpinner.setSelection(convert.unitStore.indexOfUnit("chain "));
        idle();
        convert.fromValueField.setText("1");
        idle();
        // 4828.032 m / 20.1168 m is exactly 240 chains.
        assertEquals("240", convert.toValueField.getText().toString());
        // the converter's menu opens the screen on its category
        shadowOf(convert).clickMenuItem(R.id.custom_units_con);
        // Opened from the converter, the custom screen starts on the converter's category,
        // c_length.
        assertEquals("c_length", category(open(shadowOf(convert).getNextStartedActivity())).ident);

        ok(context(custom, R.id.custom_context_delete, "chain "));
        assertEquals(0, column("SELECT _id FROM Cat1 WHERE Name='chain '").length);
        assertEquals(1, listed(custom));
    }

    @Test
    public void unitNameValueAndReferenceRules() {
        CustomActivity custom = start();
        AlertDialog add = menuAdd(custom);
        type(add, R.id.add_category_dialog_name, "Tools");
        ok(add);
        pick(custom, "c_custom");
        String table = "Cat" + category(custom).id;

        // the first unit is the base: no reference, the value is ignored
        add = menuAdd(custom);
        // The value field is hidden for a category's first unit.
        assertEquals(View.GONE, add.findViewById(R.id.add_unit_dialog_reference_value).getVisibility());
        unit(custom, add, "hand", "", "abc", null, false);
        // "abc" was ignored, and the base unit is stored at 1.
        assertEquals(1, value(table, "hand"), 0);

        add = menuAdd(custom);
        unit(custom, add, "", "", "2", "hand ", false);
        assertAlert(R.string.custom_unit_invalid_name);
        unit(custom, add, "HAND", "", "2", "hand ", false);
        assertAlert(R.string.custom_unit_name_used);
        // Empty, non-numeric, zero, negative and unbalanced values are all rejected.
        for (String bad : new String[] {"", "abc", "0", "-2", "2*(3"}) {
            unit(custom, add, "foot", "", bad, "hand ", false);
            assertAlert(R.string.custom_unit_invalid_value);
        }
        // expressions, ',' for '.', relative to the reference
        unit(custom, add, "foot", "", "2*(3+4,5)", "hand ", false);
        assertFalse(add.isShowing());
        unit(custom, menuAdd(custom), "yard", "yd", "3", "foot ", false);
        assertEquals(15, value(table, "foot"), 1e-12);
        assertEquals(45, value(table, "yard"), 1e-12);

        AlertDialog edit = context(custom, R.id.custom_context_edit, "yard ");
        assertEquals("3", text(edit, R.id.add_unit_dialog_reference_value));
        // A unit cannot take itself as its reference.
        unit(custom, edit, "yard", "yd", "1", "yard ", false);
        assertAlert(R.string.custom_unit_invalid_reference);
        unit(custom, edit, "yard", "yd", "4", "foot ", false);
        // 4 feet × 15 hands is 60 hands.
        assertEquals(60, value(table, "yard"), 1e-12);

        // the "send" choice is kept for the next dialog
        assertFalse(((CheckBox) menuAdd(custom).findViewById(R.id.send_suggestion_check_box)).isChecked());
    }

    @Test
    public void suggestionIsUploaded() throws Exception {
        startServer();
        CustomActivity custom = start();
        pick(custom, "c_mass");
        // 14 pounds is sent with pound as its origin.
        unit(custom, menuAdd(custom), "stone", "st", "14", "pound", true);
        assertEquals(1, SuggestionEndpoint.accepted().size());
        JSONObject sent = SuggestionEndpoint.accepted().get(0);
        assertEquals("stone", sent.getString("name"));
        // 14 × 0.45359237 kg is 6.35029318, the value the test expects in the kilogram base.
        assertEquals(6.35029318, Double.parseDouble(sent.getString("value")), 1e-12);
        assertEquals(14, Double.parseDouble(sent.getString("valueToOrigin")), 0);
        assertEquals("pound", sent.getString("origin"));
        assertEquals("Mass", sent.getString("categoryName"));
        assertEquals(Integer.toString(category(custom).id), sent.getString("categoryID"));
        // An accepted suggestion is removed from the Suggestions table.
        assertEquals(0, column("SELECT _id FROM Suggestions").length);
    }

    @Test
    public void uploadCountsFailuresDropsOldRowsAndRunsOnceAtConverterStart() throws Exception {
        CustomActivity custom = start();
        pick(custom, "c_mass");
        unit(custom, menuAdd(custom), "stone", "st", "14", "pound", true); // no server: counts an attempt
        String id = column("SELECT _id FROM Suggestions")[0];
        assertEquals("1", column("SELECT Attempt FROM Suggestions")[0]);
        String cols = "Name, Abbreviation, CategoryID, ValueToOrigin, CategoryName, Origin, Locale, UserID";
        // This template copies the stored suggestion with the Value and Attempt given to
        // String.format.
        String copy = "INSERT INTO Suggestions (" + cols + ", Value, Attempt) SELECT " + cols + ", %s, %s FROM Suggestions WHERE _id=" + id;
        sql(String.format(copy, "Value", "4"));   // past 3 attempts: dropped unsent
        sql(String.format(copy, "'abc'", "0"));   // refused by the server
        // The row inserted last, holding the non-numeric value, is the one the server refuses.
        String refused = column("SELECT MAX(_id) FROM Suggestions")[0];

        startServer();
        // Clearing the static flag lets the next converter start run the upload again.
        ConvertActivity.suggestionsLoaded = false;
        ConvertTest.converter("c_length");
        // Only the original stone is accepted; the row past its attempts is deleted, and the
        // refused row stays with its Attempt raised from 0 to 1.
        assertEquals(1, SuggestionEndpoint.accepted().size());
        assertEquals(1, column("SELECT _id FROM Suggestions").length);
        assertEquals("1", column("SELECT Attempt FROM Suggestions WHERE _id=" + refused)[0]);
        ConvertTest.converter("c_length"); // once per process
        // The flag is set now, so a second converter start sends nothing and the count stays at 1.
        assertEquals("1", column("SELECT Attempt FROM Suggestions WHERE _id=" + refused)[0]);
    }
}
