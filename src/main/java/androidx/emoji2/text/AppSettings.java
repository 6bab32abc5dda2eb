package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The program's settings over the default SharedPreferences. List preferences are stored as
 * strings.
 */
public final class AppSettings {
	public final SharedPreferences sharedPreferences;

	public AppSettings(Context context, int apiLevel) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Reads a number stored as a string (list preference). */
	private int number(String key, int defaultValue) {
		return Integer.parseInt(sharedPreferences.getString(key, Integer.toString(defaultValue)));
	}

	private void put(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).commit();
	}

	/** Night mode from "backgroundColor". */
	public int getBackgroundColor() {
		return number("backgroundColor", 2);
	}

	/** Result format type 0..3. */
	public int getFormatType() {
		return number("formatType", 0);
	}

	/** Result format precision (digits). */
	public int getFormatPrecision() {
		return number("formatPrecision", 6);
	}

	public void setFormatPrecision(int precision) {
		put("formatPrecision", Integer.toString(precision));
	}

	/** Currency source: 0 Bank of Canada, 1 ECB, other the JSON feed. */
	public int getCurrencySource() {
		return number("currencySource", 0);
	}

	/** Launch count. */
	public int getRunCount() {
		return sharedPreferences.getInt("runNo", 0);
	}

	/** Name of the current category. */
	public String getCurrentCategory() {
		return sharedPreferences.getString("currentCategory", "");
	}

	public void setCurrentCategory(String categoryName) {
		put("currentCategory", categoryName);
	}

	/** Show the items marked hidden. */
	public boolean isShowHidden() {
		return sharedPreferences.getBoolean("showHidden", false);
	}

	public void setShowHidden(boolean showHidden) {
		put("showHidden", showHidden);
	}

	/** "screenLayout": 1 converter row, 2 result list, 3 both. This one: the converter row is shown. */
	public boolean isConverterShown() {
		int layout = number("screenLayout", 3);
		return layout == 1 || layout == 3;
	}

	public void setConverterShown(boolean converterShown) {
		put("screenLayout", Integer.toString((converterShown ? 1 : 0) + (isListShown() ? 2 : 0)));
	}

	/** The result list is shown. */
	public boolean isListShown() {
		int layout = number("screenLayout", 3);
		return layout == 2 || layout == 3;
	}

	/** "sortUnits": 1 logical, 2 alphabetical. */
	public int getSortUnits() {
		return number("sortUnits", 1);
	}

	public void setSortUnits(int sortUnits) {
		put("sortUnits", Integer.toString(sortUnits));
	}

	public void setHiddenOverride(boolean hiddenOverride) {
		put("hiddenOverride", hiddenOverride);
	}
}
