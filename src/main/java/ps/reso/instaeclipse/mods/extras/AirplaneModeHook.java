package ps.reso.instaeclipse.mods.extras;

import android.net.ConnectivityManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XC_MethodReplacement;
import ps.reso.instaeclipse.xposedcompat.XposedBridge;

/**
 * Airplane mode for the host alone: while on, the host sees no network and its sockets refuse to
 * connect. The hooks exist only while the flag is on, so apply() switches it at once either way.
 */
public final class AirplaneModeHook {

    private static final List<XC_MethodHook.Unhook> HOOKS = new ArrayList<>();

    private AirplaneModeHook() {}

    /** Brings the hooks in line with FeatureFlags.airplaneMode. */
    public static synchronized void apply() {
        boolean on = FeatureFlags.airplaneMode;
        if (on == !HOOKS.isEmpty()) return;
        if (!on) {
            for (XC_MethodHook.Unhook u : HOOKS) u.unhook();
            HOOKS.clear();
            ModuleLog.line("(IE|Airplane) off");
            return;
        }
        try {
            HOOKS.add(XposedBridge.hookMethod(ConnectivityManager.class.getMethod("getActiveNetwork"),
                    XC_MethodReplacement.DO_NOTHING));
            HOOKS.add(XposedBridge.hookMethod(ConnectivityManager.class.getMethod("getActiveNetworkInfo"),
                    XC_MethodReplacement.DO_NOTHING));
            Method connect = Socket.class.getMethod("connect", SocketAddress.class, int.class);
            HOOKS.add(XposedBridge.hookMethod(connect, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    param.setThrowable(new IOException("airplane mode"));
                }
            }));
            ModuleLog.line("(IE|Airplane) on");
        } catch (Throwable t) {
            ModuleLog.line("(IE|Airplane) ❌ " + t);
        }
    }
}
