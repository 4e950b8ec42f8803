/*
 * Orders version strings numerically, component by component, with a comparator-style negative,
 * zero or positive result; parse turns each string into an int array, and compare walks the two
 * arrays.
 */
package ps.reso.instaeclipse.utils.version;

public final class VersionComparator {

    private VersionComparator() {}

    public static int compare(String a, String b) {
        int[] pa = parse(a);
        int[] pb = parse(b);
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // A missing component counts as 0, so "1.2" equals "1.2.0" and sorts before "1.2.1".
            int xa = i < pa.length ? pa[i] : 0;
            int xb = i < pb.length ? pb[i] : 0;
            if (xa != xb) return Integer.compare(xa, xb);
        }
        return 0;
    }

    private static int[] parse(String raw) {
        if (raw == null) return new int[0];
        String s = raw.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);

        // Only the leading run of digits and dots is kept, so "v1.4.2-beta" parses as 1, 4, 2.
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '.' || Character.isDigit(c))) { end = i; break; }
        }
        s = s.substring(0, end);
        if (s.isEmpty()) return new int[0];

        String[] parts = s.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // An empty part, as in "1..2", reads as 0, as does a part too large for int.
                out[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }
}
