package app.calc;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.emoji2.text.AppSettings;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.syrevan.ucplite.R;

/**
 * PreferenceFragment that shows the app's settings screen.
 * Listens to SharedPreferences changes to keep summary labels in sync
 * and marks {@link #pendingRefresh} for some changes.
 */
public class SettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	public String[] currencySourceDescriptions;
	public ListPreference backgroundColorPref;
	public ListPreference screenLayoutPref;
	public ListPreference sortUnitsPref;
	public ListPreference formatTypePref;
	public ListPreference formatPrecisionPref;
	public ListPreference currencySourcePref;
	public ListPreference databaseLocalePref;

	public AppSettings formatSettings;
	public String exampleSuffix;
	public String digitsPrefix;
	public String prepositionSuffix;

	/** Set to true when a preference change requires a refresh. */
	public boolean pendingRefresh;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String preferenceName) {
		// Inflate the preference hierarchy from the XML resource.
		setPreferencesFromResource(R.xml.preferences, preferenceName);

		// onResume reads the format and currency settings from formatSettings, so it must exist first.
		formatSettings = new AppSettings(requireContext(), 21);

		pendingRefresh = false;

		// Pre-build label prefixes shared by multiple update branches.
		exampleSuffix = "\n" + getResources().getString(R.string.pref_string_example) + "   ";
		digitsPrefix = getResources().getString(R.string.pref_string_digits) + " ";
		prepositionSuffix = getResources().getString(R.string.pref_result_format_in_preposition) + " ";

		// Collect ListPreference references by key.
		screenLayoutPref = (ListPreference) findPreference("screenLayout");
		sortUnitsPref = (ListPreference) findPreference("sortUnits");
		formatTypePref = (ListPreference) findPreference("formatType");
		formatPrecisionPref = (ListPreference) findPreference("formatPrecision");
		currencySourcePref = (ListPreference) findPreference("currencySource");
		databaseLocalePref = (ListPreference) findPreference("databaseLocale");
		backgroundColorPref = (ListPreference) findPreference("backgroundColor");
		currencySourceDescriptions =
				getResources().getStringArray(R.array.pref_currency_source_descriptions);
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Layout: update the summary label to show the selected option value.
		if (key.equals("screenLayout")) {
			screenLayoutPref.setSummary(screenLayoutPref.getEntry());
		}

		// Sort units: prepend the localised preposition to the option label.
		if (key.equals("sortUnits")) {
			sortUnitsPref.setSummary(prepositionSuffix + sortUnitsPref.getEntry());
		}

		boolean digitsChanged = false;

		// Format type changed: enable the digits preference only for types "1" and "3".
		if (key.equals("formatType")) {
			// The digits preference is enabled only for format types "1" and "3".
			if (formatTypePref.getValue().equals("1")
					|| formatTypePref.getValue().equals("3")) {
				formatPrecisionPref.setEnabled(true);
			} else {
				formatPrecisionPref.setEnabled(false);
			}
			// For type 3 with a precision below 4, the minimum of 4 is written to formatSettings
			// and to the list value.
			if (formatSettings.getFormatType() == 3 && formatSettings.getFormatPrecision() < 4) {
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.setValue("4");
			}
			formatPrecisionPref.setSummary(digitsPrefix + formatPrecisionPref.getEntry());
			digitsChanged = true;
		}

		// Digit count changed: update summary and sync backend value.
		if (key.equals("formatPrecision")) {
			if (formatSettings.getFormatType() == 3 && formatSettings.getFormatPrecision() < 4) {
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.setValue("4");
			}
			formatPrecisionPref.setSummary(digitsPrefix + formatPrecisionPref.getEntry());
			digitsChanged = true;
		}

		// Currency source changed: show the human-readable source name.
		if (key.equals("currencySource")) {
			// getCurrencySource() is used as an index, so it must stay within the bounds of
			// pref_currency_source_descriptions.
			currencySourcePref.setSummary(currencySourceDescriptions[formatSettings.getCurrencySource()]);
		}

		// Database locale changed: refresh summary and flag a refresh.
		if (key.equals("databaseLocale")) {
			databaseLocalePref.setSummary(databaseLocalePref.getEntry());
			pendingRefresh = true;
		}

		// Category screen preference changed: flag a refresh.
		if (key.equals("separateCategoryScreen")) {
			pendingRefresh = true;
		}

		// Background colour changed: refresh summary and flag a refresh.
		if (key.equals("backgroundColor")) {
			backgroundColorPref.setSummary(backgroundColorPref.getEntry());
			pendingRefresh = true;
		}

		// Rebuild the formatted example in the summary line of the format type list.
		if (digitsChanged) {
			java.lang.String sampleValue;
			if (formatSettings.getFormatType() == 3) {
				sampleValue = DoubleFormatter
						.formatScientific(123123.456789, formatSettings.getFormatPrecision());
				formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
						.getTextArray(R.array.format_precision_engineering_entries));
				// The entry values are set directly next to setEntries. Both arrays must have the
				// same length and order.
				formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
						getTextArray(R.array.format_precision_engineering_entry_values));
			} else if (formatSettings.getFormatType() == 1) {
				sampleValue =
						DoubleFormatter.formatPrecision(123123.456789, formatSettings.getFormatPrecision());
				formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
						.getTextArray(R.array.format_precision_entries));
				formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
						getTextArray(R.array.format_precision_entry_values));
			} else if (formatSettings.getFormatType() == 2) {
				sampleValue = DoubleFormatter.formatGrouped(123123.456789);
				formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
						.getTextArray(R.array.format_precision_entries));
				formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
						getTextArray(R.array.format_precision_entry_values));
			} else {
				sampleValue = DoubleFormatter.formatAuto(123123.456789).toString();
				formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
						.getTextArray(R.array.format_precision_entries));
				formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
						getTextArray(R.array.format_precision_entry_values));
			}

			formatTypePref.setSummary(formatTypePref.getEntry() + exampleSuffix + sampleValue);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// The listener is detached while paused. onResume reattaches it after rebuilding every
		// summary, so changes made while paused still show.
		PreferenceManager prefManager = getPreferenceScreen().getPreferenceManager();
		(prefManager != null ? prefManager.getSharedPreferences() : null)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Rebuild the formatted example in the summary line of the format type list.
		java.lang.String sampleValue;
		if (formatSettings.getFormatType() == 3) {
			sampleValue = DoubleFormatter
					.formatScientific(123123.456789, formatSettings.getFormatPrecision());
			formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
					.getTextArray(R.array.format_precision_engineering_entries));
			formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
					getTextArray(R.array.format_precision_engineering_entry_values));
			// As in the change handler, the minimum of 4 goes to formatSettings and to the list
			// value, and the example is rebuilt with it.
			if (formatSettings.getFormatPrecision() < 4) {
				formatSettings.setFormatPrecision(4);
				formatPrecisionPref.setValue("4");
				sampleValue = DoubleFormatter.formatScientific(123123.456789, 4);
			}
		} else if (formatSettings.getFormatType() == 1) {
			sampleValue = DoubleFormatter.formatPrecision(123123.456789, formatSettings.getFormatPrecision());
			formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
					.getTextArray(R.array.format_precision_entries));
			formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
					getTextArray(R.array.format_precision_entry_values));
		} else if (formatSettings.getFormatType() == 2) {
			sampleValue = DoubleFormatter.formatGrouped(123123.456789);
			formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
					.getTextArray(R.array.format_precision_entries));
			formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
					getTextArray(R.array.format_precision_entry_values));
		} else {
			sampleValue = DoubleFormatter.formatAuto(123123.456789).toString();
			formatPrecisionPref.setEntries(formatPrecisionPref.getContext().getResources()
					.getTextArray(R.array.format_precision_entries));
			formatPrecisionPref.setEntryValues(formatPrecisionPref.getContext().getResources().
					getTextArray(R.array.format_precision_entry_values));
		}

		// All summaries are rebuilt because values may have changed while the listener was
		// detached.
		screenLayoutPref.setSummary(screenLayoutPref.getEntry());
		sortUnitsPref.setSummary(prepositionSuffix + sortUnitsPref.getEntry());
		formatTypePref.setSummary(formatTypePref.getEntry() + exampleSuffix + sampleValue);
		formatPrecisionPref.setSummary(digitsPrefix + formatPrecisionPref.getEntry());
		currencySourcePref.setSummary(currencySourceDescriptions[formatSettings.getCurrencySource()]);
		databaseLocalePref.setSummary(databaseLocalePref.getEntry());
		backgroundColorPref.setSummary(backgroundColorPref.getEntry());

		// Only enable the digits preference when the selected format type uses it.
		if (formatTypePref.getValue().equals("1")
				|| formatTypePref.getValue().equals("3")) {
			formatPrecisionPref.setEnabled(true);
		} else {
			formatPrecisionPref.setEnabled(false);
		}

		PreferenceManager prefManager = getPreferenceScreen().getPreferenceManager();
		(prefManager != null ? prefManager.getSharedPreferences() : null)
				.registerOnSharedPreferenceChangeListener(this);
	}
}
