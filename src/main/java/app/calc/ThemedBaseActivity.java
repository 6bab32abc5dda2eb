package app.calc;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Base activity with a helper for the app-wide night mode.
 */
public abstract class ThemedBaseActivity extends AppCompatActivity {

    /**
     * Helper method to set the night mode for the application.
     *
     * @param mode the night mode selected in the settings.
     */
    public static void applyNightMode(final int mode) {
        // Only 0 and 1 have their own branch; every other value, including negatives, takes the
        // default branch.
        switch (mode) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            default:
                // Android 9 and older get a different mode than newer versions.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                }
                else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }

                break;
        }
    }
}
