package ps.reso.instaeclipse.mods.feed;

import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import ps.reso.instaeclipse.Xposed.Module;
import ps.reso.instaeclipse.utils.core.DexKitCache;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/** Reads the feed's Media models; the like hooks ask it whether a post is already liked. */
public final class HideSuggestedFeedItemsHook {

    private static final String MEDIA = "com.instagram.feed.media.Media";
    private static final String LIKED_KEY = "FeedMedia_has_liked";

    /** Media's no-arg getter of "has_liked"; looked up once, on the first question. */
    private static volatile Method likedGetter;
    private static volatile boolean looked;

    private HideSuggestedFeedItemsHook() {}

    /** Whether the viewer has liked this Media; false when unknown. Never throws. */
    public static boolean isLiked(Object media) {
        try {
            Method getter = likedGetter(media.getClass().getClassLoader());
            return getter != null && Boolean.TRUE.equals(getter.invoke(media));
        } catch (Throwable t) {
            return false;
        }
    }

    private static synchronized Method likedGetter(ClassLoader cl) {
        if (looked) return likedGetter;
        looked = true;
        Method m = DexKitCache.loadMethod(LIKED_KEY, cl);
        if (m == null) {
            // The key is used either as a string or, in generated models, as its hash code.
            for (MethodMatcher matcher : new MethodMatcher[]{
                    MethodMatcher.create().usingEqStrings(List.of("has_liked")),
                    MethodMatcher.create().usingNumbers("has_liked".hashCode())}) {
                for (MethodData md : DexKitQueryCache.findMethod(Module.dexKitBridge, FindMethod.create()
                        .matcher(matcher.declaredClass(MEDIA).paramCount(0)))) {
                    if (!md.isMethod() || Modifier.isStatic(md.getModifiers())) continue;
                    String type = md.getReturnTypeName();
                    if (!"boolean".equals(type) && !"java.lang.Boolean".equals(type)) continue;
                    try {
                        m = md.getMethodInstance(cl);
                        break;
                    } catch (Throwable ignored) {
                        // Next candidate.
                    }
                }
                if (m != null) break;
            }
            if (m != null) DexKitCache.saveMethod(LIKED_KEY, m);
        }
        if (m != null) m.setAccessible(true);
        ModuleLog.line("(IE|Feed) has_liked getter " + (m != null ? m.getName() : "not found"));
        return likedGetter = m;
    }
}
