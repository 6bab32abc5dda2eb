/*
 * Robolectric tests that drive the manage screen the way a user does: open it from the launcher's
 * or a converter's menu, tap row check boxes, run move, hide and sort actions, then save, discard
 * or leave. Each gesture helper drains the main looper afterwards, so queued clicks, dialog
 * callbacks and list updates have run before an assertion reads the adapter. Results are checked
 * in the screen's own adapter, or in the list of the activity that opened it after restarting and
 * resuming that activity.
 */
package com.syrevan.ucp_universal;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.calc.HeaderedListAdapter;
import app.calc.StateBase;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.syrevan.ucplite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manage screen hides and orders categories and units and saves them. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    /**
     * Controller of the launcher that opened the last manage screen; openManage overwrites it on
     * each call.
     */
    private ActivityController<CategoryActivity> launcher;

    /** Opens the manage screen from the launcher's menu. */
    private ManageActivity openManage() {
        launcher = Robolectric.buildActivity(CategoryActivity.class).setup();
        shadowOf(launcher.get()).clickMenuItem(R.id.manage_cat);
        // The launcher is paused and stopped as it would be under the manage screen, so a later
        // restart follows a real return to it.
        launcher.pause().stop();
        return Robolectric.buildActivity(ManageActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted clicks, dialog callbacks and adapter
        // changes take effect before the next step reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the check box of a row, as the user does to select it. */
    private static void tick(ManageActivity m, int row) {
        idle();
        // Child views are indexed from the first visible row, so the adapter position is shifted
        // by getFirstVisiblePosition; a row off screen gives getChildAt a null and the click
        // fails.
        m.itemListView.getChildAt(row - m.itemListView.getFirstVisiblePosition())
                .findViewById(R.id.manage_list_checkbox).performClick();
        idle();
    }

    /**
     * performIdentifierAction returns false when the bottom bar's menu has no handled item with
     * that id, and the id is then clicked in the options menu instead.
     */
    private static void menu(ManageActivity m, int id) {
        // Move and save are on the bottom bar, the rest in the options menu.
        if (!((BottomAppBar) m.findViewById(R.id.bottom_bar)).getMenu().performIdentifierAction(id, 0))
            shadowOf(m).clickMenuItem(id);
        idle();
    }

    /**
     * Labels in adapter order, each item cast to StateBase; with visibleOnly set, items whose
     * hidden flag is true are skipped.
     */
    private static List<String> labels(Vector<?> items, boolean visibleOnly) {
        List<String> labels = new ArrayList<>();
        for (Object item : items)
            if (!visibleOnly || !((StateBase) item).hidden)
                labels.add(((StateBase) item).label);
        return labels;
    }

    /** Answers the save/discard dialog after checking that it names the category. */
    private static void answer(String category, int button) {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        if (category != null)
            assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(category.trim()));
        d.getButton(button).performClick();
        idle();
    }

    private static void select(ManageActivity m, int entry) {
        m.categorySpinner.setSelection(entry);
        idle();
    }

    @Test
    public void hideAndMoveCategoryShowsInCategoryList() {
        ManageActivity m = openManage();
        List<String> before = labels(m.itemAdapter.items, false);
        tick(m, 0);                     // hide the first category
        tick(m, 2);
        tick(m, 2);                     // select the third, still visible
        menu(m, R.id.manage_move_up);
        menu(m, R.id.manage_save);
        m.onBackPressed();
        assertTrue(m.isFinishing());

        launcher.restart();
        // Android requeries an activity's managed cursors on restart; Robolectric's shadow only lists them.
        for (Cursor c : shadowOf(launcher.get()).getManagedCursors())
            c.requery();
        launcher.resume();
        // Expected order: with before = [A, B, C, D, …], A is hidden and dropped, leaving [B, C,
        // D, …]; C, moved above B, is then taken from index 1 and put at 0, giving [C, B, D, …].
        List<String> expected = new ArrayList<>(before.subList(1, before.size()));
        expected.add(0, expected.remove(1));
        assertEquals(expected, labels(((HeaderedListAdapter) launcher.get().categoryList.getAdapter()).items, false));
    }

    @Test
    public void unitChangesShowInTheConverterItOpenedFrom() {
        ActivityController<ConvertActivity> convert = ConvertTest.converter("c_length");
        shadowOf(convert.get()).clickMenuItem(R.id.manage_con);
        convert.pause().stop();
        ManageActivity m = Robolectric.buildActivity(ManageActivity.class,
                shadowOf(convert.get()).getNextStartedActivity()).setup().get();
        assertEquals("Length", ((StateBase) ((Vector<?>) m.categoryData.categories).elementAt(m.categoryIndex)).label);
        List<String> units = labels(m.itemAdapter.items, false);
        tick(m, 1);                     // hide the second unit
        tick(m, 3);
        tick(m, 3);
        menu(m, R.id.manage_move_up);   // the fourth before the third
        // Back with unsaved unit changes raises the dialog naming the category; the positive
        // button saves and closes.
        m.onBackPressed();
        answer("Length", DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());

        convert.restart();
        for (Cursor c : shadowOf(convert.get()).getManagedCursors())
            c.requery();
        convert.resume();
        // With units [u0, u1, u2, u3, …], moving u3 up gives [u0, u1, u3, u2, …]; removing the
        // hidden u1 gives the converter's list [u0, u3, u2, …], and showing hidden units puts u1
        // back at index 1.
        units.add(2, units.remove(3));
        String hidden = units.remove(1);
        assertEquals(units, converterUnits(convert.get()));
        shadowOf(convert.get()).clickMenuItem(R.id.show_hidden_marked_con);
        units.add(1, hidden);
        assertEquals(units, converterUnits(convert.get()));
    }

    private static List<String> converterUnits(ConvertActivity convert) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < convert.fromSpinner.getCount(); i++)
            names.add(convert.unitStore.unitNameAt(i));
        return names;
    }

    @Test
    public void movesStopAtTheEnds() {
        ManageActivity m = openManage();
        List<String> before = labels(m.itemAdapter.items, false);
        int last = before.size() - 1;
        // Two taps select row 0 without hiding it; moving it up cannot go further, yet the
        // highlight still lands on position 0.
        tick(m, 0);
        tick(m, 0);
        menu(m, R.id.manage_move_up);
        assertEquals(0, m.itemAdapter.highlightedPosition);
        tick(m, last);
        tick(m, last);
        // The last row moved down stays put, so the order equals before and the highlight stays on
        // the last position.
        menu(m, R.id.manage_move_down);
        assertEquals(before, labels(m.itemAdapter.items, false));
        assertEquals(last, m.itemAdapter.highlightedPosition);
        menu(m, R.id.manage_move_up);
        assertEquals(before.get(last), labels(m.itemAdapter.items, false).get(last - 1));
        assertEquals(last - 1, m.itemAdapter.highlightedPosition);
    }

    @Test
    public void allHiddenKeepsTheFirstCategory() {
        ManageActivity m = openManage();
        List<String> before = labels(m.itemAdapter.items, false);
        // Every category is marked hidden and saved, yet the fresh launcher lists exactly the
        // first category of the earlier order.
        menu(m, R.id.manage_mark_all_hidden);
        menu(m, R.id.manage_save);
        CategoryActivity list = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        assertEquals(before.subList(0, 1), labels(((HeaderedListAdapter) list.categoryList.getAdapter()).items, false));
    }

    @Test
    public void switchingEntryAsksAndSavesOrDiscards() {
        ManageActivity m = openManage();
        List<String> categories = labels(m.itemAdapter.items, false);
        // Spinner entry 0 is the category list and entry 1 a category's units; categoryIndex
        // follows the selected entry.
        select(m, 1);                   // no changes: the units come at once
        assertEquals(1, m.categoryIndex);
        List<String> units = labels(m.itemAdapter.items, false);
        tick(m, 1);
        tick(m, 1);
        menu(m, R.id.manage_move_up);
        select(m, 0);                   // unsaved change: asks, naming the category
        // The dialog names the category whose units hold the unsaved move; the positive button
        // saves them and the switch to the category list goes ahead with highlighting turned off.
        answer(((StateBase) ((Vector<?>) m.categoryData.categories).elementAt(1)).label, DialogInterface.BUTTON_POSITIVE);
        assertFalse(m.isFinishing());
        assertEquals(categories, labels(m.itemAdapter.items, false));
        assertFalse(m.itemAdapter.highlightEnabled);

        tick(m, 0);                     // hide a category, then discard it
        select(m, 1);
        // Null skips the message check for this second prompt, for the reason noted in answer; the
        // negative button drops the hidden category and the switch still happens.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(m.isFinishing());
        // The units show the order saved at the first prompt: u1 ahead of u0.
        units.add(0, units.remove(1));
        assertEquals(units, labels(m.itemAdapter.items, false));
        select(m, 0);
        // Filtering to visible labels still gives every category, so the discarded hide was never
        // stored.
        assertEquals(categories, labels(m.itemAdapter.items, true));
    }

    @Test
    public void backWithChangesAsksThenLeaves() {
        ManageActivity m = openManage();
        List<String> before = labels(m.itemAdapter.items, false);
        menu(m, R.id.manage_invert_selections);
        m.onBackPressed();
        // Leaving the category list names it by its string resource; the negative button discards
        // and still closes.
        answer(m.getString(R.string.manage_category_list), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(m.isFinishing());

        m = openManage();
        // Reopening shows no category hidden, so none of the inverted marks was stored.
        assertEquals(before, labels(m.itemAdapter.items, true));
        menu(m, R.id.manage_sort_alphabetical);
        m.onBackPressed();
        answer(m.getString(R.string.manage_category_list), DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        List<String> sorted = new ArrayList<>(before);
        java.util.Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, labels(openManage().itemAdapter.items, false));
    }
}
