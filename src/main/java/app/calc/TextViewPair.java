/*
 * Bundles two TextView references in public fields, with no behaviour.
 */
package app.calc;

import android.widget.TextView;

public final class TextViewPair {
   public TextView first, second;
}
