/*
 * Holds one TextView reference in a public field, with no behaviour.
 */
package app.calc;

import android.widget.TextView;

public final class TextViewHolder2 {
   public TextView textView;
}
