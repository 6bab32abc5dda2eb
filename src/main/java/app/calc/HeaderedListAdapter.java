/*
 * Lists items between an optional header row and an optional footer row, where footerAlternate
 * picks alternateFooterItem over footerItem. getCount and getItem shift positions by one when the
 * header is shown, and getView uses the same position rules to draw the extra rows in italics.
 * Recycled rows keep a highlighted flag in their CategoryViewHolder, so the name colour is
 * switched only when a row changes between an extra row and an ordinary one.
 */
package app.calc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevan.ucplite.R;

import java.util.List;
import java.util.Vector;

public final class HeaderedListAdapter extends SimpleAdapter {
   public LayoutInflater inflater;
   public Vector items;
   public NamedUnit headerItem, footerItem, alternateFooterItem;   // Optional first line, last line and its alternative
   public boolean showHeader, showFooter, footerAlternate; // Indicates whether the headerItem / footerItem should be shown or not, and whether to show this footer (or its alternative one)
   public ColorStateList defaultTextColors, textColor;

   public /*override*/ int getCount() {
      // With 5 items and both extra rows shown, the count is 7.
      int count = items.size();
      if (showHeader) ++count;
      if (showFooter) ++count;
      return count;
   }

   /**
    * With a header, position 0 is headerItem and position 1 is items[0]; with 5 items and a
    * footer, the footer sits at index 5 after that shift. No range check is done, so position must
    * be below getCount.
    */
   public /*override*/ Object getItem(int position) {
      Vector categories = items;
      if (showHeader) {
         if (position == 0)
            return headerItem;
         --position;
      }
      if (!showFooter || position < categories.size())
         return categories.elementAt(position);
      else if (!footerAlternate)
         return footerItem;
      else return alternateFooterItem;
   }

   public /*override*/ long getItemId(int position) {
      return position;
   }

   public /*override*/ View getView(int position, View convertView, ViewGroup parent) {
      Vector categories = items;
      CategoryViewHolder holder;
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.category_list_item, null);
         holder = new CategoryViewHolder();
         holder.name = (TextView)convertView.findViewById(R.id.category_name);
         holder.description = (TextView)convertView.findViewById(R.id.category_description);
         holder.highlighted = false;
         // defaultTextColors is taken once, from the first inflated row's description, and reused
         // for every extra row's name.
         if (defaultTextColors == null) defaultTextColors = holder.description.getTextColors();
         convertView.setTag(holder);
      }
      else holder = (CategoryViewHolder)convertView.getTag();
      NamedUnit unit = (NamedUnit)getItem(position);
      // This mirrors getItem: without a header the footer is at position items.size(), and with a
      // header it is at items.size()+1.
      if ((showHeader && position == 0) || (showFooter && !showHeader && position >= categories.size()) || (showFooter && showHeader && position > categories.size())) {   // Head line or footer line
         if (!holder.highlighted) {
            if (defaultTextColors != null) holder.name.setTextColor(defaultTextColors);
            holder.highlighted = true;
         }
         // SpannableString needs a non-null label and description on the header and footer units.
         SpannableString italicName = new SpannableString(unit.label), italicDesc = new SpannableString(unit.description);
         italicName.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, italicName.length(), 0);
         italicDesc.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, italicDesc.length(), 0);
         holder.name.setText(italicName);
         holder.description.setText(italicDesc);
      }
      else {
         if (holder.highlighted) {
            // textColor is applied only to a row leaving the highlighted state; a freshly inflated
            // row keeps its layout colour.
            holder.name.setTextColor(textColor);
            holder.highlighted = false;
         }
         holder.name.setText(unit.label);
         holder.description.setText(unit.description);
      }
      return convertView;
   }

   public HeaderedListAdapter(Context context, List data, int resource, String[] from, int[] to) {
      super(context, data, resource, from, to);
   }
}
