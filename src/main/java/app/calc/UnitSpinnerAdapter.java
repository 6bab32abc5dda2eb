/*
 * Shows each cursor row as a spinner item using the platform's simple spinner layout. newView
 * inflates an empty item, and bindView fills its text from the cursor's Name column, adding the
 * Abbreviation when showAbbreviation is set.
 */
package app.calc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public final class UnitSpinnerAdapter extends SimpleCursorAdapter {

    public final int itemLayout;
    public final LayoutInflater inflater;
    /**
     * Defaults to true; turning it off shows names alone from the next bind on.
     */
    public boolean showAbbreviation = true;

    public UnitSpinnerAdapter(final ThemedBaseActivity activity, final Cursor cursor,
            final String[] from, final int[] to) {
        super(activity, android.R.layout.simple_spinner_item, cursor, from, to);
        itemLayout = android.R.layout.simple_spinner_item;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Column indexes are looked up again on every bind rather than cached.
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        if (showAbbreviation) {
            final String abbreviation = cursor.getString(cursor
                    .getColumnIndex("Abbreviation"));
            // A null or empty abbreviation leaves the name untrimmed; otherwise a name of "Metre "
            // with abbreviation "m" becomes "Metre, m".
            if ((abbreviation != null) && !abbreviation.equals("")) {
                name = name.trim() + ", " + abbreviation;
            }
        }

        final TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        // Skipped when the inflated layout has no text1 view.
        if (nameView != null) {
            nameView.setText(name);
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false so that the spinner adds the row itself.
        return inflater.inflate(itemLayout, parent, false);
    }
}
