/*
 * Converts a number typed by the user between the units of one category and renders the result for
 * a target unit and, optionally, for every unit of the category. Categories and units are read
 * from database cursors, and the same cursors back the spinner, list and search adapters built
 * here. The category loaders fill categories, createUnitAdapter picks a category and fills units,
 * categoryIdent and unitResults, and only then can convert run. Most categories go through
 * multiplier, offset and inverse arithmetic. The "c_numbers" category goes instead through
 * NumeralCodec's static fields, which each such conversion resets and then reads back.
 */
package app.calc;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.SimpleCursorAdapter;

import androidx.emoji2.text.DatabaseAccess;
import androidx.fragment.app.StringConcat;

import com.syrevan.ucplite.R;

import java.util.Vector;

import app.units.HeaderObserver;
import numerals.NumeralCodec;

/**
 * All state is held in public mutable fields, and this instance is handed to the cursor observers
 * it registers.
 */
public final class UnitConverter {
    public final ThemedBaseActivity activity;
    public final DatabaseAccess dbHelper;
    public final String invalidMessage;
    /**
     * Replaced on every category load; the previous cursor is released from the activity's
     * management and closed first.
     */
    public Cursor categoryCursor;
    public Cursor unitCursor;
    /**
     * Holds ConversionUnit entries in the same order as the rows of unitCursor, so one index
     * addresses the spinner, this vector and unitResults.
     */
    public Vector units;
    public Vector categories;
    public boolean unitCursorFailed;
    /**
     * The number parsed from the last input; null, empty or unparsable-but-evaluable input is
     * handled in convert.
     */
    public double inputValue;
    /**
     * The input expressed in the category's base form, that is multiplier times input plus offset,
     * kept so every list row can be derived from it.
     */
    public double baseValue;
    /**
     * Set to 1 only when the source unit is inverse; each row adds its own inverse flag to this to
     * decide on a reciprocal.
     */
    public int inverseCount;
    public String categoryIdent;
    public ConverterListAdapter listAdapter;
    public UnitSpinnerAdapter spinnerAdapter;
    /**
     * Chooses the DoubleFormatter mode in formatNumber: 1 fixed precision, 2 grouped, 3
     * scientific, any other value automatic.
     */
    public int formatType;
    public int precision;
    public int fromIndex;
    public int toIndex;
    public boolean fillResults;
    public String inputText;
    public String resultText;
    /**
     * One display string per unit, indexed like units; the list adapter is given this same array
     * in createListAdapter.
     */
    public String[] unitResults;

    /**
     * The invalid-expression message is read from resources once here and reused for every failed
     * parse.
     */
    public UnitConverter(ThemedBaseActivity activity, int databaseVersion) {
        this.activity = activity;
        dbHelper = new DatabaseAccess(activity, databaseVersion);
        invalidMessage = activity.getResources().getString(R.string.invalid_expression);
        unitCursorFailed = false;
    }

    /**
     * Returns the text for the unit at toIndex and, when fillResults is set, also writes one
     * string per unit into unitResults. The arguments are stored in fields first. Requires units,
     * unitResults and categoryIdent from createUnitAdapter.
     */
    public final String convert(String expression, int fromIndex, int toIndex, boolean fillResults) {
        this.inputText = expression;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.fillResults = fillResults;
        // An index of -1 means nothing is selected: every row is cleared and no unit is read, so
        // this also works with an empty vector.
        if (fromIndex == -1 || toIndex == -1) {
            int k = 0;
            while (k < unitResults.length) {
                unitResults[k] = "";
                k = k + 1;
            }
            return "";
        }
        ConversionUnit fromUnit = (ConversionUnit) units.elementAt(fromIndex);
        ConversionUnit toUnit = (ConversionUnit) units.elementAt(toIndex);
        // categoryIdent must already be set by createUnitAdapter, since it is dereferenced here.
        if (categoryIdent.equalsIgnoreCase("c_numbers")) {
            // for numeral systems the multiplier holds the base, 0 meaning Roman numerals
            int fromBase = (int) Math.round(fromUnit.multiplier);
            int toBase = (int) Math.round(toUnit.multiplier);
            // The codec's static state is reset on each call; status 3 stays when the input is
            // rejected before parsing, and the fill step then clears every row.
            NumeralCodec.systemName = fromUnit.label;
            NumeralCodec.status = 3;
            NumeralCodec.overlinedPart = "";
            NumeralCodec.plainPart = "";
            boolean invalid;
            if (fromBase == 0) {
                NumeralCodec.overlinedPart = "";
                NumeralCodec.plainPart = "";
                String upper = expression.toUpperCase();
                // the thousands part is written in parentheses, optionally preceded by "OL" or "OVERLINE"
                int open = upper.indexOf('(');
                int close = upper.indexOf(')');
                // Both indexes are -1 when there are no parentheses, which takes the inner else
                // branch; a ')' before '(' is rejected outright. Example: "(V)III" gives open 0
                // and close 2, so the prefix is "", the overlined part is "V" and the plain part
                // is "III".
                if (open <= close) {
                    if (open != -1 && close != -1) {
                        String prefix = upper.substring(0, open);
                        try {
                            NumeralCodec.overlinedPart = upper.substring(open + 1, close);
                        } catch (IndexOutOfBoundsException e) {
                            NumeralCodec.overlinedPart = "";
                        }
                        try {
                            NumeralCodec.plainPart = upper.substring(close + 1, upper.length());
                        } catch (IndexOutOfBoundsException e) {
                            NumeralCodec.plainPart = "";
                        }
                        // Text before '(' must be empty, "OL" or "OVERLINE", and both parts must
                        // pass the Roman check.
                        invalid = !prefix.equals("") && !prefix.equals("OL") && !prefix.equals("OVERLINE");
                        if (NumeralCodec.isInvalidRoman(NumeralCodec.overlinedPart)) {
                            invalid = true;
                        }
                        if (NumeralCodec.isInvalidRoman(NumeralCodec.plainPart)) {
                            invalid = true;
                        }
                    } else {
                        // Without a complete pair of parentheses, the whole text is treated as the
                        // plain part. An unmatched ')' marks it invalid, as does text that fails
                        // the Roman check.
                        invalid = (open == -1 && close != -1) || (open != -1 && close == -1);
                        if (!NumeralCodec.isInvalidRoman(upper) || invalid) {
                            NumeralCodec.plainPart = upper;
                            NumeralCodec.overlinedPart = "";
                        } else {
                            invalid = true;
                        }
                    }
                } else {
                    invalid = true;
                }
                if (invalid) {
                    NumeralCodec.result = "invalid Roman numeral";
                }
            } else {
                // Positional input: digits are 0-9 and then A-Z for 10 to 35, after upper-casing.
                // Example: "1f" in base 16 becomes "1F", digits 1 and 15, both below 16.
                String upper = expression.toUpperCase();
                invalid = false;
                for (int pos = 0; pos < upper.length(); pos++) {
                    char ch = upper.charAt(pos);
                    int digit;
                    if (ch >= '0' && ch <= '9') {
                        digit = ch - '0';
                    } else if (ch >= 'A' && ch <= 'Z') {
                        digit = ch - 'A' + 10;
                    } else {
                        digit = -1;
                    }
                    // every character must be a digit below the base
                    if (digit < 0 || digit >= fromBase) {
                        invalid = true;
                    }
                }
                if (invalid) {
                    // The message names the source unit's label, as in "invalid <label> number".
                    NumeralCodec.result = StringConcat.append(new StringBuilder("invalid "), NumeralCodec.systemName, " number");
                }
            }
            if (!invalid) {
                long multiplier = 1L;
                long number = 0L;
                String text = " ";
                boolean failed;
                if (fromBase == 0) {
                    // Empty Roman input is not an error: it produces empty text and status 2
                    // below.
                    if (NumeralCodec.overlinedPart.equals("") && NumeralCodec.plainPart.equals("")) {
                        text = "";
                        number = 0L;
                        failed = false;
                    } else {
                        long ones = NumeralCodec.parseRoman(NumeralCodec.plainPart);
                        failed = ones == -1L;
                        long thousands = NumeralCodec.parseRoman(NumeralCodec.overlinedPart);
                        if (thousands == -1L) {
                            failed = true;
                        }
                        if (!failed) {
                            // Example: "(V)III" parses to thousands 5 and ones 3, giving 5 * 1000
                            // + 3 = 5003. A parse failure or a total below 1 counts as failed.
                            number = thousands * 1000L + ones;
                        }
                        if (number < 1L) {
                            failed = true;
                        }
                    }
                } else {
                    // Empty input and "0" both leave number at 0 with empty text, so they end with
                    // status 2 and an empty result.
                    if (!expression.equals("") && !expression.equals("0")) {
                        String digits = expression.toUpperCase();
                        double power = 1.0;
                        number = 0L;
                        // Digits are read from the least significant end. multiplier is the exact
                        // place value as a long, and power tracks the same value as a double for
                        // the overflow test. Example: "1F" in base 16 gives 15, then 15 + 1 * 16 =
                        // 31.
                        for (int pos = digits.length() - 1; pos >= 0; pos--) {
                            char ch = digits.charAt(pos);
                            int digit;
                            if (ch >= '0' && ch <= '9') {
                                digit = Integer.parseInt(String.valueOf(ch));
                            } else {
                                // Only 0-9 and A-Z get here after validation, so letters map to 10
                                // for 'A' through 35 for 'Z'.
                                digit = (byte) ch - (byte) 65 + 10;
                            }
                            // stop before the value no longer fits into a long
                            if (digit * power + number > Long.MAX_VALUE || power > Long.MAX_VALUE) {
                                // -1 marks overflow and is turned into a failure just after the
                                // loop.
                                number = -1L;
                                break;
                            }
                            number += digit * multiplier;
                            multiplier *= (long) fromBase;
                            power *= (double) fromBase;
                        }
                        text = " ";
                    } else {
                        text = "";
                    }
                    failed = false;
                }
                if (number == -1L) {
                    failed = true;
                }
                // Status codes: 0 success, 1 failed, and 2 empty input, which is checked last and
                // so wins. Status 3, from the reset above, remains only when validation skipped
                // this block.
                NumeralCodec.status = 0;
                NumeralCodec.value = number;
                if (failed) {
                    NumeralCodec.status = 1;
                }
                if (text.equals("")) {
                    NumeralCodec.status = 2;
                }
                // A target base of 0 is rendered in Roman numerals, and any other base through
                // formatInBase.
                if (!text.equals("")) {
                    if (toBase == 0) {
                        if (!failed) {
                            text = NumeralCodec.formatRoman(number);
                        }
                    } else if (!failed) {
                        text = NumeralCodec.formatInBase(toBase, number);
                    }
                }
                // Roman input fails on bad or non-positive numerals; positional input fails only
                // on overflow, hence the two messages.
                if (failed) {
                    if (fromBase == 0) {
                        NumeralCodec.result = "invalid Roman numeral";
                    } else {
                        NumeralCodec.result = "result too large";
                    }
                } else {
                    NumeralCodec.result = text;
                }
            }
            // Every branch above has set NumeralCodec.result, so resultText always reflects this
            // call.
            resultText = NumeralCodec.result;
            if (fillResults) {
                // On any non-zero status all rows are cleared. Otherwise each row renders the same
                // parsed value in its own unit's base, with base 0 meaning Roman.
                if (NumeralCodec.status != 0) {
                    for (int idx = 0; idx < unitResults.length; idx++) {
                        unitResults[idx] = "";
                    }
                } else {
                    for (int idx = 0; idx < units.size(); idx++) {
                        int base = (int) Math.round(((ConversionUnit) units.elementAt(idx)).multiplier);
                        if (base == 0) {
                            unitResults[idx] = NumeralCodec.formatRoman(NumeralCodec.value);
                        } else {
                            unitResults[idx] = NumeralCodec.formatInBase(base, NumeralCodec.value);
                        }
                    }
                }
            }
            return resultText;
        }
        boolean invalid = false;
        if (expression == null) {
            inputValue = 0.0;
        } else if (expression.equals("")) {
            inputValue = 0.0;
        } else {
            // Commas are accepted as decimal separators: "1,5" becomes "1.5" and parses to 1.5.
            // Text that Double.parseDouble rejects goes to the Expression evaluator, which reports
            // failure through flags[0].
            String normalized = expression.replace(',', '.');
            try {
                inputValue = Double.parseDouble(normalized);
            } catch (NumberFormatException e) {
                Expression parser = new Expression();
                boolean[] flags = new boolean[1];
                inputValue = parser.evaluate(normalized, flags);
                invalid = flags[0];
            }
        }
        if (invalid) {
            resultText = invalidMessage;
        } else {
            // an inverse unit on exactly one side means the reciprocal is converted
            inverseCount = 0;
            int count = 0;
            if (fromUnit.inverse) {
                inverseCount = 1;
                count = 1;
            }
            if (toUnit.inverse) {
                ++count;
            }
            // Example: a source with multiplier 2 and offset 10 maps input 3 to the base value 2 *
            // 3 + 10 = 16. A target with multiplier 4 and offset 0 then shows 16 / 4 = 4.
            double base = fromUnit.multiplier * inputValue;
            double fromOffset = fromUnit.offset;
            if (fromOffset != 0) {
                base += fromOffset;
            }
            baseValue = base;
            double reciprocal;
            // The reciprocal is taken in base form, after the source offset and before the target
            // offset. Example: a base value of 16 with an inverse target becomes 1/16 = 0.0625,
            // then has the target's offset subtracted and is divided by its multiplier.
            if (count == 1) {
                reciprocal = Math.pow(base, -1.0d);
                // A base value of 0 makes the reciprocal infinite, and the result is then left
                // empty, as is a base value that is not a number.
                if (reciprocal == Double.NEGATIVE_INFINITY || reciprocal == Double.POSITIVE_INFINITY || Double.isNaN(reciprocal)) {
                    resultText = "";
                } else {
                    double toOffset = toUnit.offset;
                    double shifted = reciprocal;
                    if (toOffset != 0) shifted -= toOffset;
                    resultText = formatNumber(shifted / toUnit.multiplier);
                }
            } else {
                double toOffset = toUnit.offset;
                double shifted = base;
                if (toOffset != 0) {
                    shifted -= toOffset;
                }
                resultText = formatNumber(shifted / toUnit.multiplier);
            }
        }
        // Rows are filled only for valid input; each row uses the target formula with that row's
        // unit as the target.
        if (!invalid && fillResults) {
            int idx = 0;
            while (idx < units.size()) {
                ConversionUnit rowUnit = (ConversionUnit) units.elementAt(idx);
                // Each row repeats the reciprocal test against the source, because rows can differ
                // in inverse.
                int count = inverseCount;
                double rowBase;
                if (rowUnit.inverse) {
                    count = count + 1;
                }
                if (count == 1) {
                    rowBase = Math.pow(baseValue, -1.0d);
                    if (rowBase == Double.NEGATIVE_INFINITY || rowBase == Double.POSITIVE_INFINITY || Double.isNaN(rowBase)) {
                        // An infinite reciprocal leaves only this row empty.
                        unitResults[idx] = "";
                        ++idx;
                        continue;
                    }
                } else {
                    rowBase = baseValue;
                }

                double rowShifted = rowBase;
                double rowOffset = rowUnit.offset;
                if (rowOffset != 0) {
                    rowShifted -= rowOffset;
                }
                unitResults[idx] = formatNumber(rowShifted / rowUnit.multiplier);
                ++idx;
            }

        } else if (invalid && fillResults) {
            int idx = 0;
            while (true) {
                if (idx >= unitResults.length) {
                    break;
                }
                unitResults[idx] = "";
                ++idx;
            }
        }
        return resultText;
    }

    /**
     * Renders a value in the mode picked by formatType, using precision only for modes 1 and 3.
     * Any other mode uses formatAuto, whose result is turned into a String.
     */
    public final String formatNumber(double d) {
        if (formatType == 1) {
            return DoubleFormatter.formatPrecision(d, precision);
        }
        if (formatType == 2) {
            return DoubleFormatter.formatGrouped(d);
        }
        if (formatType == 3) {
            return DoubleFormatter.formatScientific(d, precision);
        }
        return DoubleFormatter.formatAuto(d).toString();
    }

    /**
     * Returns the ident of the first category whose label equals name, and "" when none matches or
     * its ident is null.
     */
    public final String identOfCategory(String name) {
        String ident;
        for (int i = 0; i < categories.size(); i++) {
            if (((NamedUnit) categories.elementAt(i)).label.equals(name)) {
                ident = ((NamedUnit) categories.elementAt(i)).ident;
                return ident == null ? "" : ident;
            }
        }
        return "";
    }

    /**
     * Returns the index of the first category whose label equals name exactly (case-sensitive), or
     * -1.
     */
    public final int indexOfCategory(String name) {
        for (int i = 0; i < categories.size(); i++) {
            if (((NamedUnit) categories.elementAt(i)).label.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first category whose ident is "c_currency", or -1.
     */
    public final int indexOfCurrencyCategory() {
        for (int i = 0; i < categories.size(); i++) {
            // A category with a null ident is skipped rather than compared.
            if (!(((NamedUnit) categories.elementAt(i)).ident == null || !((NamedUnit) categories.elementAt(i)).ident.equals("c_currency"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only indexes at or past the end map to "", so callers must pass a non-negative index.
     */
    public final String categoryNameAt(int index) {
        if (index >= categories.size()) {
            return "";
        }
        return ((NamedUnit) categories.elementAt(index)).label;
    }

    /**
     * Binds the "Name" and "Value" columns of unitCursor to the row views and hands over the
     * current unitResults array, so convert's row output reaches the list. createUnitAdapter later
     * assigns a new array to unitResults without updating listAdapter.values. Requires unitCursor
     * from createUnitAdapter.
     */
    public final ConverterListAdapter createListAdapter(boolean showAbbreviation) {
        listAdapter = new ConverterListAdapter(activity, unitCursor, new String[]{"Name", "Value"}, new int[]{R.id.to_list_name, R.id.to_list_value});
        listAdapter.showAbbreviation = showAbbreviation;
        listAdapter.values = unitResults;
        // The measuring samples need listAdapter, which was assigned just above.
        updateListAdapter();
        return listAdapter;
    }

    /**
     * Returns the index of the first unit whose label equals name exactly, or -1.
     */
    public final int indexOfUnit(String name) {
        for (int i = 0; i < units.size(); i++) {
            if (((ConversionUnit) units.elementAt(i)).label.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final String unitNameAt(int index) {
        if (index >= units.size()) {
            return "";
        }
        return ((ConversionUnit) units.elementAt(index)).label;
    }

    /**
     * Reloads all categories into both the cursor and the categories vector in the same order, so
     * a spinner position is also a vector index. The old cursor is released from the activity and
     * closed first, and the new one is handed to the activity's management after an observer
     * (this, 0) is attached.
     */
    public final SimpleCursorAdapter createCategorySpinnerAdapter(boolean includeHidden) {

        if (categoryCursor != null) {
            activity.stopManagingCursor(categoryCursor);
            categoryCursor.close();
        }
        categoryCursor = dbHelper.queryCategories(1, includeHidden, false);
        categories = new Vector();
        // An empty cursor leaves categories empty; getColumnIndexOrThrow throws if a column is
        // missing.
        if (categoryCursor.moveToFirst()) {
            int nameColumn = categoryCursor.getColumnIndexOrThrow("Name");
            int idColumn = categoryCursor.getColumnIndexOrThrow("_id");
            int identColumn = categoryCursor.getColumnIndexOrThrow("Ident");
            do {
                categories.add(new NamedUnit(categoryCursor.getInt(idColumn), categoryCursor.getString(nameColumn), categoryCursor.getString(identColumn)));
            } while (categoryCursor.moveToNext());
        }
        categoryCursor.registerDataSetObserver(new CursorChangeObserver(this, 0));
        activity.startManagingCursor(categoryCursor);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, categoryCursor, new String[]{"Name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Loads categories the same way as the spinner loader, also reading each description, and
     * builds a list adapter over the categories vector rather than a cursor. A search entry is
     * placed above the rows, with show and hide entries available below.
     */
    public final HeaderedListAdapter createSearchAdapter(boolean includeHidden) {
        if (categoryCursor != null) {
            activity.stopManagingCursor(categoryCursor);
            categoryCursor.close();
        }
        categoryCursor = dbHelper.queryCategories(1, includeHidden, false);
        categories = new Vector();
        if (categoryCursor.moveToFirst()) {
            int nameColumn = categoryCursor.getColumnIndexOrThrow("Name");
            int idColumn = categoryCursor.getColumnIndexOrThrow("_id");
            int identColumn = categoryCursor.getColumnIndexOrThrow("Ident");
            int descriptionColumn = categoryCursor.getColumnIndexOrThrow("Description");
            do {
                categories.add(new NamedUnit(categoryCursor.getInt(idColumn), categoryCursor.getString(nameColumn), categoryCursor.getString(identColumn), categoryCursor.getString(descriptionColumn)));
            } while (categoryCursor.moveToNext());
        }

        // Two observers are attached to the new cursor: the converter's own (this, 0) and a
        // HeaderObserver bound to the new adapter.
        categoryCursor.registerDataSetObserver(new CursorChangeObserver(this, 0));
        activity.startManagingCursor(categoryCursor);
        HeaderedListAdapter adapter = new HeaderedListAdapter(activity, null, 0, null, null);
        adapter.showHeader = true;
        adapter.showFooter = true;
        adapter.footerAlternate = false;
        adapter.inflater = LayoutInflater.from(activity);
        adapter.items = categories;
        adapter.headerItem = new NamedUnit(activity.getResources().getString(R.string.search_title), activity.getResources().getString(R.string.search_description));
        adapter.alternateFooterItem = new NamedUnit(activity.getResources().getString(R.string.hide_title), activity.getResources().getString(R.string.hide_description));
        adapter.footerItem = new NamedUnit(activity.getResources().getString(R.string.show_title), activity.getResources().getString(R.string.show_description));
        // Takes the primary text colour from the current theme attribute; the TypedArray is
        // recycled right after reading, as Android requires.
        TypedArray attributes = activity.obtainStyledAttributes(new int[]{R.attr.customPrimaryTextColor});
        adapter.textColor = attributes.getColorStateList(0);
        attributes.recycle();
        HeaderObserver headerObserver = new HeaderObserver();
        headerObserver.adapter = adapter;
        categoryCursor.registerDataSetObserver(headerObserver);
        return adapter;
    }

    /**
     * Category index -1 queries with category id 0 and leaves categoryIdent as it was. A null cursor
     * leaves no units and an empty result array.
     */
    public final UnitSpinnerAdapter createUnitAdapter(int categoryIndex, int order, boolean includeHidden, boolean showAbbreviation) {
        int categoryId = 0;
        // A non-negative categoryIndex must be a valid index into categories, which must have been
        // loaded first.
        if (categoryIndex != -1) {
            categoryId = ((NamedUnit) categories.elementAt(categoryIndex)).id;
            categoryIdent = ((NamedUnit) categories.elementAt(categoryIndex)).ident;
        }
        // The previous unit cursor is released and closed before being replaced.
        if (unitCursor != null) {
            activity.stopManagingCursor(unitCursor);
            unitCursor.close();
        }
        unitCursor = dbHelper.queryUnits(categoryId, order, includeHidden);
        units = new Vector();
        if (unitCursor != null) {
            if (unitCursor.moveToFirst()) {
                int idColumn = unitCursor.getColumnIndexOrThrow("_id");
                int nameColumn = unitCursor.getColumnIndexOrThrow("Name");
                int valueColumn = unitCursor.getColumnIndexOrThrow("Value");
                int valueShiftColumn = unitCursor.getColumnIndexOrThrow("ValueShift");
                int inverseColumn = unitCursor.getColumnIndexOrThrow("Inverse");
                do {
                    // Value becomes the unit's multiplier, ValueShift its offset, and a non-zero
                    // Inverse column its inverse flag.
                    units.add(new ConversionUnit(unitCursor.getInt(idColumn), unitCursor.getString(nameColumn), "", unitCursor.getDouble(valueColumn), unitCursor.getDouble(valueShiftColumn), unitCursor.getInt(inverseColumn) != 0, false, false, 0));
                } while (unitCursor.moveToNext());
            }
            // unitResults is sized to the loaded units, so convert can write one entry per unit
            // index.
            unitResults = new String[units.size()];
            unitCursor.registerDataSetObserver(new CursorChangeObserver(this, 1));
            activity.startManagingCursor(unitCursor);
        } else {
            unitResults = new String[0];
        }
        // The spinner adapter is created even when the cursor is null.
        spinnerAdapter = new UnitSpinnerAdapter(activity, unitCursor, new String[]{"Name"}, new int[]{android.R.id.text1});
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.showAbbreviation = showAbbreviation;
        return spinnerAdapter;
    }

    /**
     * Gives the list adapter the width to lay out in and three sample numbers formatted in the
     * current mode, then flags it to measure again. It needs listAdapter to exist and should run
     * again after formatType or precision changes.
     */
    public final void updateListAdapter() {
        int width;
        // On a long screen in landscape, the display height is used instead of the width.
        if (((activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES)) {
            width = activity.getWindowManager().getDefaultDisplay().getHeight();
        } else {
            width = activity.getWindowManager().getDefaultDisplay().getWidth();
        }
        ConverterListAdapter adapter = listAdapter;
        // sample values used by the list to measure column widths
        String wide = formatNumber(-2222222222.2222223d);
        String small = formatNumber(-2.2222222222222223E-5d);
        String huge = formatNumber(-2.2222222222222223E222d);
        adapter.measureTextFirst = wide;
        adapter.measureTextSecond = small;
        adapter.measureTextThird = huge;
        adapter.availableWidth = width;
        adapter.needsWidthMeasure = true;
    }
}
