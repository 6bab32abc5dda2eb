package app.calc;

import android.content.DialogInterface;

import com.syrevan.ucp_universal.ManageActivity;

/**
 * Unified {@link DialogInterface.OnClickListener} for dialogs in
 * {@link ManageActivity}. The {@code action} int selects the specific callback:
 * 0 closes without saving, any other value saves first.
 */
public final class ManageDialogClickListener implements DialogInterface.OnClickListener {

	/** Identifies which callback this listener runs (see class Javadoc). */
	public final int action;

	/** The owning activity. */
	public final ManageActivity activity;

	public ManageDialogClickListener(ManageActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Both branches share the same tail. Only the default branch calls saveChanges() first.
		switch (action) {
			case 0: { // Discard: continue or, if finish requested, close activity.
				// When finishRequested is false, the list is resorted and marked unmodified
				// instead of the activity finishing.
				if (!activity.finishRequested) {
					activity.sortItems(1);
					activity.itemAdapter.highlightEnabled = false;
				} else {
					activity.activity.finish();
				}
				return;
			}
			default: { // Save: commit changes, then continue or finish.
				activity.saveChanges();
				if (!activity.finishRequested) {
					activity.sortItems(1);
					activity.itemAdapter.highlightEnabled = false;
				} else {
					activity.activity.finish();
				}
				return;
			}
		}
	}
}
