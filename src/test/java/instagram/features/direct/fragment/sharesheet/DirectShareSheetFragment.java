/*
 * Its onViewCreated does nothing, so any effect a test sees after calling it comes from a hook on
 * this class.
 */
package instagram.features.direct.fragment.sharesheet;

import android.os.Bundle;
import android.view.View;

/** Stands in for the host's share sheet fragment, the class ShareSheetCleanupHook hooks by name. */
public class DirectShareSheetFragment {
    public void onViewCreated(View view, Bundle savedInstanceState) {}
}
