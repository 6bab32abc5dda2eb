/*
 * Caches a category row's two TextViews and whether its name is currently highlighted.
 */
package app.calc;

import android.widget.TextView;

public final class CategoryViewHolder {
   public TextView name, description;
   public boolean highlighted;
}
