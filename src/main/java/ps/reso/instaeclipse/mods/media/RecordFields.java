/*
 * Computes hashCode and toString values for record-like classes from an array of field values.
 */
package ps.reso.instaeclipse.mods.media;

import java.util.Arrays;

public final class RecordFields {
    /**
     * This combines the hash of the field values times 31 with the class hash.
     */
    public static int hashFields(Class type, Object[] values) {
        // For example, values {1} with class hash h give (31 + 1) * 31 + h = 992 + h.
        return (Arrays.hashCode(values) * 31) + type.hashCode();
    }

    /**
     * The field names are split on ';', and an empty string gives "Name[]". values needs at least one
     * value per name.
     */
    public static String describeFields(Object[] values, Class type, String names) {
        String[] split;
        if (names.length() == 0) {
            split = new String[0];
        } else {
            // For example, names "a;b" with values {1, 2} give "Type[a=1, b=2]".
            split = names.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName());
        sb.append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
