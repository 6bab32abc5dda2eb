package app.calc;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.view.View;

import androidx.emoji2.text.DatabaseAccess;

import com.syrevan.ucp_universal.CustomActivity;
import com.syrevan.ucp_universal.DatabaseProvider;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.Vector;

// Edit unit dialog 
public final class EditUnitClickListener extends AddUnitClickListener {
	public final CustomActivity activity;
	
	public EditUnitClickListener(CustomActivity act, AlertDialog dialog, CustomActivity suggestionActivity) {
		super(act, dialog, suggestionActivity);
		// Holds the same activity as the inherited field.
		activity = act;
	}
	
	/**
	 * Saves edits to the unit at editEditedPosition. It returns true, without touching the
	 * database, when nothing was changed, so the dialog just closes.
	 */
	@Override
	public final boolean addUnit(String name, String abbreviation, String value, boolean firstUnit, int refUnitPos, boolean sendSuggestion) {
		// The unchanged check runs before any validation, using the values captured when the edit
		// started.
		if (firstUnit) {
			if (name.equals(activity.editSelectionName) &&
				abbreviation.equals(activity.editSelectionAbbreviation)) // Nothing was changed
				return true;
		} else {
			if (name.equals(activity.editSelectionName) &&
				value.equals(activity.editSelectionValue) &&
				refUnitPos == activity.editSelectionPosition &&
				abbreviation.equals(activity.editSelectionAbbreviation)) {// Nothing was changed
				return true;
			}
		}
		
		// Verify the data
		if (name == null || name.equals("")) {
			activity.showDialog(7); // Missing data error
			return false;
		} else {
			if (!name.equals(activity.editSelectionName)) { // Name was changed
				// Availability is checked only on rename, since the unit's own current name would
				// otherwise count as taken.
				if (!activity.catalog.isUnitNameFree(name, activity.categoryIndex)) {
					activity.showDialog(8);
					return false;
				} else if (!activity.catalog.isUnitNameFree(name + " ", activity.categoryIndex)) {
					activity.showDialog(8);
					return false;
				}
			}

			if (abbreviation == null) abbreviation = "";
			
			// Update the item
			ConversionUnit updateUnit;
			// Names are stored with one trailing space.
			name = name + " ";
			parsedValue = 0.0;
			
			if (firstUnit) {
				// No need to get value and reference unit only need to update name & abbreviation
				updateUnit = activity.catalog.copyUnit(0);
				if (updateUnit == null) return false;
				
				// The only unit stays the base unit: factor 1, no shift, not inverse, position 1.
				updateUnit.label = name;
				updateUnit.abbreviation = abbreviation;
				updateUnit.multiplier = 1.0;
				updateUnit.inverse = false;
				updateUnit.offset = 0.0;
				updateUnit.order = 1;
				parsedValue = 1.0;
			} else { // Get the value, check it and then find Reference unit
				if (isValidValue(value)) { // Value is valid
					// A unit cannot be defined relative to itself.
					if (refUnitPos == activity.editEditedPosition) { // Invalid Reference unit
						activity.showDialog(12); // Invalid Reference unit
						return false;
					} else {
						updateUnit = activity.catalog.copyUnit(activity.editEditedPosition);

						ConversionUnit refUnit = activity.catalog.copyUnit(refUnitPos);
						
						if (updateUnit == null || refUnit == null) {
							return false;
						}

						updateUnit.label = name;
						updateUnit.abbreviation = abbreviation;
						// Example: a reference value of 0.001 and an entered value of 500 give
						// 0.5.
						updateUnit.multiplier = parsedValue * refUnit.multiplier;
						// Inverse and shift are taken over from the reference unit.
						updateUnit.inverse = refUnit.inverse;
						updateUnit.offset = refUnit.offset;
						updateUnit.origin = refUnit.label; // Get reference unit
						// The edited unit keeps its own Position, which only the listed row holds.
						updateUnit.order = ((ConversionUnit) ((Vector) activity.catalog.visibleUnits).elementAt(activity.editSelectionIndex)).order;
					}
				} else { // Value is not valid
					activity.showDialog(9); // Invalid number
					return false;
				}
			}
			
			// Update the unit in DB
			int categoryId = ((NamedUnit) ((Vector) activity.catalog.categoryItems).elementAt(activity.categoryIndex)).id;
			// The row id comes from the listed unit at editSelectionIndex, not from updateUnit.
			int unitId = ((ConversionUnit) ((Vector) activity.catalog.visibleUnits).elementAt(activity.editSelectionIndex)).id;
			DatabaseAccess database = (DatabaseAccess) activity.catalog.database;
			// Locale.ENGLISH keeps '.' as the decimal separator, and %.16e round-trips a double.
			Locale locale = Locale.ENGLISH;
			String update = "UPDATE Cat" + Integer.toString(categoryId) + " SET "
					+ "Name='" + escapeSql(updateUnit.label) + "', "
					+ "Abbreviation='" + escapeSql(updateUnit.abbreviation) + "', "
					+ "Position='" + Integer.toString(updateUnit.order) + "', "
					+ "Value='" + String.format(locale, "%.16e", Double.valueOf(updateUnit.multiplier)) + "', "
					+ "ValueShift='" + String.format(locale, "%.16e", Double.valueOf(updateUnit.offset)) + "', "
					+ "Inverse='" + (updateUnit.inverse ? "1" : "0") + "', "
					+ "Origin='" + escapeSql(updateUnit.origin) + "' "
					+ " WHERE _id=" + Integer.toString(unitId);
			ContentValues values = new ContentValues();
			// The UPDATE statement is sent through insert() under key "0", the same path the add
			// dialog uses.
			values.put("0", update);
			database.context.getContentResolver().insert(DatabaseProvider.AUTHORITY_URI, values);
			
			// Send a suggestion
			if (sendSuggestion) {
				activity.catalog.saveSuggestion(new SuggestionData(suggestionActivity, updateUnit, parsedValue, categoryId, (activity.categoryIndex < ((Vector) activity.catalog.categoryItems).size()) ? ((NamedUnit) ((Vector) activity.catalog.categoryItems).elementAt(activity.categoryIndex)).label : ""));
			}
			
			return true;
		}
	}

	@Override
	public final void onClick(View v) {
		// Get the values from the dialog
		String nameString = nameField.getText().toString().trim();
		String abbreviationString = abbreviationField.getText().toString().trim();
		String valueString = valueField.getText().toString().trim();
		
		// A count of 1 means the edited unit is the only one in the category.
		boolean firstUnit = referenceSpinner.getCount() <= 1;
		int refUnitPos = referenceSpinner.getSelectedItemPosition();
		boolean sendSuggestion = sendSuggestionBox.isChecked();

		// Save the value in the preferences
		if (activity.preferences.sharedPreferences.getBoolean("sendSuggestions", true) != sendSuggestion) {
			SharedPreferences.Editor editor = activity.preferences.sharedPreferences.edit();
			editor.putBoolean("sendSuggestions", sendSuggestion);
			editor.commit();    		
		}
		
		if (addUnit(nameString, abbreviationString, valueString, firstUnit, refUnitPos, sendSuggestion)) {
			// Dismiss the dialog
			dialog.dismiss();
			
			// Print it to the UI
			activity.onCategorySelected();
		}
	}
}
