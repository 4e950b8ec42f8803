package ps.reso.instaeclipse;

import android.app.Application;

import ps.reso.instaeclipse.utils.core.RemotePrefsMirror;

/** The companion's process start. */
public class CompanionApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Under libxposed the module reads the companion's settings from this mirror.
        RemotePrefsMirror.start(this);
    }
}
