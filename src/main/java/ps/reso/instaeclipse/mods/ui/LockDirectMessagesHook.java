/*
 * Gates the module's locks behind a passcode and, where available, a biometric. checkPass compares
 * an entered code with FeatureFlags.lockDirectPasscode and counts failures, and lockoutSecondsLeft
 * and failureText report a running lockout. canAuthenticate and promptBiometric offer the system
 * biometric prompt. failures and lockedUntil are shared static state, read and written only under
 * the class lock by the two synchronized methods; dp and hideKeyboard are small package-visible
 * helpers.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * The passcode behind the module's locks (lockDirectPasscode). Wrong codes are counted, and after
 * MAX_FAILURES in a row every check fails for LOCKOUT_MS, so a code cannot be found by trying.
 */
public final class LockDirectMessagesHook {

    private static final String TAG = "(IE|Lock) ";
    private static final int MAX_FAILURES = 5;
    private static final long LOCKOUT_MS = 30_000L;

    /**
     * Counts wrong codes in a row. It is reset by a success and when a lockout starts, so it stays
     * below MAX_FAILURES.
     */
    private static int failures;
    /** elapsedRealtime until which every check fails; 0 = no lockout. */
    private static long lockedUntil;

    private LockDirectMessagesHook() {}

    /**
     * Converts dp to pixels rounding to nearest, e.g. 14 dp at density 2.75 is 38.5, giving 39 px.
     */
    static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Whether the entered code is the stored one; false without a code and during a lockout. */
    static synchronized boolean checkPass(String entered) {
        // During a lockout the code is not compared and no failure is counted, so even the right
        // code fails until time runs out.
        if (lockoutSecondsLeft() > 0) return false;
        String stored = FeatureFlags.lockDirectPasscode;
        // An unset or empty stored code never matches, so with no passcode every attempt counts as
        // a failure.
        if (stored != null && !stored.isEmpty() && stored.equals(entered)) {
            failures = 0;
            return true;
        }
        // E.g. the fifth wrong code in a row starts a 30 s lockout and restarts the count, so five
        // more wrong codes are needed for the next lockout.
        if (++failures >= MAX_FAILURES) {
            failures = 0;
            // elapsedRealtime counts from boot and keeps running in sleep, so changing the wall
            // clock does not shorten the lockout. The value lives only in this static field, so a
            // new process starts with no lockout.
            lockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MS;
            ModuleLog.line(TAG + "⚠️ " + MAX_FAILURES + " wrong passcodes, locked out");
        }
        return false;
    }

    /** Seconds left of the lockout, rounded up; 0 when none runs. */
    static synchronized long lockoutSecondsLeft() {
        long left = lockedUntil - SystemClock.elapsedRealtime();
        // Rounds up so a running lockout never shows 0; e.g. 29,001 ms left gives (29,001 + 999) /
        // 1000 = 30, and 1 ms gives 1.
        return left > 0 ? (left + 999) / 1000 : 0;
    }

    static String failureText(Context ctx) {
        return I18n.t(ctx, R.string.ig_lock_try_again_in, lockoutSecondsLeft());
    }

    /** Whether a biometric prompt can succeed here: API 29+ with an enrolled biometric. */
    static boolean canAuthenticate(Context ctx) {
        // The no-argument BiometricManager.canAuthenticate() exists only from API 29, so older
        // devices answer false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        BiometricManager bm = ctx.getSystemService(BiometricManager.class);
        return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Runs onSuccess on the main thread once a biometric is accepted; failure and cancel do nothing. */
    static void promptBiometric(Activity activity, Runnable onSuccess) {
        try {
            // The framework requires a negative button when device credentials are not allowed, so
            // an empty listener is supplied. Any failure in building or showing the prompt is only
            // logged.
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(I18n.t(activity, R.string.ig_locked_coll_title))
                    .setNegativeButton(I18n.t(activity, R.string.ig_dialog_cancel),
                            activity.getMainExecutor(), (d, w) -> { })
                    .build();
            // The CancellationSignal is not kept, so the prompt cannot be cancelled from here.
            // Only onAuthenticationSucceeded is overridden; error and failure keep the empty
            // defaults.
            prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            onSuccess.run();
                        }
                    });
        } catch (Throwable t) {
            ModuleLog.line(TAG + "biometric: " + t);
        }
    }
}
