package ps.reso.instaeclipse.mods.media;

import java.util.Arrays;

public final /* synthetic */ class MediaInfo$$ExternalSyntheticBackport0 {
    /**
     * This combines the hash of the field values times 31 with the class hash.
     */
    public static /* synthetic */ int hashFields(Class objectClass, Object[] objArr) {
        return (Arrays.hashCode(objArr) * 31) + objectClass.hashCode();
    }

    /**
     * Names come from str split on ';', and an empty str gives "Name[]". objArr needs at least one
     * value per name.
     */
    public static /* synthetic */ String describeFields(Object[] objArr, Class cls, String str) {
        String[] split;
        if (str.length() == 0) {
            split = new String[0];
        } else {
            split = str.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName());
        sb.append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
