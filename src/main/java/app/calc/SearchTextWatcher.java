/*
 * Watches a text field for two screens. Mode 0 casts owner to ConvertActivity and recomputes the
 * conversion unless updatingUi is set. Any other mode casts owner to SearchActivity and rebuilds
 * the result list. The owner's class must match the mode, or the cast throws ClassCastException on
 * the first edit.
 */
package app.calc;

import android.text.Editable;
import android.text.TextWatcher;

import com.syrevan.ucp_universal.ConvertActivity;
import com.syrevan.ucp_universal.SearchActivity;

public final class SearchTextWatcher implements TextWatcher {
   public final int mode;
   public final ThemedBaseActivity owner;

   public SearchTextWatcher(ThemedBaseActivity owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   public /*override*/ void afterTextChanged(Editable e) {
      switch (mode) {
      case 0: {
         ConvertActivity act = (ConvertActivity)owner;
         if (act.updatingUi) return;
         act.updateResult();
         break;
      }
      default: {
         SearchActivity act = (SearchActivity)owner;
         // Each edit builds a new adapter from the normalized text and the include checkbox state,
         // replacing the previous one on resultList.
         act.resultAdapter = act.searchState.createAdapter(SearchKey.normalize(e.toString()), act.includeCheck.isChecked());
         act.resultList.setAdapter(act.resultAdapter);
         break;
      }
      }
   }

   public /*override*/ void beforeTextChanged(CharSequence s, int start, int count, int after) {
      switch (mode) {
      case 0: break;
      default: onEditStarted(start, count, after, s); break;
      }
   }

   public /*override*/ void onTextChanged(CharSequence s, int start, int before, int count) {
      switch (mode) {
      case 0: break;
      default: onEditCounted(start, before, count, s); break;
      }
   }

   private void onEditCounted(int start, int before, int count, CharSequence s) {}
   private void onEditFinished(int start, int before, int count, CharSequence s) {}
   private void onEditReplaced(int start, int before, int count, CharSequence s) {}
   private void onEditStarted(int start, int before, int count, CharSequence s) {}

}
