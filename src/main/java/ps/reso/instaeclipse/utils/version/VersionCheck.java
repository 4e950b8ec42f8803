/*
 * Immutable pairing of a latest-version string with an update URL, both fixed by the constructor
 * and read back through two getters.
 */
package ps.reso.instaeclipse.utils.version;

public class VersionCheck {
    private final String latest_version;
    private final String update_url;

    public VersionCheck(String latest_version, String update_url) {
        this.latest_version = latest_version;
        this.update_url     = update_url;
    }

    public String getLatestVersion() { return latest_version; }
    public String getUpdateUrl()     { return update_url; }
}
