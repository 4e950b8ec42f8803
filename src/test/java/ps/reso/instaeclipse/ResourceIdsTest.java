/*
 * For every field of every nested R class, looks up the same type and name in the runtime resource
 * table. Where the name resolves, the id found must equal the R.java value; the two are compared
 * as hex so a failure shows readable numbers. Names the table lacks are skipped rather than
 * failed.
 */
package ps.reso.instaeclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The module reads its own resources by R.java's numbers inside the host, so aapt must keep them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyDefinedResourceHasItsRJavaId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                String kind = type.getSimpleName();
                // Styles keep their dots in the table; R.java spells them with underscores.
                int found = res.getIdentifier(f.getName(), kind, "ps.reso.instaeclipse");
                // Second try with dots for underscores, so a field named Theme_App is looked up as
                // Theme.App.
                if (found == 0) {
                    found = res.getIdentifier(f.getName().replace('_', '.'), kind, "ps.reso.instaeclipse");
                }
                if (found != 0) {
                    // The message names the resource as kind/name, for example string/app_name, so
                    // a failure says which entry moved.
                    assertEquals(kind + "/" + f.getName(), Integer.toHexString(f.getInt(null)),
                            Integer.toHexString(found));
                    defined++;
                }
            }
        }
        // Fails a run where no name resolved at all, which would otherwise pass without a single
        // comparison.
        assertTrue(defined > 0);
    }
}
