package util;

import android.content.res.Resources;

/**
 * Maps the "databaseLocale" setting to the index of the database's unit name column:
 * 0 Name (English), 1 ESName (Spanish), 2 DEName (German). An empty setting follows the system
 * language.
 */
public final class LocaleUtils {
	public static int localeIndex(String language) {
		if (language == null || language.equals("")) {
			language = Resources.getSystem().getConfiguration().locale.getLanguage();
		}
		if ("es".equals(language)) return 1;
		if ("de".equals(language)) return 2;
		return 0;
	}
}
