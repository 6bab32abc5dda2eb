/*
 * Lets the user search one list that holds every category and every unit from the database, each
 * as a SearchKey. onStart rebuilds that list whenever the activity becomes visible, sorts it, and
 * shows it whole or filtered by the current text and checkbox. Typing and the checkbox are passed
 * to listener objects that share searchState with this class. A tap stores the chosen category,
 * and for a unit also that unit as the category's "_FROM" value, then opens ConvertActivity.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.emoji2.text.AppSettings;
import androidx.emoji2.text.DatabaseAccess;

import com.syrevan.ucplite.R;

import app.compare.SearchKeyComparator;

import app.search.SearchState;

import util.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;

import app.units.KeyboardTouchListener;

import app.calc.SearchKey;
import app.calc.SearchTextWatcher;
import app.calc.ThemedBaseActivity;
import app.calc.UnitListAdapter;

import app.listeners.CheckListener;

public class SearchActivity extends ThemedBaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Shared with the listeners; filtered holds the list whose positions onItemClick reads.
     */
    public SearchState searchState;
    public UnitListAdapter resultAdapter;
    public ListView resultList;
    public CheckBox includeCheck;
    public EditText searchEdit;
    public AppSettings prefsHelper;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefsHelper = new AppSettings(this, 21);
        applyNightMode(prefsHelper.getBackgroundColor());

        setContentView(R.layout.search_activity);
        setTitle(getResources().getString(R.string.search_label));

        int languageIndex = LocaleUtils.localeIndex(prefsHelper.sharedPreferences.getString("databaseLocale", ""));

        searchState = new SearchState();
        searchState.activity = this;
        searchState.database = new DatabaseAccess(this, languageIndex);
        // Category entries carry this label as their alias, which is how onItemClick tells them
        // from units, whose alias is their category's name.
        searchState.categoryLabel = getResources().getString(R.string.search_category);
      
        resultList = (ListView) findViewById(R.id.search_list_view);
        includeCheck = (CheckBox) findViewById(R.id.search_check_box);
        includeCheck.setOnCheckedChangeListener(new CheckListener(3, this));

        searchEdit = (EditText) findViewById(R.id.search_edit_text);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this, 1));
        searchEdit.setOnTouchListener(new KeyboardTouchListener(1, this));
      
        resultList.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String category, unit = null;

        if (parent == resultList)
        {
            // A category entry carries the search label as its category; use its own name instead.
            ArrayList<?> results = (ArrayList<?>) searchState.filtered;
            // Example: a unit entry with alias "Length" and label "Meter" gives category "Length";
            // a category entry whose label is "Length" gives "Length" too.
            if ((results.size() > position) && (position >= 0))
            {
                category = ((SearchKey) results.get(position)).alias;
                if (searchState.categoryLabel.equals(category))
                    category = ((SearchKey) results.get(position)).label;
            }
            else
                category = "";
            prefsHelper.setCurrentCategory(category);
            prefsHelper.setHiddenOverride(true);

            results = (ArrayList<?>) searchState.filtered;
            // Only a unit entry yields a unit name; for a category entry unit stays null and no
            // "_FROM" value is written.
            if ((results.size() > position) && (position >= 0))
            {
                String entryCategory = ((SearchKey) results.get(position)).alias;
                if (!searchState.categoryLabel.equals(entryCategory))
                    unit = ((SearchKey) results.get(position)).label;
            }

            if (unit != null)
            {
                SharedPreferences.Editor editor = getSharedPreferences("com.syrevan.ucplite"
                        + getResources().getString(R.string.preferences), Context.MODE_PRIVATE).edit();
                // Example: "Length_FROM" set to "Meter". commit writes synchronously, so the value
                // is stored before the next activity starts.
                editor.putString(category + "_FROM", unit);
                editor.commit();
            }

            Intent intent = new Intent(this.getApplicationContext(), ConvertActivity.class);
            // The extra key is the package string plus a resource string, and the value is true.
            intent.putExtra("com.syrevan.ucplite" + getResources().getString(R.string.separate_activities_extra), true);
            startActivity(intent);
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        SearchState state = searchState;
        DatabaseAccess database = (DatabaseAccess) state.database;

        // Collect the categories first.
        Cursor cursor = database.queryCategories(0, true, false);
        ArrayList<SearchKey> entries = new ArrayList<>();
        state.entries = entries;
        if (cursor.moveToFirst())
        {
            int nameColumn = cursor.getColumnIndexOrThrow("Name");
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            do
            {
                String name = cursor.getString(nameColumn);
                String label = state.categoryLabel;
                int categoryId = cursor.getInt(idColumn);
                // Arguments are index, label and alias, so a category's name is its label and the
                // search label is its alias.
                entries.add(new SearchKey(categoryId, name, label));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Then add the units of every category.
        int categoryCount = entries.size();
        for (int i = 0; i < categoryCount; i++)
        {
            int categoryId = entries.get(i).index;
            String categoryName = entries.get(i).label;
            Cursor unitCursor = database.queryUnits(categoryId, 0, true);
            if (unitCursor.moveToFirst())
            {
                int nameColumn = unitCursor.getColumnIndexOrThrow("Name");
                do
                {
                    String name = unitCursor.getString(nameColumn);
                    // Each unit gets its category's id as index and the category's name as alias.
                    entries.add(new SearchKey(categoryId, name, categoryName));
                } while (unitCursor.moveToNext());
            }
            unitCursor.close();
        }
        // After sorting, categories and units are interleaved in one list.
        Collections.sort(entries, new SearchKeyComparator(1));
        // The full list is the filtered list until a search narrows it, so click positions match
        // what is shown.
        state.filtered = entries;

        // Build the UnitListAdapter object and initialize the list view.
        resultAdapter = new UnitListAdapter((SearchActivity) state.activity, entries);

        // Text kept across a stop and start is applied again, so the list matches the search box.
        if (searchEdit.getText().toString().trim().equals(""))
            resultList.setAdapter(resultAdapter);
        else
        {
            // The text is normalized through SearchKey before filtering, and the checkbox state is
            // passed along.
            resultAdapter = searchState.createAdapter(SearchKey.normalize(searchEdit.getText().toString()), includeCheck.isChecked());
            resultList.setAdapter(resultAdapter);
        }
    }
}
