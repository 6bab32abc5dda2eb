package app.calc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syrevan.ucplite.R;

// Adapter class for the conversion results list. We use a custom subclass
// of the Cursor adapter class so we can display the cursor contents in a list.
public final class ConverterListAdapter extends SimpleCursorAdapter {

    // strings measured to size the value column.
    public String measureTextFirst;
    public String measureTextSecond;
    public String measureTextThird;

    // our view value objects.
    public final int layoutRes;
    public final LayoutInflater inflater;
    public final ThemedBaseActivity activity;
    public final int nameColumn;
    public final int abbrColumn;

    public String[] values;
    public boolean showAbbreviation = true;
    /**
     * Set to true to re-measure on the next bind; all three measure strings must then be non-null.
     */
    public boolean needsWidthMeasure;
    public int labelWidth;

    /**
     * The value column is capped at half of this; at 0 the column gets width 0.
     */
    public int availableWidth;
    public final ColorStateList primaryTextColor;
    public final ColorStateList highlightTextColor;

    public ConverterListAdapter(final ThemedBaseActivity activity, final Cursor cursor,
            final String[] from, final int[] to) {
        super(activity, R.layout.to_list_item, cursor, from, to);

        this.activity = activity;
        layoutRes = R.layout.to_list_item;
        inflater = LayoutInflater.from(activity);
        // Indices come from the constructor's cursor, so a swapped-in cursor must keep the same
        // column positions.
        nameColumn = cursor.getColumnIndex("Name");
        abbrColumn = cursor.getColumnIndex("Abbreviation");

        final TypedArray colorAttrs = activity.obtainStyledAttributes(
                new int[]{R.attr.customPrimaryTextColor, R.attr.customHighlightedTextColor});

        // our themed color attributes.
        primaryTextColor = colorAttrs.getColorStateList(0);
        // Indices 0 and 1 follow the order of the attribute array above.
        highlightTextColor = colorAttrs.getColorStateList(1);

        // recycle our temporary attributes.
        colorAttrs.recycle();
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // do measurements and setup of the min column-width.
        if (needsWidthMeasure) {
            // One measurement from the first bound row's paint sets the width for every row.
            final Rect tempRect = new Rect();
            final TextView valueView = (TextView) view.findViewById(R.id.to_list_value);
            final Paint tp = valueView.getPaint();

            // measure our target strings.
            tp.getTextBounds(measureTextFirst, 0, measureTextFirst.length(), tempRect);
            // labelWidth ends up as the widest of the three text bounds.
            labelWidth = tempRect.width();

            tp.getTextBounds(measureTextSecond, 0, measureTextSecond.length(), tempRect);
            if (labelWidth < tempRect.width()) {
                labelWidth = tempRect.width();
            }

            tp.getTextBounds(measureTextThird, 0, measureTextThird.length(), tempRect);
            if (labelWidth < tempRect.width()) {
                labelWidth = tempRect.width();
            }

            // add a 10dp margin to the longest value string and cap the
            // value column at half of the available width.
            labelWidth += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    activity.getResources().getDisplayMetrics());

            // The compound assignment truncates the float margin to int. Example: widest text 120
            // px at density 2 gives 140; with availableWidth 250 it is capped to 125.
            if (labelWidth > (availableWidth / 2)) {
                labelWidth = availableWidth / 2;
            }

            // No further measuring until needsWidthMeasure is set again.
            needsWidthMeasure = false;
        }

        // Rows must come from newView, which puts a ListItemHolder in the tag.
        final ListItemHolder viewCache = (ListItemHolder) view.getTag();

        String name = cursor.getString(nameColumn);

        if (showAbbreviation) {
            final String abbr = cursor.getString(abbrColumn);
            if ((abbr != null) && !abbr.equals("")) {
                name = name.trim() + ", " + abbr;
            }
        }

        // setup our value
        final int position = cursor.getPosition();
        String value = "";

        // A missing or short values array shows an empty value; values must follow cursor order,
        // since the cursor position indexes it.
        if ((values != null) && (position < values.length)) {
            value = values[position];
        }

        // set the 'name' text field
        if (viewCache.nameView != null) {
            viewCache.nameView.setText(name);
        }

        // set the value field
        if (viewCache.valueView != null) {
            viewCache.valueView.setText(value);
        }

        // Even rows use the primary color and odd rows the highlight color; colors are only reset
        // when a recycled row's parity differs from its holder's.
        boolean changed = false;

        // update the view's text color depending on our
        // alternate state.
        if (viewCache.alternate != ((position % 2) == 0)) {
            // change all of our text colors
            if ((position % 2) == 0) {
                viewCache.nameView.setTextColor(primaryTextColor);
                viewCache.valueView.setTextColor(primaryTextColor);
            } else {
                viewCache.nameView.setTextColor(highlightTextColor);
                viewCache.valueView.setTextColor(highlightTextColor);
            }

            // and update our alternating flag.
            viewCache.alternate = ((position % 2) == 0);
            changed = true;
        }

        // if the cached-width has been changed, re-cache.
        if (viewCache.cachedWidth != labelWidth) {
            // Width is set only when labelWidth differs from what this row last applied.
            viewCache.cachedWidth = labelWidth;
            viewCache.valueView.setWidth(labelWidth);
            changed = true;
        }

        // force the re-cache if required.
        if (changed) {
            // viewCache is the object already in the tag, so this stores the same reference again.
            view.setTag(viewCache);
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view = inflater.inflate(layoutRes, parent, false);

        // cache the row's views on the view itself.
        final ListItemHolder holder = new ListItemHolder();

        holder.nameView = (TextView) view.findViewById(R.id.to_list_name);
        holder.valueView = (TextView) view.findViewById(R.id.to_list_value);
        // alternate true matches the primary color set below, so a fresh row bound at an even
        // position skips recoloring.
        holder.alternate = true;
        holder.cachedWidth = Integer.MIN_VALUE;

        // Both views are used here without a null check, so the layout must contain both ids.
        holder.nameView.setTextColor(primaryTextColor);
        holder.valueView.setTextColor(primaryTextColor);

        view.setTag(holder);

        return (view);
    }
}
