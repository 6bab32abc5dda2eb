/*
 * Lets the user reorder the categories, or the units of one category, and mark entries hidden or
 * visible, then writes the new positions and hidden flags back through a content resolver update.
 * onCreate loads the categories into a spinner behind a first entry that stands for the category
 * list itself, and picks the starting index from saved state, an intent extra or zero. Move, mark
 * and sort actions edit the adapter's item vector in place and set its highlightEnabled flag,
 * which this class treats as "unsaved changes". While that flag is set, back opens a
 * save-or-discard dialog, and saveChanges turns the vector into numbered UPDATE statements.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.DatabaseAccess;

import app.listeners.CategorySelectionListener;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.syrevan.ucplite.R;

import util.LocaleUtils;

import app.calc.ManageDialogClickListener;
import app.calc.ManageListAdapter;
import app.calc.NamedUnit;
import app.calc.StateBase;
import app.calc.ThemedBaseActivity;
import app.calc.UnitListAdapter;

import java.util.Vector;

public class ManageActivity extends ThemedBaseActivity
{
    /**
     * One id serves showDialog, onCreateDialog and onPrepareDialog, so all three must agree on it.
     */
    final static int DIALOG_MANAGE = 0;
    /**
     * Replaced by sortItems. Its items vector is edited in place by the move and mark actions, and
     * its highlightEnabled flag is set after every edit here and cleared by saveChanges.
     */
    public ManageListAdapter itemAdapter;
    public DatabaseAccess categoryData;
    public Spinner categorySpinner;
    /**
     * 0 selects the category list entry; any other value indexes both the spinner and
     * categoryData.categories, whose positions match one to one.
     */
    public int categoryIndex = 0;
    public ListView itemListView;
    /**
     * Smallest count of on-screen rows seen so far; the move methods use it to decide how far to
     * scroll.
     */
    public int visibleRowCount;
    /**
     * Set when back is pressed with unsaved edits, and carried across recreation under the
     * "finish" key.
     */
    public boolean finishRequested = false;
    public ManageActivity activity;

    @Override
    public final void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Android calls this after onCreate, so the false written in onCreate is overwritten here
        // by the saved value.
        finishRequested = state.getBoolean("finish");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // The category index is read back in onCreate rather than in onRestoreInstanceState,
        // because the adapter must be built from it there.
        outState.putInt("categoryIndex", categoryIndex);
        outState.putBoolean("finish", finishRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting is stored as a string. For example "1" gives night mode 1, while "5" is
        // outside 0..2 and falls back to 0.
        String data = settings.getString("backgroundColor", "2");
        Integer value = Integer.valueOf(data);
        // Handle out-of-range values by falling back to 0.
        if (value == null || (value < 0 || value > 2))
            value = 0;
        ThemedBaseActivity.applyNightMode(value);
      
        setContentView(R.layout.manage_activity);
        activity = this;
        finishRequested = false;

        int localeIndex = LocaleUtils.localeIndex(settings.getString("databaseLocale", ""));
        // Create the category data object that acts as a wrapper for the AdapterView that contains the category listing and the database interface.
        categoryData = new DatabaseAccess();
        categoryData.context = this;
        // This instance, opened for the stored locale, runs all queries; the wrapper above only
        // holds references to it, the context and the category vector.
        DatabaseAccess database = new DatabaseAccess(this, localeIndex);
        categoryData.database = database;

        String categoryListLabel = getResources().getString(R.string.manage_category_list);
        Cursor cursor = database.queryCategories(2, true, false);
        Vector<NamedUnit> categories = new Vector<>();
        categoryData.categories = categories;
        // The first entry stands for the category list itself.
        categories.add(new NamedUnit(categoryListLabel));
        if (cursor.moveToFirst())
        {
            // getColumnIndexOrThrow throws if the result lacks a Name or _id column, instead of
            // returning -1.
            int nameColumn = cursor.getColumnIndexOrThrow("Name");
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            do
            {
                int id = cursor.getInt(idColumn);
                String name = cursor.getString(nameColumn);
                // The id kept here later names the per-category table in saveChanges, as Cat
                // followed by the id.
                categories.add(new NamedUnit(name, id));
            } while (cursor.moveToNext());
        }
        // With no rows, the vector holds only the list entry, so index 0 is always valid.
        cursor.close();

        categorySpinner = (Spinner) findViewById(R.id.manage_category_combobox);
        categorySpinner.setAdapter(new UnitListAdapter(activity, categories));

        // The key is the package string plus a resource string, so the sender must build it the
        // same way.
        String EXTRA_SET_CATEGORIES = "com.syrevan.ucplite" + getResources().getString(R.string.set_categories_extra);
        Intent intent = getIntent();
        if ((intent != null) && (intent.getExtras() != null))
        {
            // The extra is matched against labels, not ids. For example, if "Length" sits at
            // vector position 3 the index becomes 3; a missing extra gives null, which equals no
            // label, so the index stays 0.
            String unitList = intent.getExtras().getString(EXTRA_SET_CATEGORIES);

            // Search through the categories for the index that identifies the requested category.
            categoryIndex = -1;
            for (int i = 0; i < categories.size(); i++)
                if (categories.elementAt(i).label.equals(unitList))
                {
                    categoryIndex = i;
                    break;
                }
            // If, for some reason, the name doesn't match any item, default to the category list.
            if (categoryIndex == -1)
                categoryIndex = 0;
        }
        else
            categoryIndex = 0;

        // If there are saved state records, and the record contains a value for the category index, use that value preferentially.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("categoryIndex")))
            categoryIndex = savedInstanceState.getInt("categoryIndex");
        // Positions in the spinner match the vector, so the same index selects the category here
        // and builds the adapter below.
        categorySpinner.setSelection(categoryIndex);

        // Create the item adapter that services the category item listing...
        itemAdapter = categoryData.createManageAdapter(categoryIndex, 1);
        itemListView = (ListView) findViewById(R.id.manage_item_list_view);
        itemListView.setAdapter(itemAdapter);
        // Initialize the visible row count to the maximum value, it will be set to the minimum seen so far upon every user motion.
        visibleRowCount = Integer.MAX_VALUE;

        categorySpinner.setOnItemSelectedListener(new CategorySelectionListener(3, this));

        {
            final BottomAppBar bar = findViewById(R.id.bottom_bar);
            // Clear any menu items from the toolbar.
            bar.getMenu().clear();
            // Clearing first keeps items from doubling if the bar already holds a menu.
            bar.inflateMenu(R.menu.bottom_bar_manage);

            // Set item click listener.
            bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Bottom bar taps go through the same switch as the options menu, so each
                    // action is handled in one place.
                    return onOptionsItemSelected(item);
                }
            });
        }
    }

    @Override
    public final Dialog onCreateDialog(int id)
    {
        // Ids other than DIALOG_MANAGE yield null.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_MANAGE:
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.manage_dialog_title));
                // This text is replaced in onPrepareDialog before each showing, with the current
                // category's name.
                builder.setMessage("place holder");
                // Not cancelable, so the dialog closes only through Save or Discard.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.manage_dialog_save),
                                            new ManageDialogClickListener(this, 1));
                builder.setNegativeButton(getResources().getString(R.string.manage_dialog_discard),
                                            new ManageDialogClickListener(this, 0));
                dialog = builder.create();
                break;
       }
        return dialog;
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DIALOG_MANAGE:
                AlertDialog adb;

                adb = (AlertDialog) dialog;
                String categoryName = "";
                // An index outside the vector leaves the name empty, so the message is still
                // built.
                if ((categoryIndex >= 0) && (categoryIndex < categoryData.categories.size()))
                    categoryName = ((NamedUnit) categoryData.categories.elementAt(categoryIndex)).label;
                // Message is part one, a space, the trimmed category name, then part two, with no
                // space before part two.
                adb.setMessage(getResources().getString(R.string.manage_dialog_message_1) + " " +
                        categoryName.trim() +
                        getResources().getString(R.string.manage_dialog_message_2));
                break;
        }
    }

    @Override
    public final void onBackPressed()
    {
        // Edits that are not yet saved leave highlightEnabled true, so leaving is deferred to the
        // dialog; otherwise back behaves normally.
        if (itemAdapter.highlightEnabled)
        {
            finishRequested = true;
            showDialog(DIALOG_MANAGE);
        }
        else
            super.onBackPressed();
    }

    /**
     * Rebuilds the list through createManageAdapter with the given sort mode; the menu passes 1
     * for logical order and 2 for alphabetical order.
     */
    public final void sortItems(int sortedMode)
    {
        // Created with the correct adapter each time.
        int tempCategoryIndex = categorySpinner.getSelectedItemPosition();
        itemAdapter = categoryData.createManageAdapter(tempCategoryIndex, sortedMode);
        itemListView.setAdapter(itemAdapter);
        // A new list starts a new minimum for the visible row count.
        visibleRowCount = Integer.MAX_VALUE;
        categoryIndex = tempCategoryIndex;
    }

    public final void moveItemDown()
    {
        int newPosition = -1;

        // Moves only when the highlighted row is not last and lies inside the vector. For example,
        // with 5 items and row 2 highlighted, rows 2 and 3 swap and the highlight follows to 3;
        // with row 4 highlighted nothing moves and newPosition stays -1.
        if ((itemAdapter.highlightedPosition + 1 != itemAdapter.items.size()) && (itemAdapter.highlightedPosition < itemAdapter.items.size()))
        {
            StateBase saveItem = (StateBase) itemAdapter.items.elementAt(itemAdapter.highlightedPosition);
            itemAdapter.items.setElementAt(itemAdapter.items.elementAt(itemAdapter.highlightedPosition + 1), itemAdapter.highlightedPosition);
            itemAdapter.items.setElementAt(saveItem, itemAdapter.highlightedPosition + 1);
            newPosition = itemAdapter.highlightedPosition + 1;
            itemAdapter.highlightedPosition++;
            // Marks the list as changed, so back asks whether to save.
            itemAdapter.highlightEnabled = true;
        }
        // Regardless of whether the contents have changed, invalidate all views.
        itemListView.invalidateViews();

        // Unless the moved row is the last one, the row below it is kept on screen as well.
        if (newPosition != itemListView.getCount() - 1)
        {
            int selectPosition = newPosition + 1;
            int firstVisibleRow = itemListView.getFirstVisiblePosition();
            int lastVisibleRow = itemListView.getLastVisiblePosition();
            // Example: rows 0..6 visible gives 7; if the minimum was larger it becomes 7.
            int currentVisibleRowCount = lastVisibleRow - firstVisibleRow + 1;
            if (currentVisibleRowCount < visibleRowCount)
                visibleRowCount = currentVisibleRowCount;
            if (firstVisibleRow > newPosition)
                itemListView.setSelection(newPosition);
            // Example: visibleRowCount 7, newPosition 7, last visible 6, so selectPosition 8
            // scrolls to 8 - 7 + 1 = 2 and rows 2..8 show.
            if (selectPosition > lastVisibleRow)
                itemListView.setSelection(selectPosition - visibleRowCount + 1);
        }
        else
            itemListView.setSelection(itemListView.getCount() - 1);
    }

    public final void moveItemUp()
    {
        int newPosition = -1, placeholderIndex;

        // Moves only when the highlighted row is not first and lies inside the vector; the
        // highlight follows the item to the row above.
        if ((itemAdapter.highlightedPosition != 0) && (itemAdapter.highlightedPosition < itemAdapter.items.size()))
        {
            // Perform the swap between the current and the previous item.
            StateBase saveItem = (StateBase) itemAdapter.items.elementAt(itemAdapter.highlightedPosition);
            itemAdapter.items.setElementAt(itemAdapter.items.elementAt(itemAdapter.highlightedPosition - 1), itemAdapter.highlightedPosition);
            itemAdapter.items.setElementAt(saveItem, itemAdapter.highlightedPosition - 1);
            newPosition = itemAdapter.highlightedPosition - 1;
            itemAdapter.highlightedPosition--;
            itemAdapter.highlightEnabled = true;
        }
        // Regardless of whether the contents have changed, invalidate all views.
        itemListView.invalidateViews();

        // The row above the moved item, or row 0 at the top, is the one kept in view when
        // scrolling up.
        placeholderIndex = (newPosition == 0) ? (newPosition) : (newPosition - 1);
        int firstVisibleRow = itemListView.getFirstVisiblePosition();
        int lastVisibleRow = itemListView.getLastVisiblePosition();
        int currentVisibleRowCount = lastVisibleRow - firstVisibleRow + 1;
        if (currentVisibleRowCount < visibleRowCount)
            visibleRowCount = currentVisibleRowCount;
        // Example: newPosition 5 with rows 5..11 visible gives placeholder 4, and since 5 > 4 the
        // list scrolls to row 4.
        if (firstVisibleRow > placeholderIndex)
            itemListView.setSelection(placeholderIndex);
        // Example: visibleRowCount 7, newPosition 10, last visible 8, so the list scrolls to 10 -
        // 7 + 3 = 6.
        if (newPosition > lastVisibleRow)
            itemListView.setSelection(newPosition - visibleRowCount + 3);
    }

    public final void saveChanges()
    {
        // Cleared first, so back stops prompting once the statements are sent.
        itemAdapter.highlightEnabled = false;
        Vector<?> items = itemAdapter.items;
        ContentValues values = new ContentValues();

        if (categoryIndex == 0)
        {
            // Renumber the categories; if all are hidden, the first one is made visible again.
            boolean anyVisible = false;
            // Positions are written 1-based. anyVisible becomes true when some item has hidden
            // false, which is written as Hidden=0.
            for (int i = 0; i < items.size(); i++)
            {
                ((StateBase) items.elementAt(i)).order = i + 1;
                if (!((StateBase) items.elementAt(i)).hidden)
                    anyVisible = true;
            }
            if (!anyVisible)
                ((StateBase) items.elementAt(0)).hidden = false;

            // Each statement is stored under its index as a string key. For example, order 1,
            // hidden true and id 12 give "UPDATE Categories SET Position=1, Hidden=1 WHERE _id=12"
            // under key "0".
            for (int i = 0; i < items.size(); i++)
            {
                StateBase item = (StateBase) items.elementAt(i);
                values.put(Integer.toString(i),
                        new StringBuilder("UPDATE Categories SET Position=").append(Integer.toString(item.order))
                        .append(", Hidden=").append(item.hidden ? "1" : "0").append(" WHERE _id=")
                        .append(Integer.toString(item.id)).toString());
            }
        }
        else
        {
            // Units are written to the table of the chosen category; unlike the category list,
            // every unit may stay hidden.
            int categoryId = ((NamedUnit) categoryData.categories.elementAt(categoryIndex)).id;
            for (int i = 0; i < items.size(); i++)
                ((StateBase) items.elementAt(i)).order = i + 1;

            String statement = "UPDATE Cat" + Integer.toString(categoryId) + " SET Position=";
            for (int i = 0; i < items.size(); i++)
            {
                StateBase item = (StateBase) items.elementAt(i);
                values.put(Integer.toString(i),
                        new StringBuilder(statement).append(Integer.toString(item.order)).append(", Hidden=")
                        .append(item.hidden ? "1" : "0").append(" WHERE _id=")
                        .append(Integer.toString(item.id)).toString());
            }
        }
        // Hand the numbered statements and their count to the content provider.
        values.put("size", Integer.toString(items.size()));
        // The update goes through the resolver of the database object's context, to the provider's
        // authority URI, with no selection.
        categoryData.database.context.getContentResolver().update(DatabaseProvider.AUTHORITY_URI, values, null, null);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The options menu comes from menu_manage; its item ids reach the same handler as the
        // bottom bar.
        inflater.inflate(R.menu.menu_manage, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
	        case R.id.manage_move_up: moveItemUp(); handled = true; break;
	        case R.id.manage_move_down: moveItemDown(); handled = true; break;
	        // Saving clears the unsaved flag, so a later back leaves without the dialog.
	        case R.id.manage_save: saveChanges(); itemAdapter.highlightEnabled = false; handled = true; break;
	        case R.id.manage_mark_all_visible:
	        	// hidden false is written as Hidden=0, so this marks every item visible.
	        	for (int i = 0; i < itemAdapter.items.size(); i++) ((StateBase) itemAdapter.items.elementAt(i)).hidden = false;
	        	// Each bulk change sets the unsaved flag and redraws the rows so the new states
	        	// show at once.
	        	itemAdapter.highlightEnabled = true;
	            itemListView.invalidateViews();
	            handled = true;
	            break;
	        case R.id.manage_mark_all_hidden:
	        	// hidden true is written as Hidden=1, so this marks every item hidden.
	        	for (int i = 0; i < itemAdapter.items.size(); i++) ((StateBase) itemAdapter.items.elementAt(i)).hidden = true;
	            itemAdapter.highlightEnabled = true;
	            itemListView.invalidateViews();
	            handled = true;
	            break;
	        // Sorting sets the unsaved flag after the new adapter exists, because sortItems
	        // replaces itemAdapter.
	        case R.id.manage_sort_logical: sortItems(1); itemAdapter.highlightEnabled = true; handled = true; break;
	        case R.id.manage_sort_alphabetical: sortItems(2); itemAdapter.highlightEnabled = true; handled = true; break;
	        case R.id.manage_invert_selections:
	        	// Flips each flag; for example, hidden true becomes false and is written as
	        	// Hidden=0 on save.
	        	for (int i = 0; i < itemAdapter.items.size(); i++) ((StateBase) itemAdapter.items.elementAt(i)).hidden = !((StateBase) itemAdapter.items.elementAt(i)).hidden;
	            itemAdapter.highlightEnabled = true;
	            itemListView.invalidateViews();
	            handled = true;
	            break;
	    }
	    // Ids not listed above go to the superclass.
	    if (!handled)
	        handled = super.onOptionsItemSelected(item);
	    return handled;
    }

}
