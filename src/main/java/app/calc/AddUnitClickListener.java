/*
 * Handles the confirm click of the add-unit dialog. onClick reads and trims the name, abbreviation
 * and value fields, treats an empty reference spinner as adding the first unit, stores the
 * suggestion checkbox in shared preferences, then calls addUnit. addUnit checks the name against
 * the current category, then builds the unit either as a new unit or as a copy of the chosen
 * reference unit scaled by the parsed value. It then writes an INSERT through the content
 * resolver. isValidValue fills parsedValue, which addUnit reads afterwards, so validation must run
 * before the scaling.
 */
package app.calc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.emoji2.text.DatabaseAccess;

import com.syrevan.ucp_universal.CustomActivity;
import com.syrevan.ucp_universal.DatabaseProvider;
import com.syrevan.ucplite.R;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.Vector;

public class AddUnitClickListener implements View.OnClickListener {
	public final CustomActivity activity;
	public final AlertDialog dialog;
	public final CustomActivity suggestionActivity;
	/**
	 * Shared state between isValidValue, which sets it, and addUnit, which reads it to scale the
	 * multiplier and build the suggestion; a first unit forces it to 1.0.
	 */
	public double parsedValue;
	
	public final EditText nameField;
	public final EditText abbreviationField;
	public final EditText valueField;
	public final Spinner referenceSpinner;
	public final CheckBox sendSuggestionBox;

	public AddUnitClickListener(CustomActivity act, AlertDialog dialog, CustomActivity suggestionActivity) {
		activity = act;
		this.dialog = dialog;
		this.suggestionActivity = suggestionActivity;

		// Find the EditText views
		nameField = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_name);
		abbreviationField = (EditText) dialog.findViewById(R.id.add_unit_dialog_unit_abbreviation);
		valueField = (EditText) dialog.findViewById(R.id.add_unit_dialog_reference_value);

		referenceSpinner = (Spinner) dialog.findViewById(R.id.add_unit_dialog_reference_combobox);
		sendSuggestionBox  = (CheckBox) dialog.findViewById(R.id.send_suggestion_check_box);
	}

	// Doubles single quotes so the text can be placed inside an SQL string literal
	protected static String escapeSql(String text) {
		return text == null ? null : text.replace("'", "''");
	}

	// Returns true if the unit was added
	public boolean addUnit(String name, String abbreviation, String value, boolean firstUnit, int refUnitPos, boolean sendSuggestion) {
		
		// Verify the data
		if (name == null || name.equals("")) {
			activity.showDialog(7); // Missing data error
			return false;
		} else if (!activity.catalog.isUnitNameFree(name, activity.categoryIndex)) {
			activity.showDialog(8); // Name exists error
			return false;
		} else if (!activity.catalog.isUnitNameFree(name + " ", activity.categoryIndex)) {
			activity.showDialog(8); // Name exists error
			return false;
		} else {
			if (abbreviation == null) abbreviation = "";
			
			ConversionUnit newUnit;
			parsedValue = 0.0;
			
			if (firstUnit) { // First unit is being added, ignore value and don't check for errors
				parsedValue = 1.0;
				// Since parsedValue is 1.0, the scaling below leaves this unit's multiplier as
				// constructed.
				newUnit = new ConversionUnit(0, "", "", 1, 0, false, false, false, 0);
			} else { // Not first unit, validate value
				if (isValidValue(value)) { // Value is valid
					// The copy of the reference unit at the spinner position supplies multiplier,
					// offset and inverse flag, and its label becomes origin.
					newUnit = activity.catalog.copyUnit(refUnitPos);
					if (newUnit == null) return false;
				} else { // Value is not valid
					activity.showDialog(9); // Invalid number
					return false;
				}
			}

			newUnit.origin = newUnit.label; // Save reference unit
			newUnit.label = name + " ";
			// Example: a reference multiplier of 1000 and an entered value of 2.5 give a new
			// multiplier of 2500.
			newUnit.multiplier *= parsedValue;
			newUnit.abbreviation = abbreviation;
			newUnit.hidden = false;
			newUnit.visible = true;
			newUnit.id = 0; // No identifier

			// Get the new position
			int categoryId = ((NamedUnit) ((Vector) activity.catalog.categoryItems).elementAt(activity.categoryIndex)).id;
			DatabaseAccess database = (DatabaseAccess) activity.catalog.database;
			// Each category has its own table, Cat plus the category id; the new unit goes after
			// the highest existing Position.
			String query = "SELECT MAX(Position) FROM Cat" + Integer.toString(categoryId);
			ContentResolver resolver = database.context.getContentResolver();
			Uri uri = DatabaseProvider.AUTHORITY_URI;
			Cursor cursor = resolver.query(uri, null, query, null, null);
			int maxPosition;
			// With no cursor the position falls back to 0, so the unit gets Position 1.
			if (cursor != null) {
				cursor.moveToFirst();
				maxPosition = cursor.getInt(0);
				cursor.close();
			} else {
				maxPosition = 0;
			}
			newUnit.order = maxPosition + 1;
			
			// Add the new unit to DB
			Locale locale = Locale.ENGLISH;
			// Doubles are formatted with %.16e under Locale.ENGLISH so the decimal separator is a
			// dot whatever the device locale; the two localized name columns are left NULL.
			String insert = "INSERT INTO Cat" + Integer.toString(categoryId)
					+ "(Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin,ESName,DEName) "
					+ "VALUES('" + escapeSql(newUnit.label) + "','" + escapeSql(newUnit.abbreviation) + "','"
					+ Integer.toString(categoryId) + "','" + Integer.toString(newUnit.order) + "','"
					+ String.format(locale, "%.16e", Double.valueOf(newUnit.multiplier)) + "','"
					+ String.format(locale, "%.16e", Double.valueOf(newUnit.offset)) + "','"
					+ (newUnit.inverse ? "1" : "0") + "','" + (newUnit.visible ? "1" : "0") + "','"
					+ (!newUnit.hidden ? "0" : "1") + "','" + escapeSql(newUnit.origin) + "',NULL,NULL)";
			ContentValues values = new ContentValues();
			// The complete SQL text travels as the single value under key "0", not as column
			// values.
			values.put("0", insert);
			database.context.getContentResolver().insert(uri, values);

			// Send a suggestion
			if (sendSuggestion) 
				activity.catalog.saveSuggestion(new SuggestionData(suggestionActivity, newUnit, parsedValue, categoryId, (activity.categoryIndex < ((Vector) activity.catalog.categoryItems).size()) ? ((NamedUnit) ((Vector) activity.catalog.categoryItems).elementAt(activity.categoryIndex)).label : ""));
			
			return true;
		}
	}

	public final boolean isValidValue(String value) {
		if (value == null) {
			parsedValue = 0.0;
			return false;
		} else if (value.equals("")) {
			parsedValue = 0.0;
			return false;
		} else {
			// Example: "2,5" becomes "2.5" and parses as 2.5.
			value = value.replace(',', '.'); // Make it US format

			try {
				parsedValue = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				// Simple parsing didn't work, evaluate expression then
				Expression evaluator = new Expression();
				boolean[] error = new boolean[1];

				parsedValue = evaluator.evaluate(value, error);

				if (error[0]) // Error
					return false;
			}

			// Zero, negatives, NaN, both infinities and the two extreme double constants are
			// rejected, so only ordinary positive values can scale a multiplier.
			if ((parsedValue == 0.0) || (parsedValue == Double.MAX_VALUE) ||
			(parsedValue == Double.MIN_VALUE) || Double.isNaN(parsedValue) || (parsedValue == Double.NEGATIVE_INFINITY) || (parsedValue == Double.POSITIVE_INFINITY) || (parsedValue < 0.0)) {
				return false;
			}
			
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Get the values from the dialog
		String nameString = nameField.getText().toString().trim();
		String abbreviationString = abbreviationField.getText().toString().trim();
		String valueString = valueField.getText().toString().trim();

		// With no reference units to choose from, the unit is added as the first one and the value
		// field is ignored.
		boolean firstUnit = referenceSpinner.getCount() == 0;
		int refUnitPos = referenceSpinner.getSelectedItemPosition();
		boolean sendSuggestion = sendSuggestionBox.isChecked();

		// Save the value in the preferences
		if (activity.preferences.sharedPreferences.getBoolean("sendSuggestions", true) != sendSuggestion) {
			SharedPreferences.Editor editor = activity.preferences.sharedPreferences.edit();
			editor.putBoolean("sendSuggestions", sendSuggestion);
			editor.commit();    		
		}

		// On failure the dialog stays open so the input can be corrected after the error dialog.
		if (addUnit(nameString, abbreviationString, valueString, firstUnit, refUnitPos, sendSuggestion)) {
			// Dismiss the dialog
			dialog.dismiss();
			
			// Print it to the UI
			activity.onCategorySelected();
		}
	}
}
