/*
 * Checks two story tray options through the test host. storyRingColor rewrites the gradient stops
 * passed to GradientSpinner.gradient, and GradientSpinner.lastStops records the stops each call
 * ended with. storyTrayScale shrinks the tray container and its list on onResume and restores them
 * on a later layout pass.
 */
package ps.reso.instaeclipse.mods.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.instagram.ui.widget.gradientspinner.GradientSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

import ps.reso.instaeclipse.HostActivity;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class StoryTrayHookTest {

    @Test
    public void ringTakesTheChosenColoursAndTheTrayIsScaled() throws Throwable {
        RuntimeEnvironment.getApplication().getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putString("storyRingColor", "#FF0000, 0000ff").putInt("storyTrayScale", 50).commit();
        ModuleHost host = ModuleHost.start();
        Method gradient = GradientSpinner.class.getDeclaredMethod("gradient", float.class, int[].class);

        // gradient is static, so it is called with a null receiver.
        host.call(gradient, null, 90f, new int[]{0xFFFEDA75, 0xFFD62976, 0xFF4F5BD5});
        // Three stock stops stay three: the ends take red and blue and the middle is their
        // midpoint, (0xFF + 0x00) / 2 = 127.5, which becomes 0x80 per channel, giving 0xFF800080.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF800080, 0xFF0000FF}, GradientSpinner.lastStops);
        int[] closeFriends = {0xFF1FB83A, 0xFF28D14B};
        host.call(gradient, null, 90f, closeFriends.clone());
        // This green two-stop gradient passes through unchanged.
        assertArrayEquals(closeFriends, GradientSpinner.lastStops);
        int[] stock = {0xFFFEDA75, 0xFF4F5BD5};
        host.setPref("storyRingColor", "#FF0000,#00FF00,#0000FF,#FFFFFF,#000000"); // five: not taken
        host.call(gradient, null, 90f, stock.clone());
        assertArrayEquals(stock, GradientSpinner.lastStops);

        HostActivity act = Robolectric.buildActivity(HostActivity.class).setup().get();
        LinearLayout screen = new LinearLayout(act);
        FrameLayout tray = new FrameLayout(act);
        tray.setId(HostActivity.id("reels_tray_container"));
        View list = new View(act);
        tray.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, 200);
        screen.addView(tray, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        act.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();

        host.call(Activity.class.getDeclaredMethod("onResume"), act);
        // Scale 50 halves the tray: the list's 200 px height gives a tray height of 100.
        assertEquals(100, tray.getLayoutParams().height);
        assertEquals(0.5f, list.getScaleX(), 0f);
        // The list is scaled to 0.5 and made twice the tray width, so after scaling it still spans
        // the tray.
        assertEquals(tray.getWidth() * 2, list.getLayoutParams().width);

        // Back to stock size while the screen stays open: the next layout pass restores the tray.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.setPref("storyTrayScale", 100);
        // The restore happens on a layout pass, so one is requested after setPref.
        tray.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Back at 100, the tray returns to WRAP_CONTENT and the list to 200 px and scale 1.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, tray.getLayoutParams().height);
        assertEquals(200, list.getLayoutParams().height);
        assertEquals(1f, list.getScaleX(), 0f);
    }
}
