package app.calc;

import android.widget.TextView;

// holds a cached label view.
public final class LabelHolder 
{
	/**
	 * Caches just the label, with no color or width state like ListItemHolder.
	 */
	public TextView label;
}
