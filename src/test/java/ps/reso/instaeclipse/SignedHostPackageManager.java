/*
 * Shadow that answers hasSigningCertificate with true for com.instagram.android, whatever
 * certificate bytes and type are passed, and with false for every other package name. A signer
 * check on the host package therefore passes in tests, while the same check on any other package
 * fails.
 */
package ps.reso.instaeclipse;

import android.app.ApplicationPackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The platform's answer that the installed com.instagram.android carries the host signer the
 * companion pins; Robolectric installs packages without signing certificates.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedHostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        return "com.instagram.android".equals(packageName);
    }
}
