package app.calc;

import android.os.Build;

/**
 * Base activity with a helper for the app-wide night mode.
 */
public abstract class ThemedBaseActivity extends e.m_2 {

    public ThemedBaseActivity() {
        ((f1.d_2) e_3.c).e("androidx:appcompat", new e.k_2(this));
        h(new e.l_2(this));
    }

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
                e.s_2.j(2);
                break;

            case 1:
                e.s_2.j(1);
                break;

            default:
                // Android 9 and older get a different mode than newer versions.
                if (Build.VERSION.SDK_INT <= 28) {
                    e.s_2.j(3);
                }
                else {
                    e.s_2.j(-1);
                }

                break;
        }
    }
}
