/*
 * Robolectric tests of ConvertActivity. They cover conversion across units, the on-screen
 * keyboard, the menu, long presses on results, format settings, numeral systems, offset and
 * inverse units, saved per-category state, and the layout settings. converter() opens the
 * converter the way a user does, through a click in the launcher's list. convert() picks both
 * units and then types the value, idling the main looper after each step so that change listeners
 * run before results are read. list() reads the result of every unit in spinner order from
 * unitStore.unitResults.
 */
package com.syrevan.ucp_universal;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.calc.NamedUnit;

import com.syrevan.ucplite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Converting, the converter's keyboard, its menu and the long press on a result. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    /**
     * The controller of the converter opened last, kept so tests can drive its lifecycle and
     * deliver results.
     */
    private ActivityController<ConvertActivity> controller;

    /** Picks the category with this ident in the launcher's list and opens the converter on it. */
    static ActivityController<ConvertActivity> converter(String ident) {
        CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        int pos = 0;
        while (!ident.equals(((NamedUnit) launcher.categoryManager.categories.elementAt(pos)).ident)) pos++;
        ((ListView) launcher.findViewById(R.id.category_list_view)).performItemClick(null, pos, pos);
        // Builds the converter from the intent the list click started.
        ActivityController<ConvertActivity> converter = Robolectric.buildActivity(ConvertActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        idle();
        return converter;
    }

    private ConvertActivity open(String ident) {
        controller = converter(ident);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks the units by their position and types the value, as the user does. */
    private static String convert(ConvertActivity a, String value, int from, int to) {
        // Units are picked before the value is typed, so the typed value is converted with the new
        // units.
        a.fromSpinner.setSelection(from);
        a.toSpinner.setSelection(to);
        idle();
        a.fromValueField.setText(value);
        idle();
        return a.toValueField.getText().toString();
    }

    private static String list(ConvertActivity a) {
        return Arrays.toString(a.unitStore.unitResults);
    }

    private static void touch(View v, float x, float y) {
        // Only a down event is sent; the long press tests then let a second pass so the press
        // counts as long.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Presses the key with this label on the keyboard that is shown. */
    private static void press(ConvertActivity a, String label) {
        // Calls onKey directly with the first code of every key whose label matches, without going
        // through the view's touch handling.
        for (Keyboard.Key key : a.keyboardController.keyboardView.getKeyboard().getKeys())
            if (label.equals(String.valueOf(key.label))) a.keyboardController.onKey(key.codes[0], key.codes);
        idle();
    }

    private static void back(ConvertActivity a) {
        // Back is a down and up pair, as from a hardware key.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void typedValueConvertsToEveryUnit() {
        ConvertActivity a = open("c_length");
        assertEquals("Length", a.getTitle().toString());
        // "2*(3+4)" is evaluated to 14 first; at position 1 that is 0.014, which is 14 times
        // 0.001.
        assertEquals("0.014", convert(a, "2*(3+4)", 0, 1));
        assertEquals("[14, 0.014, 1400, 14000, 551.1811024, 45.93175853, 15.31058618, 0.008699196691]", list(a));
        // Row 1 of the result list shows the same text as the converter row.
        assertEquals("0.014", ((TextView) a.resultListView.getChildAt(1).findViewById(R.id.to_list_value)).getText().toString());
        // A broken expression gives a message, and every result is emptied.
        assertEquals("Invalid expression", convert(a, "2+", 0, 1));
        assertEquals("[, , , , , , , ]", list(a));
    }

    @Test
    public void keyboardOpensOnTouchTypesAndClosesOnBack() {
        ConvertActivity a = open("c_length");
        View keyboard = a.keyboardController.keyboardView;
        assertEquals(View.GONE, keyboard.getVisibility());
        touch(a.fromValueField, 1, 1);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Length uses the numeric keyboard.
        assertSame(a.keyboardController.numericKeyboard, a.keyboardController.keyboardView.getKeyboard());
        press(a, "2");
        press(a, "+");
        press(a, "3");
        // The field starts as "1" with the cursor after it, so the three keys append, and 12+3
        // converts to 15.
        assertEquals("12+3", a.fromValueField.getText().toString());
        assertEquals("15", a.toValueField.getText().toString());
        press(a, "DEL");
        // DEL without a selection removes the character before the cursor.
        assertEquals("12+", a.fromValueField.getText().toString());
        a.fromValueField.setSelection(1);
        press(a, "5");
        // With the cursor after the first character, "5" goes in there: "1" + "5" + "2+".
        assertEquals("152+", a.fromValueField.getText().toString());
        // The first back only hides the keyboard, and the second one finishes the activity.
        back(a);
        assertEquals(View.GONE, keyboard.getVisibility());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());

        ConvertActivity n = open("c_numbers");
        // Position 4 of the numeral systems is the Roman one, which switches the field to the
        // letter keyboard.
        n.fromSpinner.setSelection(4);
        idle();
        touch(n.fromValueField, 1, 1);
        assertSame(n.keyboardController.qwertyKeyboard, n.keyboardController.keyboardView.getKeyboard());
        press(n, "DEL");
        press(n, "X");
        press(n, "I");
        press(n, "V");
        assertEquals("14", n.toValueField.getText().toString());
        press(n, "Done");
        assertEquals(View.GONE, n.keyboardController.keyboardView.getVisibility());
    }

    @Test
    public void menuSwapsSortsShowsHiddenAndOpensScreens() {
        ConvertActivity a = open("c_length");
        ShadowActivity s = shadowOf(a);
        convert(a, "1", 1, 7);
        // Swapping exchanges the two spinner positions and converts the same value the other way:
        // 1 of unit 7 is 1.609344 of unit 1.
        s.clickMenuItem(R.id.invert_units_con);
        assertEquals(7, a.fromSpinner.getSelectedItemPosition());
        assertEquals(1, a.toSpinner.getSelectedItemPosition());
        assertEquals("1.609344", a.toValueField.getText().toString());

        s.clickMenuItem(R.id.sort_alphabetical_con);
        // Re-sorting keeps the same unit selected, though its position changes.
        assertEquals("centimetre", a.unitStore.unitNameAt(0));
        assertEquals("mile", a.unitStore.unitNameAt(a.fromSpinner.getSelectedItemPosition()));
        s.clickMenuItem(R.id.sort_logical_con);
        assertEquals("metre", a.unitStore.unitNameAt(0));

        // Marks a unit hidden directly in the provider's database, so the menu's hidden toggles
        // have something to act on.
        DatabaseProvider.dbHelper.getWritableDatabase().execSQL("UPDATE Cat1 SET Hidden=1 WHERE Name=?", new Object[] {"yard"});
        s.clickMenuItem(R.id.show_hidden_unmarked_con);
        // Leaving hidden units out drops one of the eight.
        assertEquals(7, a.fromSpinner.getCount());
        s.clickMenuItem(R.id.show_hidden_marked_con);
        assertEquals(8, a.fromSpinner.getCount());

        s.clickMenuItem(R.id.custom_units_con);
        ShadowActivity.IntentForResult custom = s.getNextStartedActivityForResult();
        assertEquals(CustomActivity.class.getName(), custom.intent.getComponent().getClassName());
        // While the custom units screen is open the spinner holds 32 units; the result and resume
        // bring back the category's 8.
        assertEquals(32, a.fromSpinner.getCount());
        controller.pause();
        // The result is delivered between pause and resume, as on a device.
        s.receiveResult(custom.intent, 0, null);
        controller.resume();
        assertEquals(8, a.fromSpinner.getCount());
        // The unit that was selected before stays selected after the reload.
        assertEquals("mile", a.unitStore.unitNameAt(a.fromSpinner.getSelectedItemPosition()));

        s.clickMenuItem(R.id.manage_con);
        assertEquals(ManageActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        s.clickMenuItem(R.id.preferences_con);
        assertEquals(PreferencesActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressCopiesValueOrSelectsUnit() {
        ConvertActivity a = open("c_length");
        convert(a, "2", 0, 0);
        ListView list = a.resultListView;
        View row = list.getChildAt(1);
        // Presses on the last digit of row 1's value and holds for a second; a long press on the
        // value copies it.
        touch(list, row.findViewById(R.id.to_list_value).getRight() - 1, row.getTop() + 1); // the value's last digit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.002", clipboard.getText().toString());
        // The toast has two spaces after the colon.
        assertEquals("Copied:  0.002", ShadowToast.getTextOfLatestToast());

        // Lifts the first press before the next one, so the two long presses stay apart.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, row.findViewById(R.id.to_list_value).getRight() - 1, row.getTop() + 1, 0));
        // A long press at the list's right edge on row 2, away from that row's value, selects its
        // unit as the source instead.
        touch(list, list.getWidth() - 1, list.getChildAt(2).getTop() + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, a.fromSpinner.getSelectedItemPosition());
        assertEquals("Selected:  centimetre", ShadowToast.getTextOfLatestToast());
    }

    /** Sets the result format in the preferences screen and comes back to the converter. */
    private static void format(ConvertActivity a, String type, String precision) {
        shadowOf(a).clickMenuItem(R.id.preferences_con);
        prefs().edit().putString("formatType", type).putString("formatPrecision", precision).commit();
        // Preferences are written directly while the settings screen is open; delivering its
        // result makes the converter read them again.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, null);
        idle();
    }

    @Test
    public void resultFormatsFollowTheSettings() {
        ConvertActivity a = open("c_length");
        convert(a, "1234.5678", 0, 0);
        format(a, "1", "4");
        // Type 1 writes a three-digit exponent with precision counting significant digits:
        // 1234.5678 becomes 1.235 with precision 4 and 1.23457 with precision 6.
        assertEquals("1.235E+003", a.toValueField.getText().toString());
        format(a, "1", "6");
        assertEquals("1.23457E+003", a.toValueField.getText().toString());
        format(a, "2", "6");
        // Type 2 groups thousands and shows the whole value.
        assertEquals("1,234.5678", a.toValueField.getText().toString());
        format(a, "3", "4");
        assertEquals("1.235E+3", a.toValueField.getText().toString());
        // Type 3 keeps the exponent a multiple of 3: 0.000123456 is 123.456E-6, and precision 4
        // rounds it to 123.5.
        assertEquals("-123.5E-6", convert(a, "-0.000123456", 0, 0));
        format(a, "0", "4");
        // Type 0 writes the plain number.
        assertEquals("-0.000123456", a.toValueField.getText().toString());
    }

    @Test
    public void numeralSystemsAndTheirErrors() {
        ConvertActivity a = open("c_numbers");
        // 5003 is at least 4000, so its thousands part, 5, is written as V inside "OL(...)" and
        // the remaining 3 as III.
        assertEquals("OL(V)III", convert(a, "5003", 0, 4));
        assertEquals("[5003, 1001110001011, 11613, 138B, OL(V)III]", list(a));
        // Lower case is accepted.
        assertEquals("5003", convert(a, "ol(v)iii", 4, 0));
        // A parenthesised part alone counts as thousands: IV times 1000 gives 4000.
        assertEquals("4000", convert(a, "(IV)", 4, 0));
        // 3999 is the largest plain form: MMM, CM, XC and IX.
        assertEquals("MMMCMXCIX", convert(a, "3999", 0, 4));
        assertEquals("255", convert(a, "ff", 3, 0));
        // Each is refused: "IIII" is not the usual form of 4, the parentheses are misplaced, or
        // "A" is no Roman digit.
        for (String bad : new String[] {"IIII", "V(", "X)", "XV(I)", "A(V)"})
            assertEquals(bad, "invalid Roman numeral", convert(a, bad, 4, 0));
        // A failed parse empties every result.
        assertEquals("[, , , , ]", list(a));
        assertEquals("invalid binary number", convert(a, "12", 1, 0));
        // Twenty hex digits need 80 bits, more than a long holds.
        assertEquals("result too large", convert(a, "FFFFFFFFFFFFFFFFFFFF", 3, 0));
        // Empty input gives empty output.
        assertEquals("", convert(a, "", 0, 4));
    }

    @Test
    public void offsetAndInverseUnits() {
        ConvertActivity t = open("c_temperature");
        assertEquals("212", convert(t, "100", 1, 2));
        // Offset units: 100 at position 1 is 373.15 at position 0 and 212 at position 2, which is
        // 100 times 1.8 plus 32.
        assertEquals("[373.15, 100, 212, 671.67]", list(t));
        // -40 is where these two scales meet.
        assertEquals("-40", convert(t, "-40", 2, 1));
        ConvertActivity f = open("c_fuel_efficiency");
        // Inverse units take the reciprocal: 5 at position 1 gives 100 / 5 = 20 at position 0.
        assertEquals("20", convert(f, "5", 1, 0));
        assertEquals("[20, 5, 47.04291667]", list(f));
        assertEquals("5", convert(f, "20", 0, 1));
        assertEquals("4.704291667", convert(f, "50", 1, 2));
        assertEquals("0", convert(f, "0", 0, 2));
        // Zero has no reciprocal, so the inverse unit's result stays empty while the others are 0.
        assertEquals("[0, , 0]", list(f));
    }

    @Test
    public void valueUnitsAndListPositionComeBackPerCategory() {
        ConvertActivity a = open("c_length");
        convert(a, "42", 1, 7);
        a.resultListView.setSelection(5);
        idle();
        // Destroying the converter saves the category's value, units and list position.
        controller.pause().stop().destroy();
        ConvertActivity m = open("c_mass");
        // An empty value is saved for mass, and it comes back as "1" below.
        convert(m, "", 2, 3);
        controller.pause().stop().destroy();

        ConvertActivity b = open("c_length");
        assertEquals("42", b.fromValueField.getText().toString());
        assertEquals(1, b.fromSpinner.getSelectedItemPosition());
        assertEquals(7, b.toSpinner.getSelectedItemPosition());
        int first = b.resultListView.getFirstVisiblePosition();
        // The restored scroll keeps position 5 visible.
        assertTrue(first > 0 && first <= 5 && b.resultListView.getLastVisiblePosition() >= 5);
        // 42 from position 1 to position 7 converts again on reopening.
        assertEquals("26.09759007", b.toValueField.getText().toString());
        ConvertActivity c = open("c_mass");
        assertEquals("1", c.fromValueField.getText().toString());
        assertEquals(2, c.fromSpinner.getSelectedItemPosition());
        assertEquals(3, c.toSpinner.getSelectedItemPosition());
    }

    @Test
    public void layoutAbbreviationAndStatusSettingsShapeTheScreen() {
        // Layout 2 shows only the result list, and units appear without abbreviations.
        prefs().edit().putString("screenLayout", "2").putBoolean("showAbbreviations", false).commit();
        ConvertActivity a = open("c_length");
        assertEquals(View.GONE, a.toValueField.getVisibility());
        assertEquals(View.VISIBLE, a.resultListView.getVisibility());
        assertEquals("metre", ((TextView) a.fromSpinner.getSelectedView()).getText().toString());
        convert(a, "2", 0, 0);
        assertEquals("[2, 0.002, 200, 2000, 78.74015748, 6.56167979, 2.187226597, 0.001242742384]", list(a));
        // Layout 1 shows only the converter row, and units are shown as "name, abbreviation".
        prefs().edit().putString("screenLayout", "1").putBoolean("showAbbreviations", true).commit();
        a = open("c_length");
        assertEquals(View.VISIBLE, a.toValueField.getVisibility());
        assertEquals(View.GONE, a.resultListView.getVisibility());
        assertEquals("metre, m", ((TextView) a.fromSpinner.getSelectedView()).getText().toString());
        // Length has no status text, so the status line is hidden.
        assertEquals(View.GONE, a.statusText.getVisibility());

        a = open("c_temperature_interval");
        // The temperature interval category shows its warning in the status line.
        assertEquals(a.getString(R.string.temperature_warning), a.statusText.getText().toString());
        assertEquals(View.VISIBLE, a.statusText.getVisibility());
        prefs().edit().putString("currencyRatesInfo", "ECB 2024-05-02").commit();
        a = open("c_currency");
        // The currency category shows the stored rates info as its status.
        assertEquals("ECB 2024-05-02", a.statusText.getText().toString());

        // On a long landscape screen the category spinner is hidden, and it stays hidden after the
        // keyboard opens and closes.
        RuntimeEnvironment.setQualifiers("+long-land");
        a = open("c_length");
        assertEquals(View.GONE, a.categorySpinner.getVisibility());
        touch(a.fromValueField, 1, 1);
        back(a);
        assertEquals(View.GONE, a.categorySpinner.getVisibility());
    }
}
