/*
 * Walks the newest dialog's view tree depth first, collecting the text of each TextView in tree
 * order. texts() returns those texts. tap() finds the first view showing a given text that is
 * itself clickable or has a clickable ancestor, and clicks it. Both methods idle the main looper
 * first so that pending posts, such as the showing of a dialog, have already run. tap() idles
 * again after the click so that its effects are in place before it returns.
 */
package ps.reso.instaeclipse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps the module's dialogs the way a user would. */
public final class Dialogs {

    private Dialogs() {}

    /** Every text shown in the newest dialog, top to bottom. */
    public static List<String> texts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out, null);
        return out;
    }

    /** Taps the row or button of the newest dialog that shows text. */
    public static void tap(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), new ArrayList<>(), found);
        for (View v : found) {
            if (!((TextView) v).getText().toString().equals(text)) continue;
            // A title may read the same as a button: only a text inside something tappable counts.
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            // If nothing up the tree is clickable, the loop moves on to the next view with the
            // same text.
            if (v == null) continue;
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Reached only when no matching text sits in anything clickable. The message lists every
        // text on screen, to show what was there instead.
        throw new AssertionError("no \"" + text + "\" in " + texts());
    }

    /**
     * Fills texts every time, and views only when it is non-null. Subclasses of TextView such as
     * Button count too, and children of a ViewGroup are visited in child order.
     */
    private static void collect(View v, List<String> texts, List<View> views) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
            if (views != null) views.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }
}
