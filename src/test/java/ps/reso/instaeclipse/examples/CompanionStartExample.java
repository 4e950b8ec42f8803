/*
 * Runs one process first as the host and then as the companion. ModuleHost.start() loads the
 * module, and a one-second sleep lets its log mirror be written. The backend is then cleared and a
 * bare host package is installed. After that, MainActivity is built and given about two seconds to
 * settle while the main looper is idled. Finally its decor view is rendered at 1080x1920 into a
 * PNG.
 */
package ps.reso.instaeclipse.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ps.reso.instaeclipse.MainActivity;
import ps.reso.instaeclipse.ModuleHost;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * The companion's start: the module first runs in the "host" (so its log reaches the companion's
 * mirror), then the launcher opens and a picture of its screen is written to target/companion.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionStartExample {

    @Test
    public void start() throws Throwable {
        ModuleHost.start();
        Thread.sleep(1000); // the module's log mirror is written on its own thread
        XposedBridge.setBackend(null); // from here on this process is the companion
        PackageInfo host = new PackageInfo();
        host.packageName = "com.instagram.android";
        // A PackageInfo with only a package name is enough for the package manager to report the
        // host as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of a 100 ms sleep followed by an idle, about two seconds in all, so work
        // finishing off the main thread can post its results and have them run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // Measured and laid out by hand at a fixed phone size, since nothing has given the decor
        // view a size for drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file lands in the target folder under the working directory, and
        // that folder must already exist.
        File out = new File("target/companion.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
