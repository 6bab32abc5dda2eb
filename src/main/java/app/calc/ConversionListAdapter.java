package app.calc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * Each row shows a unit's name with its abbreviation. Below that is the unit's size in a reference
 * unit from allItems with the same offset and inverse.
 */
public final class ConversionListAdapter extends SimpleAdapter {
    public LayoutInflater inflater;
    public Vector items, allItems;
    public String defaultDescription;

    public /*override*/ int getCount() {
        return items.size();
    }

    public /*override*/ Object getItem(int position) {
        return items.elementAt(position);
    }

    public /*override*/ long getItemId(int position) {
        return position;
    }

    public /*override*/ View getView(int position, View convertView, ViewGroup parent) {
        TwoLineViewHolder holder;
        final Vector alternatives = allItems, values = items;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
            holder = new TwoLineViewHolder();
            holder.name = (TextView) convertView.findViewById(android.R.id.text1);
            holder.description = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else holder = (TwoLineViewHolder) convertView.getTag();
        String abbreviation = ((ConversionUnit) values.elementAt(position)).abbreviation;
        // The abbreviation is appended without a space, for example "Metre[m]". A null or empty
        // abbreviation adds nothing.
        holder.name.setText(((ConversionUnit) values.elementAt(position)).label + ((abbreviation != null && !"".equals(abbreviation)) ? "[" + abbreviation + "]" : ""));
        // With a single unit in allItems there is nothing to compare against, so
        // defaultDescription is shown.
        if (alternatives.size() == 1) {
            holder.description.setText(defaultDescription);
            return convertView;
        }
        String unitName = ((ConversionUnit) values.elementAt(position)).label;
        String metricUnit = ((ConversionUnit) values.elementAt(position)).origin;
        boolean inverse = ((ConversionUnit) values.elementAt(position)).inverse;
        double offset = ((ConversionUnit) values.elementAt(position)).offset;
        double multiplier = ((ConversionUnit) values.elementAt(position)).multiplier;
        ConversionUnit value = null;
        // First choice is the unit named by origin. It is accepted only if offset and inverse
        // match, and the loop stops at the first name match even when that match is rejected.
        if (metricUnit != null && !metricUnit.equals("")) {
            for (int j = 0; j < alternatives.size(); j++) {
                if (metricUnit.equals(((ConversionUnit) alternatives.elementAt(j)).label)) {
                    if (((ConversionUnit) alternatives.elementAt(j)).offset == offset && ((ConversionUnit) alternatives.elementAt(j)).inverse == inverse)
                        value = (ConversionUnit) alternatives.elementAt(j);
                    break;
                }
            }
        }
        // The fallback is the first unit with an equal offset and inverse and a different name.
        // Offsets are compared as exact doubles.
        if (value == null) {
            for (int i = 0; i < alternatives.size(); i++) {
                if (((ConversionUnit) alternatives.elementAt(i)).offset == offset && ((ConversionUnit) alternatives.elementAt(i)).inverse == inverse && !unitName.equals(((ConversionUnit) alternatives.elementAt(i)).label)) {
                    value = (ConversionUnit) alternatives.elementAt(i);
                    break;
                }
            }
        }
        // Setting an empty string also clears text left over from a recycled row.
        if (value == null) holder.description.setText("");
        else {
            // The ratio of the multipliers: for example, 1000 over 1 gives 1000, shown after "= "
            // and followed by the reference unit's name.
            holder.description.setText("= " + DoubleFormatter.formatAuto(multiplier / value.multiplier).toString() + " " + value.label);
        }
        return convertView;
    }

    public ConversionListAdapter(Context context, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
