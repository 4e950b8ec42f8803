/*
 * Checks that with hideShareCreateGroup on, the share sheet's onViewCreated hook hides the
 * create-group and send-to-group buttons, found by their id names, and leaves recipient rows
 * shown. It also checks that a button the host makes visible again is hidden once more on the next
 * layout pass.
 */
package ps.reso.instaeclipse.mods.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import instagram.features.direct.fragment.sharesheet.DirectShareSheetFragment;
import ps.reso.instaeclipse.HostActivity;
import ps.reso.instaeclipse.ModuleHost;

@RunWith(RobolectricTestRunner.class)
public class ShareSheetCleanupHookTest {

    @Test
    public void groupControlsOfTheShareSheetStayHidden() throws Throwable {
        RuntimeEnvironment.getApplication().getSharedPreferences("instaeclipse_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("hideShareCreateGroup", true).commit();
        ModuleHost host = ModuleHost.start();
        HostActivity act = Robolectric.buildActivity(HostActivity.class).setup().get();
        LinearLayout sheet = new LinearLayout(act);
        View createGroup = child(sheet, "direct_private_share_create_group_button");
        View sendToGroup = child(sheet, "direct_send_to_group_button_vertical");
        View recipient = child(sheet, "row_recipient_container");
        act.setContentView(sheet);

        // Calls onViewCreated the way the host would, with a new fragment, the sheet as its view
        // and no saved state.
        host.call(DirectShareSheetFragment.class.getMethod("onViewCreated", View.class, Bundle.class),
                new DirectShareSheetFragment(), sheet, null);

        assertEquals(View.GONE, createGroup.getVisibility());
        assertEquals(View.GONE, sendToGroup.getVisibility());
        // A row with neither group control id keeps its visibility.
        assertEquals(View.VISIBLE, recipient.getVisibility());

        // The host shows the button again when it rebinds the sheet; the next layout hides it.
        sendToGroup.setVisibility(View.VISIBLE);
        // Draining the main looper runs the layout pass that hides the button again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, sendToGroup.getVisibility());
    }

    private static View child(LinearLayout parent, String idName) {
        View v = new View(parent.getContext());
        v.setId(HostActivity.id(idName));
        parent.addView(v, 40, 40);
        return v;
    }
}
