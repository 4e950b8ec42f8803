/*
 * Converts text one UTF-16 char at a time. ASCII letters and digits map to a styled code point,
 * and every other char is copied through unchanged, so surrogate pairs already in the text stay
 * intact. Styles 1 to 8 use a MATH row of start code points with exceptions from HOLES. Style 9
 * uses circled code points, and style 10 maps only lowercase letters through SMALL_CAPS.
 */
package ps.reso.instaeclipse.utils.text;

/**
 * Unicode letter styles for text typed into the host. Only ASCII letters and digits are mapped;
 * everything else is left as it is, so emoji and punctuation survive a conversion.
 */
public final class FancyText {

    /** Style names, index = style number; 0 is plain, which converts nothing. */
    public static final String[] NAMES = {"Plain", "Bold", "Italic", "Bold italic", "Script",
            "Fraktur", "Double-struck", "Monospace", "Sans bold", "Circled", "Small caps"};

    /**
     * Per mathematical style: the code points of A, a and 0 (0 = digits stay plain). The rows
     * follow NAMES from index 1.
     */
    private static final int[][] MATH = {
            {0x1D400, 0x1D41A, 0x1D7CE},
            {0x1D434, 0x1D44E, 0},
            {0x1D468, 0x1D482, 0},
            {0x1D49C, 0x1D4B6, 0},
            {0x1D504, 0x1D51E, 0},
            {0x1D538, 0x1D552, 0x1D7D8},
            {0x1D670, 0x1D68A, 0x1D7F6},
            {0x1D5D4, 0x1D5EE, 0x1D7EC},
    };

    /**
     * Letters that Unicode had encoded before the mathematical block, which leaves a hole at their
     * place in the run: pairs of ASCII letter and its older code point, per MATH row.
     */
    private static final String[] HOLES = {
            "",
            "h\u210E",
            "",
            "B\u212CE\u2130F\u2131H\u210BI\u2110L\u2112M\u2133R\u211Be\u212Fg\u210Ao\u2134",
            "C\u212DH\u210CI\u2111R\u211CZ\u2128",
            "C\u2102H\u210DN\u2115P\u2119Q\u211AR\u211DZ\u2124",
            "",
            "",
    };

    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀsᴛᴜᴠᴡxʏᴢ";

    private FancyText() {}

    /** The text in the given style; style 0 (or one out of range) returns it unchanged. */
    public static String convert(String text, int style) {
        if (text == null || style <= 0 || style >= NAMES.length) return text;
        // Math styles produce supplementary code points of two chars each, hence the doubled
        // capacity.
        StringBuilder out = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // appendCodePoint writes a supplementary result as a surrogate pair, and a surrogate
            // passed through as a char is written back as it was.
            out.appendCodePoint(map(c, style));
        }
        return out.toString();
    }

    private static int map(char c, int style) {
        boolean upper = c >= 'A' && c <= 'Z', lower = c >= 'a' && c <= 'z', digit = c >= '0' && c <= '9';
        if (!upper && !lower && !digit) return c;
        if (style == 9) { // circled: ① to ⑨ then ⓪, which sits apart
            // Example: 'C' gives 0x24B6 + 2 = 0x24B8.
            if (upper) return 0x24B6 + c - 'A';
            if (lower) return 0x24D0 + c - 'a';
            // Digits 1 to 9 run from 0x2460, so '3' gives 0x2462; '0' has its own code point.
            return c == '0' ? 0x24EA : 0x2460 + c - '1';
        }
        // Uppercase letters and digits stay as they are; SMALL_CAPS is indexed by the letter's
        // offset from 'a'.
        if (style == 10) return lower ? SMALL_CAPS.charAt(c - 'a') : c;
        int[] base = MATH[style - 1];
        // HOLES is checked first, so a letter with an older code point never maps into the hole in
        // the run.
        String holes = HOLES[style - 1];
        for (int i = 0; i < holes.length(); i += 2) {
            if (holes.charAt(i) == c) return holes.charAt(i + 1);
        }
        // Example for style 1: 'C' gives 0x1D400 + 2 = 0x1D402.
        if (upper) return base[0] + c - 'A';
        if (lower) return base[1] + c - 'a';
        // A row with 0 for digits leaves digits plain.
        return base[2] == 0 ? c : base[2] + c - '0';
    }
}
