package ps.reso.instaeclipse;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Lets ResultReceiver run its own code: Robolectric's shadow delivers send() to the receiving copy
 * itself, so a receiver that crossed a Parcel (as module replies do) never reached its origin.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
}
