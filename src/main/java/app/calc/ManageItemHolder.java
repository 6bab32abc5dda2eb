/*
 * Caches one list row's checkbox and text view for view reuse.
 */
package app.calc;

import android.widget.CheckBox;
import android.widget.TextView;

public final class ManageItemHolder {
	public CheckBox checkBox;
	public TextView textView;
}
