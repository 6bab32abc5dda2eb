package app.calc;

import android.widget.TextView;

/**
 * Object containing references to two TextViews, for minimizing calls to findViewById
 */
public final class TwoLineViewHolder {
   /**
    * Filled once per inflated row, and fetched back from the view's tag when the row is recycled.
    */
   public TextView name, description;
}
