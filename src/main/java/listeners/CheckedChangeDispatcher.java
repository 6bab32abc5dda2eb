package listeners;

import android.widget.CompoundButton;

import app.calc.ManageListAdapter;
import app.calc.StateBase;

/**
 * Checked-change listener with a mode switch. Mode 4 serves a row's check box in the manage list:
 * checked marks the row's item visible, and the row becomes the selected one.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public CheckedChangeDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 4: {
                ManageListAdapter adapter = (ManageListAdapter) target;
                // The row's position is kept in the check box's tag; checked means not hidden.
                int position = (Integer) button.getTag();
                ((StateBase) adapter.items.elementAt(position)).hidden = !isChecked;
                adapter.highlightedPosition = position;
                adapter.highlightEnabled = true;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
