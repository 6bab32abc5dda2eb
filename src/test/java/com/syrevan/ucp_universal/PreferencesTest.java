/*
 * Robolectric tests of the settings screen: open builds the settings activity from an intent a
 * menu click started and looks up its SettingsFragment under the tag "TAG", after which tests set
 * preference values directly and check summaries, enabled states, the pendingRefresh flag and the
 * leave prompt. The last test starts from a converter, changes settings, then hands a result back
 * to it and checks that the converter applied them.
 */
package com.syrevan.ucp_universal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.preference.CheckBoxPreference;

import com.syrevan.ucplite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import app.calc.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, reached from the category list's and the converter's menus. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private PreferencesActivity prefs;
    private SettingsFragment fragment;

    private void open(Intent intent) {
        // Checking the target class first makes a wrongly wired menu item fail here rather than
        // while building the activity.
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Both fields are reassigned on every open, so each test works on the screen it opened
        // last.
        fragment = (SettingsFragment) prefs.getSupportFragmentManager().findFragmentByTag("TAG");
    }

    private CategoryActivity launcher() {
        CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.preferences_cat);
        open(shadowOf(launcher).getNextStartedActivity());
        return launcher;
    }

    @Test
    public void showsEverySettingWithItsSummary() {
        launcher();
        // These are the summaries of a fresh install's defaults; under the default automatic
        // format the digits setting is disabled.
        assertEquals("Converter and result list", fragment.screenLayoutPref.getSummary().toString());
        assertEquals("in logical order", fragment.sortUnitsPref.getSummary().toString());
        assertEquals("Automatic\nExample:   123123.4568", fragment.formatTypePref.getSummary().toString());
        assertEquals("Digits: 6", fragment.formatPrecisionPref.getSummary().toString());
        assertFalse(fragment.formatPrecisionPref.isEnabled());
        assertEquals("Bank of Canada (daily rates, base CAD)", fragment.currencySourcePref.getSummary().toString());
        assertEquals("System language", fragment.databaseLocalePref.getSummary().toString());
        assertEquals("Follow the system", fragment.backgroundColorPref.getSummary().toString());
        assertTrue(fragment.findPreference("showAbbreviations") instanceof CheckBoxPreference);
        assertTrue(fragment.findPreference("separateCategoryScreen") instanceof CheckBoxPreference);

        // changes update the summaries as they happen; none of these needs a refresh
        fragment.sortUnitsPref.setValue("2");
        assertEquals("in alphabetical order", fragment.sortUnitsPref.getSummary().toString());
        fragment.currencySourcePref.setValue("1");
        assertEquals("European Central Bank (daily rates, base EUR)", fragment.currencySourcePref.getSummary().toString());
        // No change here needs a refresh, so back finishes at once and no dialog was ever shown.
        prefs.onBackPressed();
        assertTrue(prefs.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void digitsFollowTheFormat() {
        launcher();
        fragment.formatTypePref.setValue("1");
        assertTrue(fragment.formatPrecisionPref.isEnabled());
        // The format summary's example is rebuilt from the precision: with 2 digits it becomes
        // 1.2E+005.
        fragment.formatPrecisionPref.setValue("2");
        assertEquals("Fixed number of digits\nExample:   1.2E+005", fragment.formatTypePref.getSummary().toString());
        assertEquals("Digits: 2", fragment.formatPrecisionPref.getSummary().toString());

        // the scientific format offers 4 digits or more and raises a smaller precision to 4
        fragment.formatTypePref.setValue("3");
        assertEquals("4", fragment.formatPrecisionPref.getValue());
        assertEquals("Digits: 4", fragment.formatPrecisionPref.getSummary().toString());
        assertEquals("4", fragment.formatPrecisionPref.getEntryValues()[0].toString());
        assertEquals("Scientific\nExample:   123.1E+3", fragment.formatTypePref.getSummary().toString());

        // Leaving scientific for digit grouping disables the digits setting, and its choices start
        // at 2 again.
        fragment.formatTypePref.setValue("2");
        assertFalse(fragment.formatPrecisionPref.isEnabled());
        assertEquals("2", fragment.formatPrecisionPref.getEntryValues()[0].toString());
        assertEquals("Digit grouping\nExample:   123,123.4568", fragment.formatTypePref.getSummary().toString());
    }

    @Test
    public void refreshSettingsAskBeforeLeaving() {
        launcher();
        ((CheckBoxPreference) fragment.findPreference("separateCategoryScreen")).setChecked(false);
        assertTrue(fragment.pendingRefresh);
        // Each setting is checked to raise pendingRefresh on its own, so the flag is cleared
        // before the next one.
        fragment.pendingRefresh = false;
        fragment.databaseLocalePref.setValue("de");
        assertTrue(fragment.pendingRefresh);
        // The language summary shows the language's own name, here Deutsch for de.
        assertEquals("Deutsch", fragment.databaseLocalePref.getSummary().toString());
        fragment.pendingRefresh = false;
        fragment.backgroundColorPref.setValue("0");
        assertTrue(fragment.pendingRefresh);
        assertEquals("Dark", fragment.backgroundColorPref.getSummary().toString());

        // With a refresh pending, back shows a dialog and keeps the activity open; its positive
        // button then finishes it.
        prefs.onBackPressed();
        assertFalse(prefs.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void settingsApplyOnReturnToTheConverter() {
        CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ListView categories = launcher.findViewById(R.id.category_list_view);
        // The converter is opened on Length by clicking that row of the launcher's list, with its
        // index as both position and id.
        int length = launcher.categoryManager.indexOfCategory("Length");
        categories.performItemClick(null, length, length);
        ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        convert.fromValueField.setText("1234567.5");
        // A value in the from field gives a visible result list under the default
        // converter-and-list layout.
        assertEquals(View.VISIBLE, convert.resultListView.getVisibility());

        shadowOf(convert).clickMenuItem(R.id.preferences_con);
        ShadowActivity.IntentForResult request = shadowOf(convert).getNextStartedActivityForResult();
        // The converter starts settings for a result with request code 1000, which receiveResult
        // sends back below.
        assertEquals(1000, request.requestCode);
        open(request.intent);
        fragment.formatTypePref.setValue("2");
        fragment.screenLayoutPref.setValue("1");
        fragment.sortUnitsPref.setValue("2");
        prefs.onBackPressed();
        assertTrue(prefs.isFinishing());

        // The background is written straight to shared preferences after the settings screen
        // closed, so only the converter's handling of the result can apply it.
        PreferenceManager.getDefaultSharedPreferences(convert).edit().putString("backgroundColor", "0").commit();
        // The settings take effect although the result is RESULT_CANCELED with no data.
        shadowOf(convert).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Each assertion matches one changed setting: background "0" gives night mode, format 2
        // groups digits as 1,234,567.5, layout "1" hides the result list, and alphabetical sorting
        // puts centimetre first.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, convert.unitStore.formatType);
        assertEquals("1,234,567.5", convert.toValueField.getText().toString());
        assertEquals(View.GONE, convert.resultListView.getVisibility());
        assertEquals("centimetre", convert.unitStore.unitNameAt(0));
    }
}
