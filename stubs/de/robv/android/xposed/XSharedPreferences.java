// Stand-in for the legacy Xposed framework's XSharedPreferences (the host program, which no registry
// here serves): reads another package's preferences file. Here both packages share one process, so
// it opens that package's context and reads the file through it.
package de.robv.android.xposed;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public final class XSharedPreferences {

    private final String packageName;
    private final String prefFileName;
    private Map<String, ?> values = Collections.emptyMap();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    public synchronized void reload() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Context ctx = packageName.equals(app.getPackageName())
                    ? app : app.createPackageContext(packageName, 0);
            // Reads through the package's context and turns any failure into an empty map, while
            // Xposed reads the file straight from that package's data directory.
            values = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).getAll();
        } catch (Throwable t) {
            values = Collections.emptyMap();
        }
    }

    public synchronized Map<String, ?> getAll() {
        return values;
    }
}
