/*
 * Acts on long presses in ConvertActivity's result list. It reads touchDownX, the width of
 * to_list_value, and unitStore's results and names from the activity.
 */
package app.calc;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.ucp_universal.ConvertActivity;
import com.syrevan.ucplite.R;

/**
 * A long press either copies the row's display name or selects that unit in the from-spinner.
 * Which one depends on the width of to_list_value compared with activity.touchDownX.
 */
public final class ConvertLongClickListener implements AdapterView.OnItemLongClickListener {
   public final ConvertActivity activity;

   public ConvertLongClickListener(ConvertActivity activity) {
      this.activity = activity;
   }

   public boolean /*override*/ onItemLongClick(AdapterView av, View v, int position, long l) {
      ConvertActivity activity = this.activity;
      // The touch is compared with the value column's width: with a width of 300, a touch at x 120
      // copies and a touch at x 340 selects.
      if (((TextView) activity.findViewById(R.id.to_list_value)).getWidth() > activity.touchDownX) {
         ((ClipboardManager)activity.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(position >= activity.unitStore.unitResults.length? "": activity.unitStore.unitResults[position]);
         Toast.makeText(activity.activity, activity.activity.getResources().getString(R.string.list_view_long_click_copy) + "  " + (position >= activity.unitStore.unitResults.length? "": activity.unitStore.unitResults[position]), Toast.LENGTH_SHORT).show();
      }
      else {
         // The list position is used unchanged as the from-spinner index.
         activity.fromSpinner.setSelection(position);
         Toast.makeText(activity.activity, activity.activity.getResources().getString(R.string.list_view_long_click_select) + "  " + activity.unitStore.unitNameAt(position), Toast.LENGTH_SHORT).show();
      }
      // Returning true consumes the press, so no ordinary click follows.
      return true;   // consume
   }
}
