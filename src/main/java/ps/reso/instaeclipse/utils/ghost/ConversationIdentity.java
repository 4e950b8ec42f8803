/*
 * Validates decimal id strings and extracts a thread id from a key's text form; both accept only 1
 * to 64 digits with no leading zero.
 */
package ps.reso.instaeclipse.utils.ghost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small pure helpers for validating decoded Instagram conversation identity. */
public final class ConversationIdentity {
    private ConversationIdentity() {}

    public static boolean validId(String id) {
        return id != null && id.matches("[1-9][0-9]{0,63}");
    }

    public static String fromKeyDescription(String description) {
        if (description == null || description.length() > 512) return null;
        // Only an exact whole-string match counts, e.g. "DirectThreadKey{mThreadId='42',
        // mThreadV2Id='x'}" yields "42"; other text, or text over 512 characters, yields null.
        Matcher matcher = Pattern.compile(
                "^DirectThreadKey\\{mThreadId='([1-9][0-9]{0,63})', mThreadV2Id='[^']*'\\}$")
                .matcher(description);
        return matcher.matches() ? matcher.group(1) : null;
    }
}
