package app.listeners;

import android.content.DialogInterface;

import com.syrevan.ucp_universal.PreferencesActivity;

/**
 * Click listener of a dialog button; the mode tells which screen it serves.
 */
public final class PrefsDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public PrefsDialogListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 1:
                // The settings screen closes once the user has read that a refresh is needed.
                ((PreferencesActivity) target).finish();
                break;
        }
    }
}
