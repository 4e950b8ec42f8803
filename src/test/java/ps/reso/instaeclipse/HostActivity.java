package ps.reso.instaeclipse;

import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * An Activity of the host for tests. The hooks find the host's views by id name
 * (getIdentifier(name, "id", package)); these resources answer every such name the way the host's
 * own do, each name with a number of its own, and answer the module's resources as usual.
 */
public class HostActivity extends FragmentActivity {

    private static final Map<String, Integer> IDS = new HashMap<>();

    private Resources resources;

    /** The id the host gives the view name. */
    public static synchronized int id(String name) {
        Integer id = IDS.get(name);
        // The first new name gets 0x7e000001, the next 0x7e000002, and so on. The map is never
        // cleared, so a name keeps its number from then on.
        if (id == null) IDS.put(name, id = 0x7e000001 + IDS.size());
        return id;
    }

    @Override
    public Resources getResources() {
        // The wrapper is built once, on first use, and every later call returns that same object.
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String pkg) {
                    int own = super.getIdentifier(name, type, pkg);
                    // A real resource always wins. A non-id name the table lacks still answers 0,
                    // so missing strings or layouts read as absent.
                    return own != 0 || !"id".equals(type) ? own : id(name);
                }
            };
        }
        return resources;
    }
}
