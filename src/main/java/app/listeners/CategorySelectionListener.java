package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.syrevan.ucp_universal.CustomActivity;
import com.syrevan.ucp_universal.ManageActivity;

/**
 * Item selection listener of a category spinner; the mode tells which screen it serves.
 */
public final class CategorySelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;

    public CategorySelectionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 2:
                ((CustomActivity) target).onCategorySelected();
                break;

            case 3: {
                ManageActivity activity = (ManageActivity) target;
                // Another entry: unsaved changes of the shown one are saved or discarded first.
                if (position == activity.categoryIndex)
                    break;
                if (activity.itemAdapter.highlightEnabled)
                    activity.showDialog(0);
                else
                    activity.sortItems(1);
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
