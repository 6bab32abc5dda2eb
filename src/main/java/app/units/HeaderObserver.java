package app.units;

import android.database.DataSetObserver;

import app.calc.HeaderedListAdapter;

/**
 * Registered on the category cursor of a HeaderedListAdapter, so the list is redrawn when the
 * cursor's rows change.
 */
public final class HeaderObserver extends DataSetObserver {
   public HeaderedListAdapter adapter;

   @Override
   public final void onChanged() {
      super.onChanged();
      adapter.notifyDataSetChanged();
   }
}
