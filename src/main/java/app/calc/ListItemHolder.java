package app.calc;

import android.widget.TextView;

/**
 * Caches the views of a list row so they need not be looked up on every bind.
 */
public final class ListItemHolder {
    public TextView nameView;
    public TextView valueView;
    /**
     * newView starts this at Integer.MIN_VALUE so the first bind always applies the width.
     */
    public int cachedWidth;
    public boolean alternate;
}
