package app.calc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;

import androidx.emoji2.text.p_2;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.syrevan.ucplite.R;

import prefs.PreferenceFragmentBase;
import prefs.PreferenceStore;
import prefs.PreferenceXmlInflater;

/**
 * PreferenceFragment that shows the app's settings screen.
 * Listens to SharedPreferences changes to keep summary labels in sync
 * and marks {@link #pendingRefresh} for some changes.
 */
public class SettingsFragment extends PreferenceFragmentBase
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	public String[] currencySourceDescriptions;
	public ListPreference backgroundColorPref;
	public ListPreference screenLayoutPref;
	public ListPreference sortUnitsPref;
	public ListPreference formatTypePref;
	public ListPreference formatPrecisionPref;
	public ListPreference currencySourcePref;
	public ListPreference databaseLocalePref;

	public p_2 formatSettings;
	public String exampleSuffix;
	public String digitsPrefix;
	public String prepositionSuffix;

	/** Set to true when a preference change requires a refresh. */
	public boolean pendingRefresh;

	// ---- PreferenceFragment lifecycle --------------------------------------------------------

	@Override
	public final void onCreatePreferences(String preferenceName) {
		// Inflate the preference hierarchy directly from the XML resource.
		PreferenceStore manager = preferenceStore;
		// preferenceStore is set up by the base class's onCreate, so an earlier call throws.
		if (manager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		Context prefsActivity = requireContext();
		// noCommit stays true throughout inflation. Any pending editor is applied once at the end,
		// and then the flag is cleared.
		manager.noCommit = true;
		PreferenceXmlInflater inflater = new PreferenceXmlInflater(prefsActivity, manager);
		XmlResourceParser parser = prefsActivity.getResources().getXml(R.xml.preferences);
		PreferenceScreen layout;
		try {
			layout = (PreferenceScreen) inflater.inflate(parser);
		} finally {
			// The parser is closed even if inflation throws.
			parser.close();
		}
		Preference result = layout;

		result.onAttachedToHierarchy(manager);

		// Persist any committed edits left by the parser.
		SharedPreferences.Editor editor = manager.editor;
		if (editor != null) {
			editor.apply();
		}

		manager.noCommit = false;

		// If a named sub-screen was requested, navigate into it.
		if (preferenceName != null) {
			// A non-null preferenceName must name a nested PreferenceScreen. Otherwise this throws
			// IllegalArgumentException.
			result = layout.findPreference(preferenceName);
			if (!(result instanceof PreferenceScreen)) {
				throw new IllegalArgumentException("Preference object with key "
						+ preferenceName + " is not a PreferenceScreen");
			}
		}

		PreferenceScreen root = (PreferenceScreen) result;
		PreferenceStore activeManager = preferenceStore;
		// The screen is replaced only when it differs, and the old screen is detached first.
		// Message 1 is posted only after initDone and only if none is already pending, so repeated
		// calls do not queue duplicates.
		if (root != activeManager.screen) {
			if (activeManager.screen != null) {
				activeManager.screen.onDetached();
			}
			activeManager.screen = root;
			havePreferences = true;
			if (initDone) {
				Handler handler = this.handler;
				if (!handler.hasMessages(1)) {
					handler.obtainMessage(1).sendToTarget();
				}
			}
		}

		// onResume reads A(), z() and y() from formatSettings, so it must exist before then.
		formatSettings = new p_2(getHostContext(), 21);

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

	// ---- Callbacks ---------------------------------------------------------------------------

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
			if (formatTypePref.mValue.equals("1")
					|| formatTypePref.mValue.equals("3")) {
				formatPrecisionPref.setEnabled(true);
			} else {
				formatPrecisionPref.setEnabled(false);
			}
			// For type 3 with a precision below 4, the minimum of 4 is written to formatSettings
			// and to the list value.
			if (formatSettings.A() == 3 && formatSettings.z() < 4) {
				formatSettings.K(4);
				formatPrecisionPref.setValue("4");
			}
			formatPrecisionPref.setSummary(digitsPrefix + formatPrecisionPref.getEntry());
			digitsChanged = true;
		}

		// Digit count changed: update summary and sync backend value.
		if (key.equals("formatPrecision")) {
			if (formatSettings.A() == 3 && formatSettings.z() < 4) {
				formatSettings.K(4);
				formatPrecisionPref.setValue("4");
			}
			formatPrecisionPref.setSummary(digitsPrefix + formatPrecisionPref.getEntry());
			digitsChanged = true;
		}

		// Currency source changed: show the human-readable source name.
		if (key.equals("currencySource")) {
			// y() is used as an index, so it must stay within the bounds of
			// pref_currency_source_descriptions.
			currencySourcePref.setSummary(currencySourceDescriptions[formatSettings.y()]);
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
			if (formatSettings.A() == 3) {
				sampleValue = DoubleFormatter
						.formatScientific(123123.456789, formatSettings.z());
				formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
						.getTextArray(R.array.format_precision_engineering_entries));
				// mEntryValues is assigned directly next to setEntries. Both arrays must have the
				// same length and order.
				formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
						getTextArray(R.array.format_precision_engineering_entry_values);
			} else if (formatSettings.A() == 1) {
				sampleValue =
						DoubleFormatter.formatPrecision(123123.456789, formatSettings.z());
				formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
						.getTextArray(R.array.format_precision_entries));
				formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
						getTextArray(R.array.format_precision_entry_values);
			} else if (formatSettings.A() == 2) {
				sampleValue = DoubleFormatter.formatGrouped(123123.456789);
				formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
						.getTextArray(R.array.format_precision_entries));
				formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
						getTextArray(R.array.format_precision_entry_values);
			} else {
				sampleValue = DoubleFormatter.formatAuto(123123.456789).toString();
				formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
						.getTextArray(R.array.format_precision_entries));
				formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
						getTextArray(R.array.format_precision_entry_values);
			}

			formatTypePref.setSummary(formatTypePref.getEntry() + exampleSuffix + sampleValue);
		}
	}

	@Override
	public final void onPause() {
		called = true;
		// The listener is detached while paused. onResume reattaches it after rebuilding every
		// summary, so changes made while paused still show.
		PreferenceStore prefManager = preferenceStore.screen.mPreferenceManager;
		(prefManager != null ? prefManager.getSharedPreferences() : null)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onResume() {
		called = true;

		// Rebuild the formatted example in the summary line of the format type list.
		java.lang.String sampleValue;
		if (formatSettings.A() == 3) {
			sampleValue = DoubleFormatter
					.formatScientific(123123.456789, formatSettings.z());
			formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
					.getTextArray(R.array.format_precision_engineering_entries));
			formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
					getTextArray(R.array.format_precision_engineering_entry_values);
			// Here only K(4) is applied. Unlike the change handler, the list value is not set to
			// "4".
			if (formatSettings.z() < 4) {
				formatSettings.K(4);
			}
		} else if (formatSettings.A() == 1) {
			sampleValue = DoubleFormatter.formatPrecision(123123.456789, formatSettings.z());
			formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
					.getTextArray(R.array.format_precision_entries));
			formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
					getTextArray(R.array.format_precision_entry_values);
		} else if (formatSettings.A() == 2) {
			sampleValue = DoubleFormatter.formatGrouped(123123.456789);
			formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
					.getTextArray(R.array.format_precision_entries));
			formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
					getTextArray(R.array.format_precision_entry_values);
		} else {
			sampleValue = DoubleFormatter.formatAuto(123123.456789).toString();
			formatPrecisionPref.setEntries(formatPrecisionPref.mContext.getResources()
					.getTextArray(R.array.format_precision_entries));
			formatPrecisionPref.mEntryValues = formatPrecisionPref.mContext.getResources().
					getTextArray(R.array.format_precision_entry_values);
		}

		// All summaries are rebuilt because values may have changed while the listener was
		// detached.
		screenLayoutPref.setSummary(screenLayoutPref.getEntry());
		sortUnitsPref.setSummary(prepositionSuffix + sortUnitsPref.getEntry());
		formatTypePref.setSummary(formatTypePref.getEntry() + exampleSuffix + sampleValue);
		formatPrecisionPref.setSummary(digitsPrefix + formatPrecisionPref.getEntry());
		currencySourcePref.setSummary(currencySourceDescriptions[formatSettings.y()]);
		databaseLocalePref.setSummary(databaseLocalePref.getEntry());
		backgroundColorPref.setSummary(backgroundColorPref.getEntry());

		// Only enable the digits preference when the selected format type uses it.
		if (formatTypePref.mValue.equals("1")
				|| formatTypePref.mValue.equals("3")) {
			formatPrecisionPref.setEnabled(true);
		} else {
			formatPrecisionPref.setEnabled(false);
		}

		PreferenceStore prefManager = preferenceStore.screen.mPreferenceManager;
		(prefManager != null ? prefManager.getSharedPreferences() : null)
				.registerOnSharedPreferenceChangeListener(this);
	}
}
