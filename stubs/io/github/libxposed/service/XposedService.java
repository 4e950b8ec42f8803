// Stand-in for the libxposed service's XposedService (the framework's side in the companion app,
// which no registry here serves): only the members this project calls. Remote preferences live in
// the same store that the API stand-in reads in the host.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.api.StandInXposed;

public final class XposedService {

    XposedService() {}

    public SharedPreferences getRemotePreferences(String group) {
        return StandInXposed.remotePreferences(group);
    }

    /**
     * These values are fixed here, while the real service reports the running framework's name and
     * versions.
     */
    public String getFrameworkName() {
        return "stand-in";
    }

    public String getFrameworkVersion() {
        return "1.0";
    }

    public int getApiVersion() {
        return 101;
    }
}
