/*
 * Adapts the items vector, not the list given to SimpleAdapter, into rows of checkboxes whose
 * checked state is the inverse of each item's hidden flag. The constructor sets neither inflater
 * nor items, so both must be assigned before the list asks for rows. The row at
 * highlightedPosition shows its text view, while the others keep it invisible but still laid out.
 */
package app.calc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucplite.R;

import java.util.List;
import java.util.Vector;

import listeners.CheckedChangeDispatcher;

public final class ManageListAdapter extends SimpleAdapter {

	public LayoutInflater inflater;
	public Vector items;
	public boolean highlightEnabled;
	public int highlightedPosition;

	public ManageListAdapter(Context c, List data, int resource, String[] from, int[] to) {
		super(c, data, resource, from, to);
	}
    
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return items.elementAt(position);
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Find the layout
		ManageItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.manage_list_item, null);

			holder = new ManageItemHolder();

			holder.checkBox = (CheckBox) convertView.findViewById(R.id.manage_list_checkbox);
			holder.textView = (TextView) convertView.findViewById(R.id.manage_list_textview);

			convertView.setTag(holder);
		} else {
			holder = (ManageItemHolder) convertView.getTag();

			// A recycled row whose checkbox is still pressed is replaced by a freshly inflated row
			// instead of being reused.
			if (holder.checkBox.isPressed()) { // It needs to be refreshed
				convertView = inflater.inflate(R.layout.manage_list_item, null);

				holder = new ManageItemHolder();

				holder.checkBox = (CheckBox) convertView.findViewById(R.id.manage_list_checkbox);
				holder.textView = (TextView) convertView.findViewById(R.id.manage_list_textview);

				convertView.setTag(holder);
			}
		}

		// Populate the view 

		holder.checkBox.setText(((StateBase) items.elementAt(position)).label);

		// Save the position into checkbox a tag
		holder.checkBox.setTag(new Integer(position));
		// The listener is detached first so that setting the checked state of a recycled row does
		// not reach the dispatcher as if the user had toggled it.
		holder.checkBox.setOnCheckedChangeListener(null);
		// Checked means the item is not hidden.
		holder.checkBox.setChecked(!((StateBase) items.elementAt(position)).hidden); // Reversed logic
		holder.checkBox.setOnCheckedChangeListener(new CheckedChangeDispatcher(4, this));

		if (position == highlightedPosition) {
			holder.textView.setVisibility(View.VISIBLE);
		} else {
			holder.textView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
