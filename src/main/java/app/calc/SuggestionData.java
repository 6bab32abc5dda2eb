package app.calc;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.provider.Settings;

import com.syrevan.ucp_universal.CustomActivity;

import java.util.Locale;

/**
 * Holds a user-submitted unit suggestion that is pending upload to the server.
 *
 * <ul>
 *   <li>{@code attemptCount} — number of upload attempts so far.</li>
 *   <li>{@code rowId} — local database row ID, used to delete the entry
 *       after a successful upload.</li>
 * </ul>
 */
public final class SuggestionData {

	/** Number of upload attempts so far. */
	public int attemptCount;

	public String name;

	public String abbreviation;

	public String value;

	/** Value expressed in terms of the parent category's origin unit. */
	public String valueToOrigin;

	public String categoryID;

	public String categoryName;

	public String origin;

	/** Language code of the device (e.g. "en"). */
	public String locale;

	/** Device identifier (ANDROID_ID). */
	public String userID;

	/** Local database row ID of this suggestion, used to delete it after upload. */
	public int rowId;

	/**
	 * Creates a SuggestionData from the running activity, a unit of the current
	 * category, and the category details.
	 *
	 * @param app          the running CustomActivity (for device identity)
	 * @param current      the unit being suggested
	 * @param derivedMult  value of the unit relative to the category origin
	 * @param categoryId   ID of the category
	 * @param categoryName name of the category
	 */
	public SuggestionData(CustomActivity app, ConversionUnit current,
			double derivedMult, int categoryId, String categoryName) {

		this.name           = current.label.trim();
		this.abbreviation   = current.abbreviation;
		// Locale.ENGLISH forces '.' as the decimal separator. 16 fraction digits give 17
		// significant digits. For example, 1234.5 becomes "1.2345000000000000e+03".
		this.value          = String.format(Locale.ENGLISH, "%.16e", current.multiplier);
		this.valueToOrigin  = String.format(Locale.ENGLISH, "%.16e", derivedMult);
		this.categoryID     = Integer.toString(categoryId);
		this.categoryName   = categoryName;
		this.origin         = current.origin;
		this.locale         = Resources.getSystem().getConfiguration().locale.getLanguage();

		ContentResolver cr  = app.getContentResolver();
		this.userID         = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

		// These values mean the record has no table row yet. The uploader fills both fields from
		// the _id and Attempt columns.
		this.rowId          = -1;
		this.attemptCount   = 0;
	}

	/**
	 * The uploader uses this constructor and sets every field from a cursor row.
	 */
	public SuggestionData() {
	}
}
