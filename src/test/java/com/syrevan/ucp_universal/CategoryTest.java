/*
 * Robolectric tests of the launcher, CategoryActivity. A click in its list opens the converter on
 * that category, and its menu opens the other screens. On launch it rewrites category names in the
 * database language and reorders them, remaps settings from older revisions once, and shows the
 * hint and rate prompts by launch count. It can forward straight to the converter, and a SemiLite
 * edition gets a show more/less footer. Every test shares the default SharedPreferences and the
 * provider database, edited through the Db helpers. start() clears earlier dialogs, so prompt()
 * only sees the dialog of the newest launch.
 */
package com.syrevan.ucp_universal;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.syrevan.ucplite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.calc.HeaderedListAdapter;
import app.calc.NamedUnit;

import static com.syrevan.ucp_universal.Db.column;
import static com.syrevan.ucp_universal.Db.sql;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's category list, its menu, the settings upgrade and the prompts. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private CategoryActivity start() {
        // Without this reset, the latest dialog could belong to an earlier launch in the same
        // test.
        ShadowDialog.reset();
        return Robolectric.buildActivity(CategoryActivity.class).setup().get();
    }

    private static Intent next(CategoryActivity activity, Class<?> expected) {
        // Each call takes the next queued intent off the shadow. If nothing was started it returns
        // null and the test fails on getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listPicksCategoryAndMenuOpensScreens() {
        CategoryActivity activity = start();
        ListView list = activity.findViewById(R.id.category_list_view);
        HeaderedListAdapter adapter = (HeaderedListAdapter) list.getAdapter();
        // At least three rows, so that index 2 below exists.
        assertTrue(adapter.getCount() > 2);
        // The row count equals the item count, so this list has no extra footer row; compare the
        // SemiLite test, where the footer adds one.
        assertEquals(adapter.items.size(), adapter.getCount()); // no header, no footer
        assertFalse(activity.showMoreLessItem.isVisible());
        // The first launch raises the run count from 0 to 1.
        assertEquals(1, prefs.getInt("runNo", 0));

        NamedUnit picked = (NamedUnit) adapter.getItem(2);
        View row = adapter.getView(2, null, list);
        assertEquals(picked.label, ((android.widget.TextView) row.findViewById(R.id.category_name)).getText().toString());
        list.performItemClick(row, 2, 2);
        Intent intent = next(activity, ConvertActivity.class);
        // The extra's key is the package prefix plus a string resource, and true marks a converter
        // opened from the separate category screen.
        assertTrue(intent.getBooleanExtra("com.syrevan.ucplite" + activity.getString(R.string.separate_activities_extra), false));
        ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
        assertEquals(picked.label, convert.getTitle().toString());

        // Menu items and the screens they must start are paired by index, and each click is
        // checked against the next started intent in that order.
        int[] items = {R.id.manage_cat, R.id.custom_units_cat, R.id.preferences_cat, R.id.search_cat};
        Class<?>[] screens = {ManageActivity.class, CustomActivity.class, PreferencesActivity.class, SearchActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            next(activity, screens[i]);
        }
        // No app can open the store link: the tap is ignored.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rate_app_cat));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void namesOfDatabaseLanguageAreWrittenAndSorted() {
        String[] ids = column("SELECT _id FROM Categories WHERE Ident='c_length'");
        // Scrambles the name, description and position so the test can see the launch write them
        // again.
        sql("UPDATE Categories SET Name='zzz', Description='old', Position=1 WHERE _id=" + ids[0]);
        // "de" maps to locale index 2, the German name column.
        prefs.edit().putString("databaseLocale", "de").commit();
        start();
        assertArrayEquals(new String[] {"Länge"},
                column("SELECT Name FROM Categories WHERE _id=" + ids[0]));
        assertArrayEquals(new String[] {"Meter, Kilometer, Zoll, Fuß, Meilen"},
                column("SELECT Description FROM Categories WHERE _id=" + ids[0]));
        // The Version table records which language the names were written in.
        assertArrayEquals(new String[] {"de"}, column("SELECT Language FROM Version"));
        String[] names = column("SELECT Name FROM Categories ORDER BY Position");
        String[] sorted = names.clone();
        java.util.Arrays.sort(sorted);
        // Names read in Position order equal their alphabetical sort, so the launch renumbers
        // positions by name.
        assertArrayEquals(sorted, names);
        // Renumbered positions start at 1.
        assertArrayEquals(new String[] {"1"}, column("SELECT MIN(Position) FROM Categories"));
    }

    @Test
    public void upgradeRemapsOldSettingsOnce() {
        // revision 3: currency source 3 -> 2, background 1 -> 2
        prefs.edit().putInt("firstRunRevision", 3).putString("currencySource", "3")
                .putString("backgroundColor", "1").putString("formatType", "7").commit();
        start();
        // The launch stamps the current revision, 5, so the remapping below runs only once.
        assertEquals(5, prefs.getInt("firstRunRevision", 0));
        assertEquals("2", prefs.getString("currencySource", null));
        assertEquals("2", prefs.getString("backgroundColor", null));
        // A format type outside 0..3, here 7, is reset to 0.
        assertEquals("0", prefs.getString("formatType", null));
        // A second launch with revision 5 stamped leaves the remapped values as they are.
        start(); // stamped: nothing is remapped again
        assertEquals("2", prefs.getString("currencySource", null));
        // revision 4: currency source is only range-checked, background 1 -> 2
        prefs.edit().putInt("firstRunRevision", 4).putString("currencySource", "3")
                .putString("backgroundColor", "1").commit();
        start();
        // From revision 4 the value 3 is not remapped to 2; it fails the range check and falls
        // back to 0.
        assertEquals("0", prefs.getString("currencySource", null));
        assertEquals("2", prefs.getString("backgroundColor", null));
    }

    private static Dialog prompt(CategoryActivity activity) { // start() forgets earlier dialogs
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Runs the work the button click posted, so the preference it writes can be checked next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hintAndRatePromptOnTheirLaunches() {
        for (int launch : new int[] {5, 6, 9, 10, 11, 15, 16}) {
            // runNo is set one below the launch number, since start() counts this launch.
            prefs.edit().putInt("runNo", launch - 1).commit();
            CategoryActivity activity = start();
            boolean hint = activity.findViewById(R.id.category_hint_text_view).getVisibility() == View.VISIBLE;
            // The hint shows on launches 6 through 15.
            assertEquals("launch " + launch, launch >= 6 && launch <= 15, hint);
            Dialog d = prompt(activity);
            // Of these launches, the rate prompt appears on 10 and 15 only.
            assertEquals("launch " + launch, launch == 10 || launch == 15, d != null);
            if (launch == 10) click(d, DialogInterface.BUTTON_NEUTRAL); // later: asks again
            if (launch == 15) click(d, DialogInterface.BUTTON_NEGATIVE); // don't: never again
            // showRateApp stays true until the "don't" answer on launch 15 turns it off.
            assertEquals(launch < 15, prefs.getBoolean("showRateApp", true));
        }
        prefs.edit().putInt("runNo", 19).commit();
        // Launch 20 brings no prompt, since showRateApp is false after launch 15.
        assertNull(prompt(start()));

        // Launch 25 with showRateApp true again brings the prompt back.
        prefs.edit().putInt("runNo", 24).putBoolean("showRateApp", true).commit();
        CategoryActivity activity = start();
        click(prompt(activity), DialogInterface.BUTTON_POSITIVE); // rate: store link, never again
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.market_link), store.getDataString());
        assertFalse(prefs.getBoolean("showRateApp", true));
    }

    @Test
    public void withoutSeparateScreenGoesToConverter() {
        // Without the separate category screen, the launcher forwards straight to the converter
        // and finishes; it also clears hiddenOverride.
        prefs.edit().putBoolean("separateCategoryScreen", false).putBoolean("hiddenOverride", true).commit();
        CategoryActivity activity = start();
        assertTrue(activity.isFinishing());
        Intent intent = next(activity, ConvertActivity.class);
        // A converter opened this way has no separate-screen extra.
        assertFalse(intent.hasExtra("com.syrevan.ucplite" + app.getString(R.string.separate_activities_extra)));
        assertFalse(prefs.getBoolean("hiddenOverride", true));
    }

    @Test
    public void semiLiteOffersShowMoreAndLess() {
        // The SemiLite edition with one category hidden, so showing more has something to add.
        sql("UPDATE Version SET Details='SemiLite'");
        sql("UPDATE Categories SET Hidden=1 WHERE Ident='c_mass'");
        CategoryActivity activity = start();
        ListView list = activity.findViewById(R.id.category_list_view);
        int shown = ((HeaderedListAdapter) list.getAdapter()).items.size();
        // The footer row adds one to the adapter's count.
        assertEquals(shown + 1, list.getAdapter().getCount());
        assertTrue(activity.showMoreLessItem.isVisible());
        assertEquals(app.getString(R.string.menu_show_title), activity.showMoreLessItem.getTitle().toString());

        // A click on the footer position, one past the last item, expands the list in place
        // instead of starting a screen.
        list.performItemClick(null, shown, shown); // the footer: show more
        HeaderedListAdapter more = (HeaderedListAdapter) list.getAdapter();
        // Expanding adds the one hidden category.
        assertEquals(shown + 1, more.items.size());
        assertTrue(more.footerAlternate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.menu_hide_title), activity.showMoreLessItem.getTitle().toString());

        // The menu item collapses the list back to the visible categories.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.show_more_less_cat)); // show less
        assertEquals(shown, ((HeaderedListAdapter) list.getAdapter()).items.size());
    }
}
