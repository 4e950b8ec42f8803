/*
 * Checks that the lookup cache file is tied to a host build id. An init with no file yet, or with
 * a different id, makes the cache invalid. Entries saved under one id load back after another init
 * with the same id, and after a build change they load as null.
 */
package ps.reso.instaeclipse.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DexKitCacheTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void cacheHoldsAcrossLaunchesOfOneHostBuildOnly() throws Exception {
        File file = new File(dir.getRoot(), "cache.json");
        ClassLoader cl = getClass().getClassLoader();
        Method m = String.class.getMethod("regionMatches", int.class, String.class, int.class, int.class);

        DexKitCache.init(file, "build-1");
        // No file exists yet, so the cache is not valid.
        assertFalse(DexKitCache.isCacheValid());
        DexKitCache.saveMethod("M", m);
        DexKitCache.saveMethods("Empty", Collections.emptyList());
        DexKitCache.saveString("S", "field");

        // Reading the same file under the same build id is what a second launch looks like.
        DexKitCache.init(file, "build-1");
        assertTrue(DexKitCache.isCacheValid());
        assertEquals(m, DexKitCache.loadMethod("M", cl));
        List<Method> empty = DexKitCache.loadMethods("Empty", cl);
        // A saved empty list loads as empty, while a key that was never saved loads as null.
        assertTrue(empty != null && empty.isEmpty());
        assertNull(DexKitCache.loadMethods("Absent", cl));
        assertEquals("field", DexKitCache.loadString("S"));

        DexKitCache.init(file, "build-2");
        assertFalse(DexKitCache.isCacheValid());
        // After the build id changes, stored entries load as null.
        assertNull(DexKitCache.loadMethod("M", cl));
    }
}
