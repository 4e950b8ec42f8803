/*
 * Forwards both Toast.makeText overloads unchanged, so callers create toasts through one class and
 * still call show themselves.
 */
package ps.reso.instaeclipse.utils.toast;

import android.content.Context;
import android.widget.Toast;

/** The module's toasts; one place so every caller shows them the same way. */
public final class IeToast {

    private IeToast() {}

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
