/*
 * Lets the user manage custom categories and units: spinner index 0 lists the custom categories,
 * and every other index lists one category's units in the ListView. Context-menu choices and the
 * add menu item store the chosen row in fields, then call showDialog with an id constant;
 * onCreateDialog builds each dialog once, while onPrepareDialog refills it from CustomUnitsStore
 * on every show and installs the validating OK-button listener. The selected index and edit/delete
 * state are written in onSaveInstanceState and read back in onCreate and onRestoreInstanceState,
 * so the stored indices survive recreation.
 */
package com.syrevan.ucplite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CustomActivity extends Activity {
	
	private Spinner categorySpinner;
	private ListView itemListView;
	private TextView hintTextView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateHint checks it.
	 */
	private MenuItem addItem;
	
	/**
	 * Source of every adapter and item lookup on this screen; built in onCreate with the parsed
	 * number-format setting.
	 */
	CustomUnitsStore customUnitsStore;
	AppSettings settings;
	
	/**
	 * Spinner position of the list being shown; 0 means the list of categories itself.
	 */
	int selectedCategory;
	/**
	 * Row chosen for deletion in the context menu; the delete confirmation text reads it.
	 */
	int deleteIndex;
	/**
	 * Row chosen for editing; onPrepareDialog reads it to fill the edit dialogs.
	 */
	int editIndex;
	/**
	 * Name, abbreviation, reference value and reference position captured when an edit dialog is
	 * prepared; the name and abbreviation are trimmed.
	 */
	String editName;
	String editAbbreviation;
	String editValue;
	int editPosition;
	/**
	 * Unit index returned by the reference lookup for the unit being edited, or -1 before the
	 * lookup or when it is skipped.
	 */
	int editedPosition;
	
	/**
	 * The hint text and the add item's title follow the current list: categories at index 0, units
	 * otherwise.
	 */
	private void updateHint()
	{
		if (selectedCategory == 0) //categories
		{
			hintTextView.setText(getResources().getString(R.string.custom_hint_categories));
			if (addItem != null)
			{
				addItem.setTitle(R.string.custom_add_category);			
			}	
		}
		else
		{
			hintTextView.setText(getResources().getString(R.string.custom_hint_units));
			if (addItem != null)
			{
				addItem.setTitle(R.string.custom_add_unit);			
			}	
		}
	}
	
	/**
	 * Reads the spinner position into selectedCategory before building the items adapter, so later
	 * context-menu and dialog code uses the list actually on screen.
	 */
	public final void refreshItems()
	{
		selectedCategory = categorySpinner.getSelectedItemPosition();
		
		SimpleAdapter sa = customUnitsStore.getItemsAdapter(selectedCategory);
		itemListView.setAdapter(sa);
	
		updateHint();
	}
	
	/**
	 * Rebuilds the spinner's list first and then the items for whatever position the spinner now
	 * reports.
	 */
	public final void refreshCategories()
	{
		SimpleAdapter sa = customUnitsStore.getCategoriesAdapter();
		categorySpinner.setAdapter(sa);
		refreshItems();
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
	    // info.position is the row of itemListView that was long-pressed.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    boolean rs = true;
	    
	    switch (item.getItemId()) {
	    
	    case R.id.custom_context_edit:		          
	        editIndex = info.position;
	        // Ids 5 and 11 are EDIT_CATEGORY_DIALOG and EDIT_UNIT_DIALOG; a row index of -1 shows
	        // nothing.
	        if (selectedCategory == 0) //categories
	        {
	        	if (editIndex != -1)
	        		showDialog(5); 	
	        } 
	        else
	        {
	        	if (editIndex != -1)
	        		showDialog(11);
	        }
	        break;
	        
	    case R.id.custom_context_delete:
	        deleteIndex = info.position;
	        // Ids 4 and 10 are DELETE_CATEGORY_DIALOG and DELETE_UNIT_DIALOG, chosen the same way
	        // as in the edit case.
	        if (selectedCategory == 0) //categories
	        {
	        	if (deleteIndex != -1)
	        		showDialog(4);        		
	        } 
	        else
	        {
	        	if (deleteIndex != -1)
	        		showDialog(10);
	        }
	    	break;
	        
	    default: 
	        rs = super.onOptionsItemSelected(item); 
	        break;
	    }
	    return rs;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
		
		settings = new AppSettings(this);        	
        // Language and theme are applied before setContentView so the inflated layout picks them
        // up.
        StartupHelper.applyLanguage(getBaseContext(), settings.getLanguage());
        
        if (settings.getThemeIndex() == 1)
		{
			this.setTheme(R.style.AppThemeLight);
		}
		else
		{
			this.setTheme(R.style.AppThemeDark);
		}
        setContentView(R.layout.custom_activity);
                        
        customUnitsStore = new CustomUnitsStore(this, StartupHelper.parseFormatSetting(settings.getFormatSetting()));
        SimpleAdapter sa = customUnitsStore.getCategoriesAdapter();
        
        categorySpinner = (Spinner)findViewById(R.id.custom_category_combobox);        
        categorySpinner.setAdapter(sa);
        
        
        // The resource string serves as the extras key; its value is a category name that
        // findCategory turns into a spinner index, with -1 falling back to 0.
        String name = getResources().getString(R.string.set_categories_extra);
        
        Intent activityIntent = getIntent();
        if (activityIntent != null && activityIntent.getExtras() != null)
        {
            name = activityIntent.getExtras().getString(name);
            selectedCategory = customUnitsStore.findCategory(name);
            if (selectedCategory == -1)
            	selectedCategory = 0;
        }
        else
        {
        	selectedCategory = 0;
        }
        
        // A saved index overrides the intent, so a recreated screen returns to the list last shown
        // rather than the one it was launched with.
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryIndex"))
        {
        	selectedCategory = savedInstanceState.getInt("categoryIndex");
        }
        		        
        categorySpinner.setSelection(selectedCategory);

        sa = customUnitsStore.getItemsAdapter(selectedCategory);
        itemListView = (ListView) findViewById(R.id.custom_item_list_view);
        itemListView.setAdapter(sa);
        
        hintTextView = (TextView) findViewById(R.id.custom_hint_text_view);
        
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(itemListView);
        
        categorySpinner.setOnItemSelectedListener(new CategorySpinnerListener(this));
	}
    

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Only the item list gets a context menu, and its header is the pressed row's name.
    	if (v.getId() == R.id.custom_item_list_view)
    	{	
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.context_custom, menu);
    		
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;  

    		menu.setHeaderTitle(customUnitsStore.getItemName(selectedCategory, info.position));	
    	}	
    }
	
	/**
	 * Dialog ids passed to showDialog; no constant uses the value 1.
	 */
	static final int ADD_CATEGORY_DIALOG = 0;
	static final int ADD_CATEGORY_USED_DIALOG = 2;
	static final int ADD_CATEGORY_INVALID_DIALOG = 3;
	static final int DELETE_CATEGORY_DIALOG = 4;
	static final int EDIT_CATEGORY_DIALOG = 5;
	static final int ADD_UNIT_DIALOG = 6;
	static final int ADD_UNIT_INVALID_NAME_DIALOG = 7;
	static final int ADD_UNIT_NAME_USED_DIALOG = 8;
	static final int ADD_UNIT_VALUE_INVALID_DIALOG = 9;
	static final int DELETE_UNIT_DIALOG = 10;
	static final int EDIT_UNIT_DIALOG = 11;
	static final int ADD_UNIT_INVALID_REFERENCE_DIALOG = 12;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Ids without a case return null.
		Dialog dialog = null;
		switch (id) {
		
		case ADD_UNIT_DIALOG:
		{
		
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// The add and edit unit dialogs share one layout and differ only in title and
			// listeners; the two category dialogs share theirs the same way.
			View layout = inflater.inflate(R.layout.add_unit_dialog,
			                               (ViewGroup) findViewById(R.id.add_unit_dialog_layout_root));
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout)
			.setTitle(getResources().getString(R.string.custom_add_unit_dialog_title))
			.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new AddUnitOkListener(this))
			.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new AddUnitCancelListener(this));	
			
			dialog = builder.create();
		} break;	
		
		case EDIT_UNIT_DIALOG:
		{
		
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.add_unit_dialog,
			                               (ViewGroup) findViewById(R.id.add_unit_dialog_layout_root));
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout)
			.setTitle(getResources().getString(R.string.custom_edit_unit_dialog_title))
			.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new EditUnitOkListener(this))
			.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new EditUnitCancelListener(this));	
			
			dialog = builder.create();
		} break;	
		
		case ADD_CATEGORY_DIALOG:
		{
		
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.add_category_dialog,
			                               (ViewGroup) findViewById(R.id.add_category_dialog_layout_root));
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout)
			.setTitle(getResources().getString(R.string.custom_add_category_dialog_title))
			.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new AddCategoryOkListener(this))
			.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new AddCategoryCancelListener(this));	
			
			dialog = builder.create();
		} break;	
		
		case EDIT_CATEGORY_DIALOG:
		{
		
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.add_category_dialog,
			                               (ViewGroup) findViewById(R.id.add_category_dialog_layout_root));
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout)
			.setTitle(getResources().getString(R.string.custom_edit_category_dialog_title))
			.setPositiveButton(getResources().getString(R.string.custom_dialog_ok), new EditCategoryOkListener(this))
			.setNegativeButton(getResources().getString(R.string.custom_dialog_cancel), new EditCategoryCancelListener(this));	
			
			dialog = builder.create();
		} break;	
		
		case ADD_CATEGORY_USED_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))
	        	.setMessage(getResources().getString(R.string.custom_category_name_used))
	            .setPositiveButton(R.string.custom_dialog_ok, new AddCategoryUsedDialogListener(this))
	            .create();	
		} break;	
		
		case ADD_CATEGORY_INVALID_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))
	        	.setMessage(getResources().getString(R.string.custom_category_invalid_name))
	            .setPositiveButton(R.string.custom_dialog_ok, new AddCategoryInvalidDialogListener(this))
	            .create();	
		} break;	
		
		case DELETE_CATEGORY_DIALOG:
		{
		
	        // The placeholder message is replaced with the real confirmation text in
	        // onPrepareDialog each time the dialog is shown.
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))	
	            .setMessage("place holder")
	            .setPositiveButton(R.string.custom_dialog_yes, new DeleteCategoryYesListener(this))
	            .setNegativeButton(R.string.custom_dialog_no, new DeleteCategoryNoListener(this))
	            .create();	
		} break;	
		
		case DELETE_UNIT_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))	
	            .setMessage("place holder")
	            .setPositiveButton(R.string.custom_dialog_yes, new DeleteUnitYesListener(this))
	            .setNegativeButton(R.string.custom_dialog_no, new DeleteUnitNoListener(this))
	            .create();	
		} break;	
		
		case ADD_UNIT_INVALID_NAME_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))	
	            .setMessage(getResources().getString(R.string.custom_unit_invalid_name))
	            .setPositiveButton(R.string.custom_dialog_ok, new AddUnitInvalidNameDialogListener(this))
	            .create();	
		} break;	
		
		case ADD_UNIT_INVALID_REFERENCE_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))	
	            .setMessage(getResources().getString(R.string.custom_unit_invalid_reference))
	            .setPositiveButton(R.string.custom_dialog_ok, new AddUnitInvalidReferenceDialogListener(this))
	            .create();	
		} break;	
		
		case ADD_UNIT_NAME_USED_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))	
	            .setMessage(getResources().getString(R.string.custom_unit_name_used))
	            .setPositiveButton(R.string.custom_dialog_ok, new AddUnitNameUsedDialogListener(this))
	            .create();	
		} break;	
		
		case ADD_UNIT_VALUE_INVALID_DIALOG:
		{
		
	        dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getResources().getString(R.string.custom_dialog_alert))	
	            .setMessage(getResources().getString(R.string.custom_unit_invalid_value))
	            .setPositiveButton(R.string.custom_dialog_ok, new AddUnitInvalidValueDialogListener(this))
	            .create();	
		} break;	
		
		}
        return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_custom, menu);
	    addItem = menu.findItem(R.id.add_cat_unit);
	    updateHint();
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {  
	    
	    case R.id.add_cat_unit:
	    	
	    	// Index 0 adds a category; any other index adds a unit, except in the category whose
	    	// ident is c_numbers, where the item shows nothing but still counts as handled.
	    	if (selectedCategory == 0) //categories
	        {
	    		showDialog(ADD_CATEGORY_DIALOG);        		
	        }
	        else
	        {
	        	String categoryName = customUnitsStore.getCategoryIdent(selectedCategory);
	        	if (!("c_numbers").equals(categoryName))
	        	{
	        		showDialog(ADD_UNIT_DIALOG);   
	        	}
	        }
	        break; 
	        
	    default: 
	        return super.onOptionsItemSelected(item);         
	    }
	    return true;
	}
    
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case ADD_CATEGORY_DIALOG:
			
			EditText nameEditText = (EditText) dialog.findViewById(R.id.add_category_dialog_name);
			nameEditText.setText("");
			
			// Setting the button's own OnClickListener replaces the handler AlertDialog installed,
			// which closes the dialog after any button click, so the listener attached here
			// decides whether the dialog closes.
			Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			
			ok.setOnClickListener(new AddCategoryDialogShowListener(this, (AlertDialog) dialog));
		break;		
		case DELETE_CATEGORY_DIALOG:
			((AlertDialog) dialog).setMessage(getResources().getString(R.string.custom_category_delete_confirmation_1) + " " + 
				customUnitsStore.getItemName(selectedCategory, deleteIndex) +
				getResources().getString(R.string.custom_category_delete_confirmation_2));
			
		break;		
		case DELETE_UNIT_DIALOG:
			((AlertDialog) dialog).setMessage(getResources().getString(R.string.custom_unit_delete_confirmation_1) + " " + 
				customUnitsStore.getItemName(selectedCategory, deleteIndex) +
				getResources().getString(R.string.custom_unit_delete_confirmation_2));
			
		break;		
		case EDIT_CATEGORY_DIALOG:
			nameEditText = (EditText) dialog.findViewById(R.id.add_category_dialog_name);
			// The trimmed name is set and the cursor is placed after its last character.
			editName = customUnitsStore.getItemName(selectedCategory, editIndex);
			editName = editName.trim();
			nameEditText.setText(editName);
			nameEditText.setSelection(editName.length());
			
			ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			
			ok.setOnClickListener(new EditCategoryDialogShowListener(this, (AlertDialog) dialog));
		
		break;		
		case ADD_UNIT_DIALOG:
			
			// The reference spinner gets a fresh adapter on each show, so units added since the
			// last show are listed.
			Spinner referenceSpinner = (Spinner) dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
			ReferenceUnitAdapter rua = customUnitsStore.getReferenceUnitsAdapter();
			referenceSpinner.setAdapter(rua);
			
			EditText unitNameEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_name);
			unitNameEditText.setText("");
			unitNameEditText.requestFocus();
			
			EditText referenceValueEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_reference_value);
			referenceValueEditText.setText("");
			
			EditText unitAbbrEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
			unitAbbrEditText.setText("");
			
			TextView tv = (TextView) dialog.findViewById(R.id.add_unit_dialog_reference_text_view);
						
			CheckBox cb = (CheckBox) dialog.findViewById(R.id.send_suggestion_check_box);
			// The suggestion checkbox starts from the stored setting each time the dialog opens.
			cb.setChecked(settings.isSendSuggestionsEnabled());
			
			// With no reference units the reference label, spinner and value field are hidden; a
			// null adapter leaves their visibility as it was.
			if (rua != null)
			{
				if (rua.getCount() == 0)
				{
					tv.setVisibility(View.GONE);
					referenceSpinner.setVisibility(View.GONE);
					referenceValueEditText.setVisibility(View.GONE);
				}
				else
				{
					tv.setVisibility(View.VISIBLE);
					referenceSpinner.setVisibility(View.VISIBLE);
					referenceValueEditText.setVisibility(View.VISIBLE);
				}
			}

			ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			
			ok.setOnClickListener(new AddUnitDialogShowListener(this, (AlertDialog) dialog, this));
		break;		
		case EDIT_UNIT_DIALOG:
			
			referenceSpinner = (Spinner) dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
			rua = customUnitsStore.getReferenceUnitsAdapter();
			referenceSpinner.setAdapter(rua);
			
			unitNameEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_name);
			editName = customUnitsStore.getItemName(selectedCategory, editIndex);
			editName = editName.trim();
			unitNameEditText.setText(editName);
			unitNameEditText.setSelection(editName.length());
			unitNameEditText.requestFocus();
			
			unitAbbrEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
			editAbbreviation = customUnitsStore.getItemAbbreviation(selectedCategory, editIndex);
			editAbbreviation = editAbbreviation.trim();
			unitAbbrEditText.setText(editAbbreviation);
			
			referenceValueEditText = (EditText) dialog.findViewById(R.id.add_unit_dialog_reference_value);
			tv = (TextView) dialog.findViewById(R.id.add_unit_dialog_reference_text_view);
			
			// Edit state is reset first, so values from a previous edit do not carry over when the
			// lookup below fails or is skipped.
			editValue = "";
			editPosition = -1;
			editedPosition = -1;
			
			cb = (CheckBox) dialog.findViewById(R.id.send_suggestion_check_box);
			cb.setChecked(settings.isSendSuggestionsEnabled());
			
			if (rua != null)
			{
				// Unlike the add dialog, editing hides the reference controls when the adapter
				// holds exactly one entry and shows them for zero or for two or more.
				if (rua.getCount() == 1)
				{
					tv.setVisibility(View.GONE);
					referenceSpinner.setVisibility(View.GONE);
					referenceValueEditText.setVisibility(View.GONE);
					referenceValueEditText.setText("");
				}
				else
				{
					tv.setVisibility(View.VISIBLE);
					referenceSpinner.setVisibility(View.VISIBLE);
					referenceValueEditText.setVisibility(View.VISIBLE);
					
			    	UnitLookupResult unitLookupResult = new UnitLookupResult("");		

					// On a successful lookup the reference value is formatted with NumberFormatter
					// and the spinner moves to the reference's index; editedPosition is taken from
					// the result either way.
					if (customUnitsStore.getUnitReference(editIndex, unitLookupResult))
					{
						editValue = NumberFormatter.format(unitLookupResult.getValue());
						editPosition = unitLookupResult.getReferenceIndex();
					}	
					editedPosition = unitLookupResult.getUnitIndex();			
					referenceValueEditText.setText(editValue);
					
					if (editPosition != -1)
						referenceSpinner.setSelection(editPosition); 	
				}
			}

			ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			
			ok.setOnClickListener(new EditUnitDialogShowListener(this, (AlertDialog) dialog, this));
		break;		
		}
	}
    
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
		return true;
	}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
		// Restores the edit and delete state; the category index is read separately in onCreate.
		deleteIndex = savedInstanceState.getInt("deleteSelectionIndex");
		editIndex = savedInstanceState.getInt("editSelectionIndex");
		editName = savedInstanceState.getString("editSelectionName");
		editAbbreviation = savedInstanceState.getString("editSelectionAbbreviation");
		editValue = savedInstanceState.getString("editSelectionValue");
		editPosition = savedInstanceState.getInt("editSelectionPosition");
		editedPosition = savedInstanceState.getInt("editEditedPosition");
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key here must match the one read back in onCreate or onRestoreInstanceState.
		outState.putInt("categoryIndex", selectedCategory);
		outState.putInt("deleteSelectionIndex", deleteIndex);
		outState.putInt("editSelectionIndex", editIndex);
		outState.putString("editSelectionName", editName);
		outState.putString("editSelectionAbbreviation", editAbbreviation);
		outState.putString("editSelectionValue", editValue);
		outState.putInt("editSelectionPosition", editPosition);
		outState.putInt("editEditedPosition", editedPosition);
		
		super.onSaveInstanceState(outState);
	}
}
