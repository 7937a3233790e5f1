/*
 * Boots the app under Robolectric with native graphics, finds its launcher activity through the
 * package manager, and starts it with a full lifecycle. It then prints the visible text of its
 * view tree and renders the decor view into a bitmap saved as PNG. Control runs straight through
 * run: resolve, start, settle the main looper, print, measure, lay out and draw. The recursive
 * print walks the tree.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Host part, not a test: starts the app's launcher activity as the system would (found from the
 * manifest), prints what its screen shows and writes a PNG of it to target/screen.png.
 * Run with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        // The query is limited to the app's own package, so only its launcher entries match. The
        // same intent object is reused below, with an explicit class, to start the activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Only the first match is used. If nothing matches, the list is empty and get(0) throws
        // IndexOutOfBoundsException, which ends the run.
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(RuntimeEnvironment.getApplication(), name);
        System.out.println("Launcher activity: " + name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup drives create, start, resume and visible, so the window has its decor view before
        // it is read below.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        // Runs the tasks posted on the main looper during startup, so the printed tree and the
        // capture include their effects.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        print(root, "");
        // peek leaves the intent queued. It shows, for example, a screen the launcher activity
        // opened at once.
        Intent started = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (started != null)
            System.out.println("It started: " + started);

        // EXACTLY forces the decor view to exactly 1080 by 1920 pixels whatever its layout params
        // ask. The capture then does not depend on a display configuration.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Layout must follow measure. Without it the views keep zero bounds and draw nothing.
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. The target folder must already
        // exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view, String indent) {
        // Returning here also skips the whole subtree, so text inside an INVISIBLE or GONE
        // container is never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces. For example, a TextView three groups below the decor
            // view prints with six leading spaces.
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }
}
