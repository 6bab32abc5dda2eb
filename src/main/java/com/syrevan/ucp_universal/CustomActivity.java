/*
 * Manages a screen for editing user-defined categories and units. A spinner picks either the
 * category list (position 0) or one category, and the list view below shows that selection's
 * items. Options-menu and long-press context-menu actions open managed dialogs through showDialog:
 * onCreateDialog builds each dialog once per ID, and onPrepareDialog refills it and attaches the
 * OK handler each time it is shown. The selection fields are shared state: the context menu writes
 * the pressed row, onPrepareDialog reads it and records the edited values, and the saved-instance
 * bundle carries them across recreation.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.emoji2.text.AppSettings;
import androidx.emoji2.text.DatabaseAccess;

import app.listeners.CategorySelectionListener;

import com.syrevan.ucplite.R;

import androidx.appcompat.app.AlertDialog;

import util.LocaleUtils;

import app.calc.ThemedBaseActivity;
import app.calc.NamedUnit;
import app.calc.ConversionUnit;
import app.calc.UnitListAdapter;
import app.calc.CategoryDeleteListener;
import app.calc.CategoryDialogListener;
import app.calc.AddUnitClickListener;
import app.calc.EditUnitClickListener;
import app.calc.OptionClickListener;
import app.calc.DoubleFormatter;

import app.units.UnitSpinnerHelper;

import java.util.Vector;

public class CustomActivity extends ThemedBaseActivity{

	/**
	 * Loaded in onCreate and read for the background colour, the database locale and the starting
	 * state of the suggestion check boxes.
	 */
	public AppSettings preferences;
	
	public Spinner	categorySpinner;
	public ListView listView;
	public TextView hintTextView;
 	/**
 	 * Stays null until onCreateOptionsMenu runs, which is why updateHintAndAddTitle checks it
 	 * before changing its title.
 	 */
 	public MenuItem addMenuItem; 
	/**
	 * Supplies the category and unit data and every adapter on this screen; its context, database
	 * and default name are set in onCreate before any adapter is requested from it.
	 */
	public UnitSpinnerHelper catalog;
	
	/**
	 * Current spinner position: 0 means the list shows categories, and any other value means it
	 * shows the units of that category.
	 */
	public int 			categoryIndex;
	/**
	 * Row long-pressed for deletion; read again when the delete confirmation text is built.
	 */
	public int			deleteSelectionIndex;
	/**
	 * Row long-pressed for editing; onPrepareDialog uses it to get the item's name and, for units,
	 * its entry in catalog.visibleUnits.
	 */
	public int			editSelectionIndex;
	/**
	 * Values shown when the edit dialog was last prepared: the trimmed name, the trimmed
	 * abbreviation, and the formatted multiple relative to the preselected reference unit (empty
	 * when no reference is found).
	 */
	public String		editSelectionName;
	public String		editSelectionAbbreviation;
	public String		editSelectionValue;
	/**
	 * Indices in catalog.units of the preselected reference unit and of the unit being edited;
	 * both are reset to -1 each time the unit edit dialog is prepared.
	 */
	public int			editSelectionPosition;
	public int			editEditedPosition;

	/**
	 * Dialog IDs passed to showDialog; each one is built in onCreateDialog, and those that need
	 * the current selection are refreshed in onPrepareDialog.
	 */
	static final private int	DIALOG_ADD_CATEGORY				= 0;
	static final private int    DIALOG_ADD_CATEGORY_NAME_USED   = 2;
	static final private int    DIALOG_ADD_CATEGORY_INVALID_NAME= 3;
	static final private int    DIALOG_DELETE					= 4; 
	static final private int    DIALOG_EDIT						= 5;
	static final private int	DIALOG_ADD_UNIT					= 6;
	static final private int	DIALOG_ADD_UNIT_INVALID_NAME	= 7;
	static final private int    DIALOG_ADD_UNIT_NAME_USED       = 8;
	static final private int    DIALOG_ADD_UNIT_INVALID_VALUE	= 9;
	static final private int    DIALOG_DELETE_OK				= 10;
	static final private int	DIALOG_EDIT_UNIT				= 11;
	static final private int    DIALOG_ADD_UNIT_INVALID_REFERENCE= 12;
	
	/**
	 * Item IDs from the context_custom menu resource, matched in onContextItemSelected.
	 */
	static final private int	CONTEXT_DELETE	= R.id.custom_context_delete;
	static final private int	CONTEXT_EDIT	= R.id.custom_context_edit;

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
    	// The add item is looked up after inflation so its title can follow the current category;
    	// calling updateHintAndAddTitle here covers a category that was chosen before the menu
    	// existed.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_custom, menu); 
        addMenuItem = menu.findItem(R.id.add_cat_unit); 
        updateHintAndAddTitle();
        return true;
	}
    
	@Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
		// The add action opens the category dialog at position 0 and the unit dialog at any other
		// position.
		switch (item.getItemId()) {
    		case R.id.add_cat_unit:
                if(categoryIndex == 0){
                    showDialog(DIALOG_ADD_CATEGORY);
                } else {
                    // An index past the end of categoryItems gives an empty ident, which still
                    // opens the unit dialog; for the category whose ident is c_numbers no dialog
                    // opens, but the item still counts as handled.
                    String category = categoryIndex >= ((Vector)catalog.categoryItems).size() ? "" : ((NamedUnit)((Vector)catalog.categoryItems).elementAt(categoryIndex)).ident;
                    if(!"c_numbers".equals(category))
                        showDialog(DIALOG_ADD_UNIT);
                }
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
		}
	}
    
    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
    	boolean	status = false;
    	// info.position is the list row that was long-pressed.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
    	switch (menuItem.getItemId()) {
    		case CONTEXT_DELETE:
    			deleteSelectionIndex = info.position;
    			// At position 0 the rows are categories, so delete and edit open the category
    			// dialogs; otherwise they open the unit dialogs. A row at INVALID_POSITION opens
    			// nothing.
    			if(categoryIndex == 0){
    				if(deleteSelectionIndex != ListView.INVALID_POSITION)
    					showDialog(DIALOG_DELETE);
    			}else{
                    if(deleteSelectionIndex != ListView.INVALID_POSITION)
                        showDialog(DIALOG_DELETE_OK);
    			}
    			status = true;
				break;
    		case CONTEXT_EDIT:
    			editSelectionIndex = info.position;
    			if(categoryIndex == 0){
    				if(editSelectionIndex != ListView.INVALID_POSITION)
    					showDialog(DIALOG_EDIT);
    			}else{
                    if(editSelectionIndex != ListView.INVALID_POSITION)
                        showDialog(DIALOG_EDIT_UNIT);
    			}
    			status = true;
				break;
    		default:
    			status = super.onOptionsItemSelected(menuItem);
	    }
    	return status;
	}

    @Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings are loaded first because the night mode, the database locale and later the
		// dialogs all read them.
		preferences = new AppSettings(this, 21);
        applyNightMode(preferences.getBackgroundColor());
		
		setContentView(R.layout.custom_activity);
		Resources	resources = this.getResources();
		
		// Get the locale from the preferences
        int localeID = LocaleUtils.localeIndex(preferences.sharedPreferences.getString("databaseLocale", ""));
        // The helper's context, database and default name are set here, before any adapter is
        // requested from it.
        catalog = new UnitSpinnerHelper();
        catalog.context = this;
        catalog.database = new DatabaseAccess(this, localeID);
        catalog.defaultName = resources.getString(R.string.custom_category_list);

		// get the category spinner
		UnitListAdapter categoryAdapter = catalog.createCategoryAdapter();
		categorySpinner = (Spinner)findViewById(R.id.custom_category_combobox);
		categorySpinner.setAdapter(categoryAdapter);
		
		// Key of the extra that carries a category label: the package prefix followed by a string
		// resource.
		String catExtra = "com.syrevan.ucplite" + resources.getString(R.string.set_categories_extra);

		// get the category string and integer items (from either the parent activity or the where it was before) 
		Intent intent = getIntent();
		// The extra is matched against each category's label, not its ident. A missing extra or an
		// unknown label leaves catIndex at -1, which falls back to 0, the category list; for
		// example, label.equals(null) is false for every item.
		if(intent != null && intent.getExtras() != null) { 
			String	category = intent.getExtras().getString(catExtra);
			int catIndex = -1;
			for (int index = 0; index < ((Vector)catalog.categoryItems).size(); index++) {
				if (((NamedUnit)((Vector)catalog.categoryItems).elementAt(index)).label.equals(category)) {
					catIndex = index;
					break;
				}
			}
            categoryIndex = catIndex == -1 ? 0 : catIndex;
		}
		else{
			categoryIndex = 0;
		}
		// A saved index takes priority over the intent, so after rotation the screen keeps the
		// category the user last picked rather than the one the caller passed.
		if(savedInstanceState != null && savedInstanceState.containsKey("categoryIndex")) {
			categoryIndex = savedInstanceState.getInt("categoryIndex");					
		}
		
		// Set the retrieved category
		categorySpinner.setSelection(categoryIndex);
		
		// set the listview adapter
		SimpleAdapter listAdapter = catalog.createSpinnerAdapter(categoryIndex);
		listView = (ListView) findViewById(R.id.custom_item_list_view);
		listView.setAdapter(listAdapter);
		hintTextView = (TextView) findViewById(R.id.custom_hint_text_view);
		registerForContextMenu(listView);

		// The listener is attached only after the initial selection and the list are in place.
		categorySpinner.setOnItemSelectedListener(new CategorySelectionListener(2, this));
	}

	@Override 
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// categoryIndex is not read here because onCreate already took it from the same bundle;
		// the rest of the selection state is restored so the indices that the delete and edit
		// dialogs read still point at the same rows.
		super.onRestoreInstanceState(savedInstanceState); 
		deleteSelectionIndex	=	savedInstanceState.getInt("deleteSelectionIndex");
		editSelectionIndex		=	savedInstanceState.getInt("editSelectionIndex");
		editSelectionName		=   savedInstanceState.getString("editSelectionName");
		editSelectionAbbreviation      =   savedInstanceState.getString("editSelectionAbbreviation");
		editSelectionValue		=   savedInstanceState.getString("editSelectionValue");
		editSelectionPosition	=	savedInstanceState.getInt("editSelectionPosition");
		editEditedPosition		=	savedInstanceState.getInt("editEditedPosition");
	}	

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Every selection field is saved, including categoryIndex, which onCreate reads back.
		outState.putInt("categoryIndex", categoryIndex);
		outState.putInt("deleteSelectionIndex", deleteSelectionIndex);
		outState.putInt("editSelectionIndex", editSelectionIndex);
		outState.putString("editSelectionName", editSelectionName);
		outState.putString("editSelectionAbbreviation", editSelectionAbbreviation);
		outState.putString("editSelectionValue", editSelectionValue);
		outState.putInt("editSelectionPosition", editSelectionPosition);
		outState.putInt("editEditedPosition",editEditedPosition);
		super.onSaveInstanceState(outState);
	}	

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, View srcView, ContextMenu.ContextMenuInfo menuInfo)
    {
	    super.onCreateContextMenu(contextMenu, srcView, menuInfo);
    	// Only long presses on the item list get the delete/edit menu, and its header shows the
    	// pressed item's name.
    	if(srcView.getId() == R.id.custom_item_list_view){
    		MenuInflater	menuInflater = getMenuInflater();
    		menuInflater.inflate(R.menu.context_custom, contextMenu);  
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		contextMenu.setHeaderTitle(catalog.getItemName(categoryIndex, info.position));
    	}
     }

    public final void onCategorySelected(){
    	// Rebuilds the list for the new spinner position and updates the hint and the add title,
    	// so the add action matches what the list shows.
    	categoryIndex = categorySpinner.getSelectedItemPosition();
    	SimpleAdapter listAdapter = catalog.createSpinnerAdapter(categoryIndex);
    	listView.setAdapter(listAdapter);
    	updateHintAndAddTitle();
    }

    public final void	updateHintAndAddTitle()
    {
    	// Position 0 shows the category hint and the add-category title; any other position shows
    	// the unit hint and the add-unit title.
    	if(categoryIndex == 0){
	    	hintTextView.setText(getResources().getString(R.string.custom_hint_categories));
	    	if(addMenuItem != null)
	    		addMenuItem.setTitle(R.string.custom_add_category);
    	}
		else{
			hintTextView.setText(getResources().getString(R.string.custom_hint_units));
	    	if(addMenuItem != null)
	    		addMenuItem.setTitle(R.string.custom_add_unit);
		}
    }

    @Override
    public final Dialog onCreateDialog(int dialogID) {
    	Dialog		dialog;
        // Each ID is built here only once and then cached by the activity, so anything that
        // depends on the current selection is filled in by onPrepareDialog instead.
        switch(dialogID) {
		    case DIALOG_ADD_CATEGORY:
                //inflate layout with category field (IDs have to be unique)
                LayoutInflater categoriesInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); View content = categoriesInflater.inflate(R.layout.add_category_dialog, (ViewGroup) findViewById(R.id.add_category_dialog_layout_root));
                // The add and edit category dialogs share the add_category_dialog layout, and the
                // two unit dialogs share add_unit_dialog; only their titles and listeners differ.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(content);
                builder.setTitle(getResources().getString(R.string.custom_add_category_dialog_title));
                builder.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new OptionClickListener(10));
                builder.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new OptionClickListener(9));
                dialog = builder.create();
		    	break;
        case DIALOG_ADD_CATEGORY_NAME_USED:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
            builder.setMessage(getResources().getString(R.string.custom_category_name_used));
            builder.setPositiveButton(R.string.custom_dialog_ok, new OptionClickListener(1));
            dialog = builder.create();
            break;
            //add an invalid name warning message box
        case DIALOG_ADD_CATEGORY_INVALID_NAME:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
            builder.setMessage(getResources().getString(R.string.custom_category_invalid_name));
            builder.setPositiveButton(R.string.custom_dialog_ok, new OptionClickListener(2));
            dialog = builder.create();
            break;
        case DIALOG_DELETE:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
            builder.setMessage("place holder"); // defaulted in onPrepareDialog
            // Confirming goes to CategoryDeleteListener with this activity; the category delete
            // dialog passes 0 as its second argument and the unit delete dialog passes 1.
            builder.setPositiveButton(R.string.custom_dialog_yes, new CategoryDeleteListener(this, 0));
            builder.setNegativeButton(R.string.custom_dialog_no, new OptionClickListener(3));
            dialog = builder.create();
            break;
        case DIALOG_DELETE_OK:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
            builder.setMessage("place holder"); // defaulted in onPrepareDialog
            builder.setPositiveButton(R.string.custom_dialog_yes, new CategoryDeleteListener(this, 1));
            builder.setNegativeButton(R.string.custom_dialog_no, new OptionClickListener(7));
            dialog = builder.create();
            break;
        case DIALOG_EDIT:
            //inflate layout with category field (IDs have to be unique)
            categoriesInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); content = categoriesInflater.inflate(R.layout.add_category_dialog, (ViewGroup) findViewById(R.id.add_category_dialog_layout_root));
            builder = new AlertDialog.Builder(this);
            builder.setView(content);
            builder.setTitle(getResources().getString(R.string.custom_edit_category_dialog_title));
            builder.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new OptionClickListener(12));
            builder.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new OptionClickListener(11));
            dialog = builder.create();
            break;
        case DIALOG_ADD_UNIT:
        	//inflate layout with unit fields (IDs have to be unique)
        	LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); content = inflator.inflate(R.layout.add_unit_dialog, (ViewGroup) findViewById(R.id.add_unit_dialog_layout_root));
        	builder = new AlertDialog.Builder(this);
        	builder.setView(content);
            builder.setTitle(getResources().getString(R.string.custom_add_unit_dialog_title));
        	builder.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new OptionClickListener(14));
        	builder.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new OptionClickListener(13));
        	dialog = builder.create(); 
        	break;
        case DIALOG_ADD_UNIT_INVALID_NAME:
	    	builder = new AlertDialog.Builder(this);
	        builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
	        builder.setMessage(getResources().getString(R.string.custom_unit_invalid_name)); 
	        builder.setPositiveButton(R.string.custom_dialog_ok, new OptionClickListener(4));
	        dialog = builder.create();
        	break;
        case DIALOG_ADD_UNIT_NAME_USED:
	    	builder = new AlertDialog.Builder(this);
	        builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
	        builder.setMessage(getResources().getString(R.string.custom_unit_name_used)); 
	        builder.setPositiveButton(R.string.custom_dialog_ok, new OptionClickListener(5));
	        dialog = builder.create();
        	break;
        case DIALOG_ADD_UNIT_INVALID_VALUE:
	    	builder = new AlertDialog.Builder(this);
	        builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
	        builder.setMessage(getResources().getString(R.string.custom_unit_invalid_value)); 
	        builder.setPositiveButton(R.string.custom_dialog_ok, new OptionClickListener(6));
	        dialog = builder.create();
        	break;
        case DIALOG_ADD_UNIT_INVALID_REFERENCE:
        	builder = new AlertDialog.Builder(this);
        	builder.setTitle(getResources().getString(R.string.custom_dialog_alert));
        	builder.setMessage(getResources().getString(R.string.custom_unit_invalid_reference));
        	builder.setPositiveButton(R.string.custom_dialog_ok, new OptionClickListener(8));
        	dialog = builder.create();
        	break;
        case DIALOG_EDIT_UNIT:
            //inflate layout with unit fields (IDs have to be unique)
            inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); content = inflator.inflate(R.layout.add_unit_dialog, (ViewGroup) findViewById(R.id.add_unit_dialog_layout_root));
            builder = new AlertDialog.Builder(this);
            builder.setView(content);
            builder.setTitle(getResources().getString(R.string.custom_edit_unit_dialog_title));
            builder.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new OptionClickListener(16));
            builder.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new OptionClickListener(15));
            dialog = builder.create();
            break;
        default:
        	// An unknown ID produces no dialog.
        	dialog = null;
        }
    	return dialog;
    }
    
    @Override
    public final void onPrepareDialog(int dialogID, Dialog dialog) {
		// Runs before every showing, so each case clears or refills the fields left over from the
		// previous use of the cached dialog.
		switch(dialogID) {
		case DIALOG_ADD_CATEGORY:
			((EditText)dialog.findViewById(R.id.add_category_dialog_name)).setText("");
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CategoryDialogListener(this, (AlertDialog) dialog, 0));
			break;	    	
        case DIALOG_DELETE:
        	AlertDialog deleteDialog = (AlertDialog) dialog;
        	// The text is rebuilt from deleteSelectionIndex each time, because the cached dialog
        	// still holds the previous row's name.
        	String deleteMessage = getResources().getString(R.string.custom_category_delete_confirmation_1)
 					                   + " " + catalog.getItemName(categoryIndex, deleteSelectionIndex)
 					                   + getResources().getString(R.string.custom_category_delete_confirmation_2);
        	deleteDialog.setMessage(deleteMessage);
        	break;
        case DIALOG_EDIT:
            EditText nameEditText = ((EditText)dialog.findViewById(R.id.add_category_dialog_name));
            // The current name is trimmed, stored in editSelectionName and shown with the cursor
            // at its end.
            editSelectionName = catalog.getItemName(categoryIndex, editSelectionIndex).trim();
            nameEditText.setText(editSelectionName);
            nameEditText.setSelection(editSelectionName.length());
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CategoryDialogListener(this, (AlertDialog) dialog, 1));
			break;
        case DIALOG_ADD_UNIT:
        	Spinner referenceComboBox = (Spinner)dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
        	// A new unit adapter is requested on each showing for the reference spinner.
        	UnitListAdapter referenceAdapter = catalog.createUnitAdapter();
        	referenceComboBox.setAdapter(referenceAdapter);
    	 	EditText new_name = (EditText)dialog.findViewById(R.id.add_unit_dialog_unit_name);
			new_name.setText("");
			new_name.requestFocus();
        	EditText reference_Value = (EditText)dialog.findViewById(R.id.add_unit_dialog_reference_value);
        	reference_Value.setText("");
        	EditText new_abbreviation = (EditText)dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
        	new_abbreviation.setText("");
        	TextView reference_TextView = (TextView)dialog.findViewById(R.id.add_unit_dialog_reference_text_view);

            CheckBox sendSuggestion = (CheckBox)dialog.findViewById(R.id.send_suggestion_check_box);
            // The suggestion box starts from the stored sendSuggestions preference, and is checked
            // when that preference is unset.
            sendSuggestion.setChecked(preferences.sharedPreferences.getBoolean("sendSuggestions", true));
    		if(referenceAdapter != null){
    			// When the reference adapter has no items, the reference label, spinner and value
    			// field are hidden, and they are shown again otherwise.
    			if(((Vector)referenceAdapter.items).size() == 0){
    		        	reference_TextView.setVisibility(View.GONE);
    					referenceComboBox.setVisibility(View.GONE);
    					reference_Value.setVisibility(View.GONE);
    			}
    			else{
    		        	reference_TextView.setVisibility(View.VISIBLE);
    					referenceComboBox.setVisibility(View.VISIBLE);
    					reference_Value.setVisibility(View.VISIBLE);
    			}
    		}
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddUnitClickListener(this, (AlertDialog) dialog, this));
	    	break;
	    case DIALOG_EDIT_UNIT: 
			Spinner	editReferenceComboBox 	= (Spinner)dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
			UnitListAdapter 	editReferenceAdapter 	= catalog.createUnitAdapter();
        	editReferenceComboBox.setAdapter(editReferenceAdapter);
			EditText 	editNewName 			= (EditText)dialog.findViewById(R.id.add_unit_dialog_unit_name);
			// The name comes from getItemName, and the abbreviation from catalog.visibleUnits at
			// the same row; at position 0, or for a row beyond visibleUnits, the abbreviation is
			// empty.
			editSelectionName = catalog.getItemName(categoryIndex, editSelectionIndex).trim();
			editNewName.setText(editSelectionName);
			editNewName.setSelection(editSelectionName.length());
			editNewName.requestFocus();
			EditText 	editNewAbbreviation 			= (EditText)dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
			String abbreviation;
			if(categoryIndex == 0){
				abbreviation = "";
			}
			else if(editSelectionIndex < ((Vector)catalog.visibleUnits).size()){
				abbreviation = ((ConversionUnit)((Vector)catalog.visibleUnits).elementAt(editSelectionIndex)).abbreviation;
			}
			else{
				abbreviation = "";
			}
			editSelectionAbbreviation = abbreviation.trim();
			editNewAbbreviation.setText(editSelectionAbbreviation);
			EditText 	editReferenceValue 		= (EditText)dialog.findViewById(R.id.add_unit_dialog_reference_value);
			TextView 	editReferenceTextView = (TextView)dialog.findViewById(R.id.add_unit_dialog_reference_text_view);
			// default the value, the reference, and the selected row
			editSelectionValue	= "";
			editSelectionPosition =	-1;
			editEditedPosition 	= -1;
            CheckBox sendSuggestionBox = (CheckBox)dialog.findViewById(R.id.send_suggestion_check_box);
            sendSuggestionBox.setChecked(preferences.sharedPreferences.getBoolean("sendSuggestions", true));
	    	if(editReferenceAdapter != null){
	    		// A single reference item hides the reference widgets and clears the value; with
	    		// more items, the edited unit's reference is looked up.
	    		if(((Vector)editReferenceAdapter.items).size() == 1){
	    			editReferenceTextView.setVisibility(View.GONE);
	    			editReferenceComboBox.setVisibility(View.GONE);
					editReferenceValue.setVisibility(View.GONE);
					editReferenceValue.setText("");
	    		}
	    		else{
	    			editReferenceTextView.setVisibility(View.VISIBLE);
	    			editReferenceComboBox.setVisibility(View.VISIBLE);
					editReferenceValue.setVisibility(View.VISIBLE);
					/* Find the edited unit's position among all units, then the reference unit to preselect:
					 * first the edited unit's own reference if it has the same offset and default status,
					 * otherwise any other unit with the same offset and default status.
					 */
					int edited = 0, selected = 0;
	    			// When catalog.units holds exactly one unit, edited is 0 and no reference is
	    			// searched for.
	    			if(((Vector)catalog.units).size() == 1){
	    				edited = 0;
	    			}
	    			else{
	    				// The edited unit's label, reference name, default flag, offset and
	    				// multiplier are read from visibleUnits at the pressed row.
	    				String eName = ((ConversionUnit)((Vector)catalog.visibleUnits).elementAt(editSelectionIndex)).label;
	    				String eReference = ((ConversionUnit)((Vector)catalog.visibleUnits).elementAt(editSelectionIndex)).origin;
	    				boolean eDefault = ((ConversionUnit)((Vector)catalog.visibleUnits).elementAt(editSelectionIndex)).inverse;
	    				double eOffset = ((ConversionUnit)((Vector)catalog.visibleUnits).elementAt(editSelectionIndex)).offset;
	    				double eMultiple = ((ConversionUnit)((Vector)catalog.visibleUnits).elementAt(editSelectionIndex)).multiplier;
	    				// edited becomes the unit's index in catalog.units, found by label; if no
	    				// label matches, it ends equal to the vector's size.
	    				for (edited = 0; edited < ((Vector)catalog.units).size(); edited++){
	    					if(eName.equals(((ConversionUnit)((Vector)catalog.units).elementAt(edited)).label))
		    		    		break;
	    				}
	    				selected = -1;
	    				// The unit's own reference is accepted only if it also has the same offset
	    				// and default flag, and the search stops at the first label match either
	    				// way.
	    				if(eReference != null && !eReference.equals("")){
	    					for (int index = 0; index < ((Vector)catalog.units).size(); index++){
	    						if(eReference.equals(((ConversionUnit)((Vector)catalog.units).elementAt(index)).label)){
	    							if((((ConversionUnit)((Vector)catalog.units).elementAt(index)).offset == eOffset) && (((ConversionUnit)((Vector)catalog.units).elementAt(index)).inverse == eDefault)){
	    								selected = index;
	    							}
	    							break;
	    						}
	    					}
	    				}
	    				// Fallback: the first other unit with an equal offset and default flag;
	    				// because the offsets are doubles compared with ==, they must match
	    				// exactly.
	    				if(selected == -1){
	    					// look for another unit with the same offset and default status
	    					for (int index = 0; index < ((Vector)catalog.units).size(); index++){
	    						if((((ConversionUnit)((Vector)catalog.units).elementAt(index)).offset == eOffset) 
	    								&& (((ConversionUnit)((Vector)catalog.units).elementAt(index)).inverse == eDefault) 
	    									&& (!eName.equals(((ConversionUnit)((Vector)catalog.units).elementAt(index)).label))){
	    							selected = index;
	    							break;
	    						}
	    					}
	    				}
	    				// The value is the edited multiplier divided by the reference's
	    				// multiplier; for example, 1000 against 10 gives 100, which formatAuto
	    				// turns into text, and the reference's position is stored with it.
	    				if(selected != -1){
	    					// the value is the edited unit's multiple relative to the selected reference
	    					double multiple = eMultiple / ((ConversionUnit)((Vector)catalog.units).elementAt(selected)).multiplier;
	    					String sample = DoubleFormatter.formatAuto(multiple).toString();
	    					editSelectionValue = sample;
	    					editSelectionPosition = selected;
	    				}
	    			}
	    			// edited is recorded even when no reference was found, but the spinner is
	    			// moved only when a reference position exists.
	    			editEditedPosition = edited;
	    			editReferenceValue.setText(editSelectionValue);
	    			if(editSelectionPosition != -1){
	    				editReferenceComboBox.setSelection(editSelectionPosition);
	    			}
	    		}
	    	}
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EditUnitClickListener(this, (AlertDialog) dialog, this));
	        break;
        case DIALOG_DELETE_OK:
        	// Built like the category confirmation above, but with the unit confirmation strings.
        	deleteDialog = (AlertDialog) dialog;
        	deleteMessage = getResources().getString(R.string.custom_unit_delete_confirmation_1)
            		+ " " + catalog.getItemName(categoryIndex, deleteSelectionIndex)
            		+ getResources().getString(R.string.custom_unit_delete_confirmation_2);
        	deleteDialog.setMessage(deleteMessage);
    		break;
        }
    }
}
