/*
 * Starts the app as a launcher would, in Robolectric with native graphics. It asks the package
 * manager which activity answers a MAIN/LAUNCHER intent for the app's own package, then builds and
 * resumes that activity. It lets the main looper run what was posted during setup. It then prints
 * the title and the text of every visible TextView, depth-first, and tries to save the drawn decor
 * view as target/start.png.
 */
package com.welleto.locality;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The phone's part: sends the launcher intent, opens what the manifest resolves, prints the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the manifest declares no launcher activity; when there are several, the
        // first one returned is used.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs the work posted to the main looper during setup, such as the map and client
        // callbacks that the stubs post, so the printout sees their effects.
        shadowOf(getMainLooper()).idle();
        System.out.println("Screen: " + type.getSimpleName() + " - " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        View decor = screen.getWindow().getDecorView();
        try {
            // A zero-sized decor view makes createBitmap throw, and a missing target folder makes
            // the stream fail; the catch below only reports either one, so the test still passes.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        } catch (Throwable noPixels) {
            System.out.println("No picture here: " + noPixels);
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped along with its whole subtree, so text inside it is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
