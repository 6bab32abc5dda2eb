/*
 * Hosts a settings fragment inside this activity, themed from the stored background setting, and
 * adds it to the container under the tag "TAG". On back, it looks that fragment up by the same tag
 * and, if it reports a pending refresh, shows a non-cancelable dialog with one OK button instead
 * of leaving.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.emoji2.text.AppSettings;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listeners.PrefsDialogListener;

import com.syrevan.ucplite.R;

import java.util.Objects;

import app.calc.SettingsFragment;
import app.calc.ThemedBaseActivity;

public class PreferencesActivity extends ThemedBaseActivity
{
    /**
     * Shared by showDialog and onCreateDialog.
     */
    private final int DIALOG_PREFSMODIFIED = 0;
    public PreferencesActivity activity;
    public AppSettings themeHelper;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        themeHelper = new AppSettings(this, 21);
        setContentView(R.layout.preferences_activity);
        activity = this;

        // The night mode follows the stored background color setting read through themeHelper.
        applyNightMode(themeHelper.getBackgroundColor());
        // This Activity is completely enclosed in the Fragment Manager.
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.pref_preferences);

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        // The tag must match the lookup in onBackPressed, or the pending-refresh check finds
        // nothing and back just leaves.
        transaction.add(R.id.preferences_container, new SettingsFragment(), "TAG");
        transaction.commit();
    }

    @Override
    public final void onBackPressed()
    {
        // Ask before leaving when the settings fragment reports a pending refresh.
        SettingsFragment target = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG");
        if ((target != null) && (target).pendingRefresh)
            showDialog(DIALOG_PREFSMODIFIED);
        else
            super.onBackPressed();
    }

    @Override
    public final Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_PREFSMODIFIED:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.pref_dialog_title));
                builder.setMessage(getResources().getString(R.string.pref_dialog_message));
                // Not cancelable and with one button, so the dialog closes only through that
                // listener.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.pref_dialog_ok), new PrefsDialogListener(1, this));
                return builder.create();
        }
        // Any other id yields null.
        return null;
    }
}
