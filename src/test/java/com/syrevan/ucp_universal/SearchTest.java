/*
 * Robolectric tests of the search screen, which openSearch opens before each test from the
 * launcher's menu. shown renders each adapter entry as label|alias, where the alias is the
 * category name for a unit and Categories for a category, and the tests compare those strings.
 * Typing into searchEdit or ticking includeCheck refilters the list at once; pick clicks an entry
 * by its text, and the tests then follow the started converter intent.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;

import androidx.emoji2.text.DatabaseAccess;
import androidx.preference.PreferenceManager;

import com.syrevan.ucplite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.calc.SearchKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen, reached from the category list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SearchActivity search;

    @Before
    public void openSearch() {
        CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.search_cat);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private List<String> shown() {
        ListAdapter adapter = search.resultList.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            SearchKey key = (SearchKey) adapter.getItem(i);
            names.add(key.label + "|" + key.alias);
        }
        return names;
    }

    private void pick(String entry) {
        // indexOf gives -1 for a missing entry; the assertion reports which one before a bad
        // position is clicked.
        int position = shown().indexOf(entry);
        assertTrue(entry + " listed", position >= 0);
        search.resultList.performItemClick(null, position, position);
    }

    @Test
    public void listsEverythingSortedAndPickingAUnitOpensTheConverterWithIt() {
        // every category and every unit, hidden ones too, sorted together
        DatabaseAccess database = new DatabaseAccess(search, 0);
        // The expected total is counted from the database itself: the category rows plus, for each
        // category _id, the rows queryUnits returns.
        Cursor categories = database.queryCategories(0, true, false);
        int count = categories.getCount();
        while (categories.moveToNext()) {
            Cursor units = database.queryUnits(categories.getInt(categories.getColumnIndexOrThrow("_id")), 0, true);
            count += units.getCount();
            units.close();
        }
        categories.close();
        List<String> all = shown();
        assertEquals(count, all.size());
        assertTrue(all.contains("Length|Categories"));
        // A unit name may appear under several categories, each as its own entry.
        assertTrue(all.contains("kelvin|Temperature") && all.contains("kelvin|Temperature interval"));
        // Each neighbouring pair is compared on the normalized label before the bar; <= 0 lets
        // equal labels such as the two kelvin entries sit together.
        for (int i = 1; i < all.size(); i++)
            assertTrue(all.get(i), SearchKey.normalize(all.get(i - 1).split("\\|")[0])
                    .compareTo(SearchKey.normalize(all.get(i).split("\\|")[0])) <= 0);

        search.searchEdit.setText("kilo");
        // Only names beginning with kilo match, listed in sorted order.
        assertEquals("[kilogram|Mass, kilometre|Length, kilometre per litre|Fuel efficiency]", shown().toString());
        pick("kilometre|Length");

        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), intent.getComponent().getClassName());
        // Picking a unit starts the converter with the SEPARATE_ACTIVITIES extra and sets
        // hiddenOverride; the converter then opens on Length with kilometre as the from unit.
        assertTrue(intent.getBooleanExtra("com.syrevan.ucplite.SEPARATE_ACTIVITIES", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("hiddenOverride", false));
        ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
        assertEquals("Length", convert.settings.getCurrentCategory());
        assertEquals("kilometre", convert.unitStore.unitNameAt(convert.fromSpinner.getSelectedItemPosition()));
    }

    @Test
    public void pickingACategoryOpensIt() {
        search.searchEdit.setText("mass");
        assertEquals("[Mass|Categories]", shown().toString());
        pick("Mass|Categories");
        // no unit is stored as "from" for a category
        assertTrue(search.getSharedPreferences("com.syrevan.ucplite.PREFERENCES", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), intent.getComponent().getClassName());
        ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
        assertEquals("Mass", convert.settings.getCurrentCategory());
        // A category pick opens its converter with the category name as the title.
        assertEquals("Mass", convert.getTitle().toString());
    }

    @Test
    public void matchingRules() {
        int all = shown().size();
        // case, spaces and accents of the query don't matter
        search.searchEdit.setText("Kilo Métre ");
        assertEquals("[kilometre|Length, kilometre per litre|Fuel efficiency]", shown().toString());
        // the name has to begin with the text, unless the check box lets it stand anywhere
        search.searchEdit.setText("metre");
        assertEquals("[metre|Length]", shown().toString());
        // Without the check box, metre matches only itself; with it, every name containing metre
        // is listed, five here.
        search.includeCheck.setChecked(true);
        assertEquals("[centimetre|Length, kilometre|Length, kilometre per litre|Fuel efficiency, metre|Length, "
                + "millimetre|Length]", shown().toString());
        // the list is built again on return with the same text and check box
        search.onStart();
        assertEquals(5, shown().size());
        // Text matching nothing leaves the list empty, while text of spaces only lists everything,
        // the same count as before any typing.
        search.searchEdit.setText("xyz");
        assertEquals(0, shown().size());
        search.searchEdit.setText("   ");
        assertEquals(all, shown().size());
    }
}
