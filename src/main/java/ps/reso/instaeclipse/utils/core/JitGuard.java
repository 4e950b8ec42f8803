/*
 * Logs the first call of each hooked member once, so the framework log shows which hooks fired.
 * FIRED lives as long as the process, every thread shares it, and tick never throws.
 */
package ps.reso.instaeclipse.utils.core;

import java.lang.reflect.Member;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * Called first in hook callbacks. Once the runtime compiles and inlines a hot host method into its
 * callers, its hook stops firing without any error; recording the first call of each hooked member
 * in the framework log shows which hooks did fire, so a silent one can be told apart. After the
 * first call it costs one set lookup.
 */
public final class JitGuard {

    private static final Set<Member> FIRED = ConcurrentHashMap.newKeySet();

    private JitGuard() {}

    public static void tick(Member member) {
        try {
            // add returns true only for the first insertion, so when two threads race on a new
            // member only one logs.
            if (member != null && FIRED.add(member)) {
                ModuleLog.probe("(InstaEclipse) first call of " + member.getDeclaringClass().getName()
                        + "." + member.getName());
            }
        } catch (Throwable ignored) {
            // Never disturb the hook that called.
        }
    }
}
