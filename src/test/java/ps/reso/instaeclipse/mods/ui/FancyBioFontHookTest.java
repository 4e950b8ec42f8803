/*
 * Checks the fancy bio font. The pref is written, the host resumes an activity whose views carry
 * the host's bio ids, and a layout pass must retitle the add-on button's label. Clicking the card
 * opens a style picker. After "Bold" is chosen, text composed through an input connection on the
 * bio field is converted, and the composing span must still reach the end of the new text.
 */
package ps.reso.instaeclipse.mods.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ps.reso.instaeclipse.HostActivity;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class FancyBioFontHookTest {

    @Test
    public void bioTypedAfterPickingAStyleIsWrittenInIt() throws Throwable {
        // commit() writes synchronously, so the pref is in place before the host starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("fancyBioFont", true).commit();
        ModuleHost host = ModuleHost.start();
        HostActivity act = Robolectric.buildActivity(HostActivity.class).setup().get();
        LinearLayout bio = new LinearLayout(act);
        // The ids come from HostActivity.id by name, so the module finds the bio field and its
        // button under the host's own ids.
        bio.setId(HostActivity.id("bio"));
        EditText field = new EditText(act);
        bio.addView(field);
        FrameLayout card = new FrameLayout(act);
        card.setId(HostActivity.id("form_field_second_right_add_on_button_card"));
        TextView label = new TextView(act);
        label.setId(HostActivity.id("form_field_second_right_add_on_button_text"));
        card.addView(label);
        bio.addView(card);
        act.setContentView(bio);

        // The host resumes Edit Profile; the next layout pass re-titles the bio card's button.
        host.call(Activity.class.getDeclaredMethod("onResume"), act);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fancy font", label.getText().toString());

        card.performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bold");
        assertEquals("Fancy font: Bold", label.getText().toString());

        // The keyboard composes "Hi 7": it is converted, and the composing region still covers
        // the whole converted text, whose letters are two chars each.
        BaseInputConnection ime = (BaseInputConnection) field.onCreateInputConnection(new EditorInfo());
        // The text is set through the input connection, as a keyboard would, so it passes through
        // any conversion hooked there.
        ime.setComposingText("Hi 7", 1);
        assertEquals("\uD835\uDC07\uD835\uDC22 \uD835\uDFD5", field.getText().toString());
        // The span ends at the converted text's length, not the four typed chars, so the composing
        // region was resized to cover the conversion.
        assertEquals(field.getText().length(), BaseInputConnection.getComposingSpanEnd(field.getText()));
    }

    /** Clicks the row whose label ends with the given text. */
    private static boolean tap(View v, String suffix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(suffix)) {
            return ((View) v.getParent()).performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i), suffix)) return true;
            }
        }
        return false;
    }
}
