package app.calc;

import android.widget.TextView;

/**
 * Object containing references to one TextView, for minimizing calls to findViewById
 */
public final class TextViewHolder {
   /**
    * Assigned once when the row is inflated, and read back through the view's tag on reuse.
    */
   public TextView name;
}
