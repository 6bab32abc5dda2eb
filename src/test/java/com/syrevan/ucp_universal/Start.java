/*
 * Launches CategoryActivity under Robolectric and, if it starts ConvertActivity during setup,
 * launches that one with the same intent instead. It then walks the window's view tree, printing
 * each visible non-empty text, and draws the window into a PNG under target.
 */
package com.syrevan.ucp_universal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: launches the launcher activity, prints the texts on its screen
 * and saves a screenshot as target/screenshot.png. Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Robolectric only records an activity's startActivity intent without launching it, so the
        // test has to build the next activity by hand.
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && ConvertActivity.class.getName().equals(next.getComponent().getClassName()))
            activity = Robolectric.buildActivity(ConvertActivity.class, next).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        print(root);
        // The decor view has a size only after setup's layout pass; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // The path is relative to the working directory, and the target directory may not exist
        // yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // Returning here also skips every child, since a hidden parent hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
