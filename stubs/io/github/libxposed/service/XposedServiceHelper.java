// Stand-in for the libxposed service's XposedServiceHelper (the framework's side in the companion
// app, which no registry here serves): the stand-in framework is always present, so a listener is
// bound at once.
package io.github.libxposed.service;

public final class XposedServiceHelper {

    private XposedServiceHelper() {}

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    public static void registerListener(OnServiceListener listener) {
        // This never calls onServiceDied, which the library calls when the framework's service
        // goes away.
        listener.onServiceBind(new XposedService());
    }
}
