/*
 * Serves four row styles chosen by viewType. Type 0 shows NamedUnit labels as spinner items, 1
 * shows them as simple list rows, 2 shows ConversionUnit labels as spinner items, and any other
 * value shows a SearchKey's label and alias on two lines. Types 0 to 2 read items as a Vector and
 * the rest as an ArrayList, so items must have the matching class. The two short constructors set
 * inflater, items and viewType 0 or 3. The general one sets only viewType, so the caller must
 * assign inflater and items before use. Each view keeps a holder in its tag so a recycled row
 * skips findViewById.
 */
package app.calc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucp_universal.SearchActivity;
import com.syrevan.ucplite.R;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class UnitListAdapter extends SimpleAdapter {

   public LayoutInflater inflater;
   public AbstractList items;
   public final int viewType;

   /**
    * SimpleAdapter keeps data, resource and mappings, but the overridden getCount, getItem and
    * getView read items instead.
    */
   public UnitListAdapter(Context context, List data, int resource, String[] from, int[] to, int viewType) {
      super(context, data, resource, from, to);
      this.viewType = viewType;
   }

   public UnitListAdapter(ThemedBaseActivity context, Vector units) {
      // No data goes to SimpleAdapter; rows come only from units.
      super(context, null, 0, null, null);
      viewType = 0;
      inflater = LayoutInflater.from(context);
      items = units;
   }

   public UnitListAdapter(SearchActivity context, ArrayList items) {
      super(context, null, 0, null, null);
      viewType = 3;
      inflater = LayoutInflater.from(context);
      this.items = items;
   }

   /**
    * E.g. viewType 3 with an ArrayList of 4 keys gives 4, while viewType 1 with an ArrayList would
    * throw ClassCastException.
    */
   public /*override*/ int getCount() {
      switch (viewType) {
         case 0:  return ((Vector)items).size();
         case 1:  return ((Vector)items).size();
         case 2:  return ((Vector)items).size();
         default: return ((ArrayList)items).size();
      }
   }

   public /*override*/ Object getItem(int position) {
      switch (viewType) {
         case 0:  return ((Vector)items).elementAt(position);
         case 1:  return ((Vector)items).elementAt(position);
         case 2:  return ((Vector)items).elementAt(position);
         default: return ((ArrayList)items).get(position);
      }
   }

   public /*override*/ long getItemId(int position) {
         return position;
   }

   public /*override*/ View getView(int position, View convertView, ViewGroup parent) {
      switch(viewType) {
         case 0: {
            LabelHolder holder;
            if (convertView == null) {
               // Inflating against parent without attaching gives the row the parent's layout
               // parameters.
               convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
               holder = new LabelHolder();
               holder.label = (TextView)convertView.findViewById(android.R.id.text1);
               convertView.setTag(holder);
            }
            else holder = (LabelHolder)convertView.getTag();
            holder.label.setText(((NamedUnit)((Vector)items).elementAt(position)).label);
            return convertView;
         }
         case 1: {
            TextViewHolder holder;
            if (convertView == null) {
               // List rows are inflated with no parent, unlike the spinner cases.
               convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
               holder = new TextViewHolder();
               holder.name = (TextView)convertView.findViewById(android.R.id.text1);
               convertView.setTag(holder);
            }
            else holder = (TextViewHolder)convertView.getTag();
            holder.name.setText(((NamedUnit)((Vector)items).elementAt(position)).label);
            return convertView;
         }
         case 2: {
            TextViewHolder2 holder;
            if (convertView == null) {
               convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
               holder = new TextViewHolder2();
               holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
               convertView.setTag(holder);
            }
            else holder = (TextViewHolder2)convertView.getTag();
            // Elements must be ConversionUnit here, not NamedUnit as in cases 0 and 1.
            holder.textView.setText(((ConversionUnit)((Vector)items).elementAt(position)).label);
            return convertView;
         }
         default: {
            TextViewPair holder;
            ArrayList listData = (ArrayList)items;
            if (convertView == null) {
               convertView = inflater.inflate(R.layout.category_list_item, null);
               holder = new TextViewPair();
               holder.first = (TextView)convertView.findViewById(R.id.category_name);
               holder.second = (TextView)convertView.findViewById(R.id.category_description);
               convertView.setTag(holder);
            }
            else holder = (TextViewPair)convertView.getTag();
            // The label goes on the first line and the alias under it, both from the same
            // SearchKey.
            holder.first.setText(((SearchKey)listData.get(position)).label);
            holder.second.setText((((SearchKey)listData.get(position)).alias));
            return convertView;
         }
      }
   }

   /**
    * Only viewType 0 and 2 get custom drop-down rows built from the drop-down layout; 1 and the
    * search type fall back to SimpleAdapter.
    */
   public /*override*/ View getDropDownView(int position, View convertView, ViewGroup parent) {
      switch(viewType) {
         case 0: {
            LabelHolder holder;
            if (convertView == null) {
               convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
               holder = new LabelHolder();
               holder.label = (TextView)convertView.findViewById(android.R.id.text1);
               convertView.setTag(holder);
            }
            else holder = (LabelHolder)convertView.getTag();
            holder.label.setText(((NamedUnit)((Vector)items).elementAt(position)).label);
            return convertView;
         }
         case 2: {
            TextViewHolder2 holder;
            if (convertView == null) {
               convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
               holder = new TextViewHolder2();
               holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
               convertView.setTag(holder);
            }
            else holder = (TextViewHolder2)convertView.getTag();
            holder.textView.setText(((ConversionUnit)((Vector)items).elementAt(position)).label);
            return convertView;
         }
         default: return super.getDropDownView(position, convertView, parent);
      }
   }
}
