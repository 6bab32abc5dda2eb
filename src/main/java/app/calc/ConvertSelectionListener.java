/*
 * Reacts to spinner selections in ConvertActivity. Mode 0 hides the keyboard, saves state,
 * refreshes everything with refreshAll(false) and then recomputes the result. Other modes only
 * hide the keyboard and recompute. Selections made while updatingUi is true do nothing in either
 * mode.
 */
package app.calc;

import android.view.View;
import android.widget.AdapterView;

import com.syrevan.ucp_universal.ConvertActivity;

public final class ConvertSelectionListener implements AdapterView.OnItemSelectedListener {

   public final int mode;
   public final ConvertActivity activity;

   public ConvertSelectionListener(ConvertActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   public /*override*/ void onItemSelected(AdapterView parent, View view, int position, long id) {
      switch (mode) {
      case 0:
         if (activity.updatingUi) return;
         activity.hideKeyboard();
         activity.saveState();
         activity.refreshAll(false);
         activity.updateResult();
         break;
      default:
         if (activity.updatingUi) return;
         activity.hideKeyboard();
         activity.updateResult();
      }
   }

   public /*override*/ void onNothingSelected(AdapterView parent) {
      switch (mode) {
      case 0:
         break;
      default:
         onSelectionCleared(parent);
         break;
      }
   }

   private void onSelectionCleared(AdapterView parent) {}
   private void onSelectionPending(AdapterView parent) {}
}
