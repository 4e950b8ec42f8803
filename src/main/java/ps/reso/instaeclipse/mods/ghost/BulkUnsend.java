/*
 * Adds a selection mode to an Instagram chat screen so the user can pick several of their own
 * messages and unsend them in one batch. install uses DexKit to find an instance method that
 * returns a ListenableFuture and takes a message ref and a DirectThreadKey, plus a constructor
 * that builds that ref from (message, threadKey). onLookup records a cache object, and show walks
 * object graphs from it by reflection to reach the interactor instance, the UserSession and a
 * thread key. show then lays a transparent Overlay and a bottom bar over the activity's message
 * list: taps toggle rows judged to be the user's own, and drags are forwarded to the list. The
 * action button closes the overlay, and a background thread calls the unsend method once per
 * message, recording id-like strings in OWN_IDS so isOwnUnsend can recognise them later.
 */
package ps.reso.instaeclipse.mods.ghost;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.ui.theme.IgThemeEngine;
import ps.reso.instaeclipse.utils.core.DexKitQueryCache;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * Select several of YOUR OWN DMs in Instagram's chat list and unsend
 * them in one go. Unsend is per-message and only possible for its sender.
 */
public final class BulkUnsend {

    /**
     * Prefix for every ModuleLog line written by this class.
     */
    private static final String TAG = "(IE|BulkUnsend) ";

    // Unsend interactor method (messageRef, DirectThreadKey) and the message-ref constructor.
    // `lastCache` is set via onLookup; `messageClass` is the message model class.
    private static volatile Object lastCache;
    /**
     * Stays null until install finds a match; it is invoked on ctx.sender with (ref, threadKey),
     * so it must be an instance method.
     */
    private static Method unsendMethod;
    /**
     * Two-argument (message class, DirectThreadKey) constructor of a subclass of unsendMethod's
     * first parameter type.
     */
    private static Constructor<?> refCtor;
    /**
     * Also used by messageOf to recognise message objects while walking a list row's object graph.
     */
    private static Class<?> messageClass;
    // Ids of messages we unsent ourselves.
    private static final Set<String> OWN_IDS = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BulkUnsend() {
    }

    // ── Install ───────────────────────────────────────────────────────────

    /** True once the DexKit discovery for the unsend machinery has succeeded. */
    public static boolean ready() {
        // Needs all three members; install returns early on any failed step, so a partial
        // discovery keeps this false and show refuses to open.
        return unsendMethod != null && refCtor != null && messageClass != null;
    }

    /**
     * Keeps the latest non-null argument and ignores null, so an earlier cache survives; the field
     * is volatile, so a write from another thread is seen by show.
     */
    public static void onLookup(Object manager) {
        if (manager != null) lastCache = manager;
    }

    /** True if we deleted {@code id}'s message ourselves (we issued the unsend). */
    public static boolean isOwnUnsend(String id) {
        // Null-safe; OWN_IDS is a synchronized set because the background unsend thread adds to it
        // while other callers read it.
        return id != null && OWN_IDS.contains(id);
    }

    /** Discovers the unsend method and the message-ref constructor via DexKit. */
    public static void install(DexKitBridge bridge, ClassLoader cl, Class<?> msgClass) {
        // Assigned before the null check, so a null argument also clears messageClass and keeps
        // ready() false.
        messageClass = msgClass;
        if (msgClass == null) {
            ModuleLog.line(TAG + "❌ no message class");
            return;
        }
        try {
            // A missing class throws here, and the outer catch logs it as an install failure.
            Class<?> tkClass = cl.loadClass(DTK);

            // 1) A ListenableFuture-returning instance method (ref, DirectThreadKey) invoked
            //    from the class that uses the "DirectUnsendMessageInteractor" string.
            for (MethodData anchor : DexKitQueryCache.findMethod(bridge,
                    FindMethod.create().matcher(MethodMatcher.create()
                            .usingStrings("DirectUnsendMessageInteractor")))) {
                // The string only marks the anchor class; the wanted method is found among the
                // calls made by the methods that class declares.
                String anchorClass = anchor.getClassName();
                for (MethodData declared : DexKitQueryCache.findMethod(bridge,
                        FindMethod.create().matcher(MethodMatcher.create().declaredClass(anchorClass)))) {
                    // Scans the callees of each declared method, not the declared methods
                    // themselves.
                    for (MethodData m : declared.getInvokes()) {
                        // Matched by type name, so no class from Guava needs to be loaded.
                        if (!"com.google.common.util.concurrent.ListenableFuture"
                                .equals(m.getReturnTypeName())) continue;
                        List<String> p = m.getParamTypeNames();
                        // Exactly two parameters with DirectThreadKey second; the first
                        // parameter's type is taken later as the ref base class.
                        if (p.size() != 2 || !DTK.equals(p.get(1))) continue;
                        try {
                            Method jm = m.getMethodInstance(cl);
                            // Static candidates are skipped because the call needs the interactor
                            // instance as its receiver.
                            if (Modifier.isStatic(jm.getModifiers())) continue;
                            unsendMethod = jm;
                            break;
                        } catch (Throwable ignored) {
                        }
                    }
                    if (unsendMethod != null) break;
                }
                if (unsendMethod != null) break;
            }
            if (unsendMethod == null) {
                ModuleLog.line(TAG + "❌ unsend method not found");
                return;
            }
            // The method may be non-public; this lets the background thread's invoke reach it.
            unsendMethod.setAccessible(true);

            // 2) The "message ref" subclass of the 1st param: (message, threadKey).
            Class<?> refBase = unsendMethod.getParameterTypes()[0];
            // Labelled so that the first matching constructor ends both loops at once.
            outer:
            for (ClassData c : DexKitQueryCache.findClass(bridge,
                    FindClass.create().matcher(ClassMatcher.create().superClass(refBase.getName())))) {
                // An exception while loading one subclass reaches the outer catch and ends the
                // whole install.
                Class<?> sub = c.getInstance(cl);
                for (Constructor<?> k : SafeReflect.constructors(sub)) {
                    Class<?>[] pt = k.getParameterTypes();
                    // Compares classes by identity, so a constructor that declares a supertype of
                    // the message class does not match.
                    if (pt.length == 2 && pt[0] == msgClass && pt[1] == tkClass) {
                        refCtor = k;
                        break outer;
                    }
                }
            }
            if (refCtor == null) {
                ModuleLog.line(TAG + "❌ message ref not found");
                return;
            }
            refCtor.setAccessible(true);

            // Reached only when both the method and the constructor were found.
            FeatureStatusTracker.setHooked("BulkUnsend");
            ModuleLog.line(TAG + "✅ unsend=" + unsendMethod.getDeclaringClass().getName() + "."
                    + unsendMethod.getName() + " ref=" + refCtor.getDeclaringClass().getName());
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ install: " + t);
        }
    }

    // ── Context resolution ────────────────────────────────────────────────

    private static final String DTK = "com.instagram.model.direct.DirectThreadKey";
    /**
     * Compared by class name string, so no Class object for it needs to be loaded.
     */
    private static final String SESSION = "com.instagram.common.session.UserSession";

    /**
     * owner is the object whose field or accessor produced candidate; returning true stops the
     * whole walk.
     */
    private interface Visit {
        boolean accept(Object owner, Object candidate);
    }

    /** Finds the unsend interactor, the user session and the thread key reachable from {@code cache}. */
    private static Ctx resolve(Object cache) {
        // Any field may remain null; show checks sender, and the unsend loop falls back to, or
        // skips over, a missing threadKey.
        Ctx ctx = new Ctx();
        // Any instance of this class, or of a subclass, found in the graph becomes the receiver of
        // the unsend call.
        Class<?> senderClass = unsendMethod.getDeclaringClass();
        // A one-element array because the lambda cannot assign a local variable.
        final Object[] holder = new Object[1];
        // The interactor and the object that holds it.
        walk(cache, 4, (owner, v) -> {
            if (senderClass.isInstance(v)) {
                holder[0] = owner;
                ctx.sender = v;
                return true;
            }
            return false;
        });
        // With no interactor found, the empty ctx makes show report the feature as unavailable.
        if (holder[0] == null) return ctx;
        // Session and thread key near the interactor's holder.
        walk(holder[0], 3, (owner, v) -> {
            if (ctx.session == null && SESSION.equals(v.getClass().getName())) ctx.session = v;
            if (ctx.threadKey == null && DTK.equals(v.getClass().getName())) ctx.threadKey = v;
            return ctx.session != null && ctx.threadKey != null;
        });
        // Fall back to a UserSession field on the interactor itself.
        if (ctx.session == null) {
            // Each matching field overwrites ctx.session, so the last one read wins, even when its
            // value is null.
            for (Field f : SafeReflect.fields(ctx.sender.getClass())) {
                if (!SESSION.equals(f.getType().getName())) continue;
                try {
                    f.setAccessible(true);
                    ctx.session = f.get(ctx.sender);
                } catch (Throwable ignored) {
                }
            }
        }
        return ctx;
    }

    /**
     * Bounded BFS over reference fields. Only descends into fields of {@code X.}/{@code com.instagram.}/
     * {@code androidx.recyclerview.} classes, skipping bare {@code java.*}/{@code android.*}.
     * Stops early when the visitor returns true.
     */
    private static void walk(Object start, int maxDepth, Visit visitor) {
        // Defaults the cap to 3000 distinct visited objects.
        walk(start, maxDepth, 3000, visitor);
    }

    private static void walk(Object start, int maxDepth, int cap, Visit visitor) {
        // Identity-based, so objects with custom equals are tracked separately and reference
        // cycles end.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        // Each queue entry is an {object, depth} pair.
        queue.add(new Object[]{start, 0});
        // The cap counts visited objects; the walk may stop with entries still queued.
        while (!queue.isEmpty() && seen.size() < cap) {
            Object[] e = queue.poll();
            Object obj = e[0];
            int depth = (int) e[1];
            // Objects at depth maxDepth or deeper are not expanded, though the visitor has already
            // seen them when they were found from their parent. For example, with maxDepth 4 the
            // walk expands depths 0 to 3 and offers depth-4 values without opening them.
            if (obj == null || !seen.add(obj) || depth >= maxDepth) continue;

            Class<?> c = obj.getClass();
            String cn = c.getName();
            // These classes are neither expanded nor asked for accessors, yet the visitor has
            // already been offered them as candidates.
            if (cn.startsWith("java.") || cn.startsWith("android.")) continue;
            // Never descend into a UserSession.
            if (SESSION.equals(cn)) continue;

            // Also follow no-arg get()/getValue() accessors returning Object.
            if (!(obj instanceof View)) {
                // getMethod finds only public methods, including inherited ones; only an exact
                // Object return type qualifies, such as an erased generic holder.
                for (String an : new String[]{"get", "getValue"}) {
                    try {
                        Method am = c.getMethod(an);
                        if (am.getReturnType() == Object.class) {
                            Object out = am.invoke(obj);
                            if (out != null) {
                                // A true answer ends the entire walk, not just this branch.
                                if (visitor.accept(obj, out)) return;
                                queue.add(new Object[]{out, depth + 1});
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Classes outside these prefixes get only the accessor step above, with no field scan.
            if (!(cn.startsWith("X.") || cn.startsWith("com.instagram.")
                    || cn.startsWith("androidx.recyclerview."))) continue;

            // Climbs the superclass chain, stopping at Object or at the first android.* ancestor.
            for (Class<?> cur = c; cur != null && cur != Object.class
                    && !cur.getName().startsWith("android."); cur = cur.getSuperclass()) {
                for (Field f : SafeReflect.fields(cur)) {
                    // Static, primitive and String fields are skipped, and so are null and View
                    // values below.
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType().isPrimitive() || f.getType() == String.class) continue;
                    try {
                        f.setAccessible(true);
                        Object val = f.get(obj);
                        if (val == null || val instanceof View) continue;
                        if (visitor.accept(obj, val)) return;
                        queue.add(new Object[]{val, depth + 1});
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns null on any failure, including a non-String result, which the cast turns into an
     * exception.
     */
    private static String userId(Object session) {
        try {
            return (String) session.getClass().getMethod("getUserId").invoke(session);
        } catch (Throwable t) {
            return null;
        }
    }

    /** True if any String field of {@code message} equals {@code meId}. */
    private static boolean isMine(Object message, String meId) {
        // Without a user id, no message counts as the user's own.
        if (meId == null) return false;
        // Any non-static String field that equals the id counts, at any level of the class chain.
        for (Class<?> c = message.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() != String.class) continue;
                try {
                    f.setAccessible(true);
                    if (meId.equals(f.get(message))) return true;
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Returns the first non-null DirectThreadKey field, checking the concrete class first and then
     * its superclasses.
     */
    private static Object threadKeyOf(Object message) {
        for (Class<?> c = message.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!DTK.equals(f.getType().getName())) continue;
                try {
                    f.setAccessible(true);
                    Object key = f.get(message);
                    if (key != null) return key;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /** Message behind a list row, found by walking from the row's layout params. */
    private static Object messageOf(View row) {
        // A RecyclerView row's LayoutParams holds its ViewHolder, which is why
        // androidx.recyclerview classes are among the walk's allowed prefixes.
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp == null) return null;
        final Object[] found = new Object[1];
        // Runs for every visible row on each overlay draw, so it uses a depth of 5 and a small cap
        // of 300.
        walk(lp, 5, 300, (o, v) -> {
            if (messageClass.isInstance(v)) {
                found[0] = v;
                return true;
            }
            return false;
        });
        return found[0];
    }

    // ── Selection + action ────────────────────────────────────────────────

    private static Selection active;

    /** Enters selection mode, pre-selecting {@code firstMessage} if given. */
    public static void show(Activity act, Object firstMessage) {
        // Does nothing without an activity.
        if (act == null) return;
        // Closes any open selection first, so at most one overlay is shown.
        if (active != null) active.exit();
        // Needs both a successful install and a cache recorded by onLookup.
        if (!ready() || lastCache == null) {
            toast(act, I18n.t(act, R.string.ig_bulk_unsend_unavailable));
            return;
        }
        Ctx ctx = null;
        try {
            // A resolve exception is logged and leaves ctx null, which leads to the unavailable
            // toast below.
            ctx = resolve(lastCache);
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ resolve: " + t);
        }
        // Finds the list's id by resource name in the host package; the result is 0 when no such
        // id exists.
        int listId = act.getResources().getIdentifier(
                "message_list", "id", act.getPackageName());
        View rvView = null;
        if (listId != 0) rvView = act.getWindow().getDecorView().findViewById(listId);
        // The list must be a ViewGroup and currently visible, because the overlay maps its child
        // rows.
        if (ctx == null || ctx.sender == null || !(rvView instanceof ViewGroup)
                || !rvView.isShown()) {
            ModuleLog.line(TAG + "⚠️ resolve: sender=" + (ctx != null && ctx.sender != null)
                    + " list=" + (rvView != null));
            toast(act, I18n.t(act, R.string.ig_bulk_unsend_unavailable));
            return;
        }
        // With no session, me is null, and only the pre-selected message then counts as the user's
        // own.
        String me = ctx.session != null ? userId(ctx.session) : null;
        // The constructor attaches the overlay and bar itself; active is set only after that
        // succeeds.
        active = new Selection(act, (ViewGroup) rvView, ctx, me, firstMessage);
        ModuleLog.line(TAG + "selection mode: me=" + (me != null) + " key=" + (ctx.threadKey != null));
    }

    /**
     * Result of resolve; any of its fields may be null.
     */
    private static final class Ctx {
        Object sender;
        Object session;
        Object threadKey;
    }

    // ── Overlay ───────────────────────────────────────────────────────────

    private static final class Selection {

        /**
         * Fields of one open selection session, living from show until exit.
         */
        final Activity act;
        final ViewGroup rv;
        final Ctx ctx;
        final String me;
        /**
         * Kept in selection order; List.remove and contains compare by equals.
         */
        final List<Object> selected = new ArrayList<>();
        /**
         * Keyed by object identity; it stores the first answer for each message and is never
         * refreshed.
         */
        final IdentityHashMap<Object, Boolean> mineCache = new IdentityHashMap<>();
        final Overlay overlay;
        final LinearLayout bar;
        final TextView go;
        /**
         * Redraws the overlay when the list's rows move and closes the selection when the list
         * goes away.
         */
        final ViewTreeObserver.OnPreDrawListener preDraw;
        /** The observer preDraw was added to; a detached list would hand out a floating one. */
        final ViewTreeObserver observer;
        /**
         * Signature of the last seen row layout, compared on each pre-draw.
         */
        long lastLayout;

        Selection(Activity host, ViewGroup rv, Ctx ctx, String meId, Object firstMessage) {
            this.act = host;
            this.rv = rv;
            this.ctx = ctx;
            this.me = meId;
            // Pre-select the given message.
            if (firstMessage != null) selected.add(firstMessage);
            Resources res = act.getResources();
            // Multiplies all dp sizes below into pixels.
            float d = res.getDisplayMetrics().density;
            // Falls back to a fixed blue when the theme engine has no accent.
            int accent = IgThemeEngine.accentOr(0xFF0095F6);

            overlay = new Overlay(host, this, accent, d);

            bar = new LinearLayout(host);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding((int) (16 * d), (int) (10 * d), (int) (12 * d), (int) (10 * d));
            // Chooses the card, stroke and text colors from the night-mode bits of the
            // configuration.
            boolean dark = (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            GradientDrawable card = new GradientDrawable();
            card.setColor(dark ? 0xFF1C1C1E : 0xFFFFFFFF);
            card.setCornerRadius(22 * d);
            // Stroke is at least 1 px, even on low-density screens.
            card.setStroke(Math.max(1, (int) d), dark ? 0x33FFFFFF : 0x1F000000);
            bar.setBackground(card);
            bar.setElevation(8 * d);

            TextView cancel = new TextView(host);
            cancel.setText(I18n.t(act, R.string.ig_dialog_cancel));
            cancel.setTextSize(15);
            cancel.setTextColor(dark ? 0xFFF5F5F5 : 0xFF111111);
            cancel.setPadding((int) (6 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
            cancel.setOnClickListener(v -> exit());
            // Weight 1 takes the remaining width, which pushes the go button to the right end.
            bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            go = new TextView(host);
            go.setTextSize(15);
            go.setTypeface(Typeface.DEFAULT_BOLD);
            go.setTextColor(Color.WHITE);
            go.setGravity(Gravity.CENTER);
            go.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (10 * d));
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(accent);
            pill.setCornerRadius(20 * d);
            go.setBackground(pill);
            go.setOnClickListener(v -> unsendSelected());
            bar.addView(go);
            // Sets the initial label, including the count when a message was pre-selected.
            updateBar();

            ViewGroup content = act.findViewById(android.R.id.content);
            // The overlay covers the whole content area; the bar is added after it, so the bar
            // sits on top and gets its own taps.
            content.addView(overlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            blp.setMargins((int) (10 * d), 0, (int) (10 * d), (int) (10 * d));
            content.addView(bar, blp);

            // Returning true never blocks drawing; the callback only redraws or closes.
            preDraw = () -> {
                if (!rv.isShown() || !rv.isAttachedToWindow()) {
                    exit();
                    return true;
                }
                // Starts from the child count and folds in each child's top and hash as
                // sig*31+top+hash. Any change in rows or positions, for example a scroll that
                // moves a top from 0 to -40, alters sig and triggers a redraw.
                long sig = rv.getChildCount();
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View ch = rv.getChildAt(i);
                    sig = sig * 31 + ch.getTop() + ch.hashCode();
                }
                if (sig != lastLayout) {
                    lastLayout = sig;
                    overlay.invalidate();
                }
                return true;
            };
            // Stored so that exit removes the listener from this same observer.
            observer = rv.getViewTreeObserver();
            observer.addOnPreDrawListener(preDraw);
        }

        /**
         * A selected message counts as the user's own, so a pre-selected message stays toggleable
         * even without a user id.
         */
        boolean isMine(Object message) {
            Boolean c = mineCache.get(message);
            if (c == null) {
                c = selected.contains(message) || BulkUnsend.isMine(message, me);
                mineCache.put(message, c);
            }
            return c;
        }

        /** Message of the top-most row under {@code ly} (rv-local) if it is MY message, else null. */
        Object messageAt(float lx, float ly) {
            // Checks children from last to first and only by vertical range; lx is not used.
            for (int i = rv.getChildCount() - 1; i >= 0; i--) {
                View row = rv.getChildAt(i);
                if (ly < row.getTop() || ly > row.getBottom()) continue;
                Object msg = BulkUnsend.messageOf(row);
                // The first row containing ly decides the result; if that row is not the user's
                // own, no other row is checked.
                if (msg != null && isMine(msg)) return msg;
                return null;
            }
            return null;
        }

        void toggle(Object message) {
            // List.remove returns false when the item is absent, and then the item is added
            // instead.
            if (!selected.remove(message)) selected.add(message);
            updateBar();
            overlay.invalidate();
        }

        void updateBar() {
            // For example, 3 selected gives the label plus " (3)" at full alpha, while 0 gives no
            // count at half alpha.
            int n = selected.size();
            go.setText(I18n.t(act, R.string.ig_bulk_unsend_go)
                    + (n > 0 ? " (" + n + ")" : ""));
            go.setAlpha(n > 0 ? 1f : 0.5f);
        }

        void unsendSelected() {
            if (selected.isEmpty()) return;
            // Copied before exit tears down the views, so the background thread works on its own
            // list.
            List<Object> victims = new ArrayList<>(selected);
            exit();
            unsendAll(act, ctx, victims);
        }

        /**
         * Can be called more than once: active is cleared only if it still points here, and a
         * listener removal that throws is ignored.
         */
        void exit() {
            if (active == this) active = null;
            try {
                observer.removeOnPreDrawListener(preDraw);
            } catch (Throwable ignored) {
            }
            // Removes both views from whatever parent they have at this point.
            for (View v : new View[]{overlay, bar}) {
                ViewParent pp = v.getParent();
                if (pp instanceof ViewGroup) ((ViewGroup) pp).removeView(v);
            }
        }
    }

    /**
     * A transparent layer over the list that draws selection circles and splits taps from drags.
     */
    private static final class Overlay extends View {
        final Selection sel;
        final float d;
        /**
         * Movement in pixels beyond which a press becomes a drag that is forwarded to the list.
         */
        final int slop;
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint tint = new Paint();
        /**
         * Reused buffers for window locations, so no arrays are allocated on each draw or touch.
         */
        final int[] rvLoc = new int[2];
        final int[] myLoc = new int[2];
        boolean forwarding;
        /**
         * A private copy of the last DOWN, replayed to the list when a drag starts.
         */
        MotionEvent down;

        Overlay(Context ctx, Selection sel, int accent, float d) {
            super(ctx);
            this.sel = sel;
            this.d = d;
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(2 * d);
            ring.setColor(0xCCFFFFFF);
            fill.setColor(accent);
            tick.setColor(Color.WHITE);
            tick.setStyle(Paint.Style.STROKE);
            tick.setStrokeWidth(2.2f * d);
            tick.setStrokeCap(Paint.Cap.ROUND);
            // Keeps the accent's RGB with alpha 0x33 for a light row highlight.
            tint.setColor(0x33000000 | (accent & 0x00FFFFFF));
        }

        /**
         * Left offset of the list inside the overlay, taken from both window locations. For
         * example, a list at window x 0 and an overlay at x 0 give 0.
         */
        private float dx() {
            sel.rv.getLocationInWindow(rvLoc);
            getLocationInWindow(myLoc);
            return rvLoc[0] - myLoc[0];
        }

        /**
         * For example, an overlay at window y 100 and a list at y 250 give dy = 150.
         */
        private float dy() {
            sel.rv.getLocationInWindow(rvLoc);
            getLocationInWindow(myLoc);
            return rvLoc[1] - myLoc[1];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dx = dx(), dy = dy();
            // A circle of radius 11 dp whose center sits 22 dp from the list's left edge.
            float r = 11 * d;
            float cx = dx + 22 * d;
            canvas.save();
            // Clipped to the list's bounds, so rows scrolled partly out do not paint over the bar
            // or toolbar.
            canvas.clipRect(dx, dy, dx + sel.rv.getWidth(), dy + sel.rv.getHeight());
            for (int i = 0; i < sel.rv.getChildCount(); i++) {
                View row = sel.rv.getChildAt(i);
                Object msg = BulkUnsend.messageOf(row);
                if (msg == null || !sel.isMine(msg)) continue;
                // Adds translationY so the marks follow animated rows.
                float top = row.getTop() + dy + row.getTranslationY();
                float bot = row.getBottom() + dy + row.getTranslationY();
                float cy = (top + bot) / 2f;
                if (sel.selected.contains(msg)) {
                    canvas.drawRect(dx, top, dx + sel.rv.getWidth(), bot, tint);
                    canvas.drawCircle(cx, cy, r, fill);
                    // The two strokes form a check mark inside the filled circle.
                    canvas.drawLine(cx - 5 * d, cy, cx - 1.5f * d, cy + 4 * d, tick);
                    canvas.drawLine(cx - 1.5f * d, cy + 4 * d, cx + 5.5f * d, cy - 4 * d, tick);
                } else {
                    canvas.drawCircle(cx, cy, r, ring);
                }
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float dx = dx(), dy = dy();
            float lx = e.getX() - dx, ly = e.getY() - dy;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false for a press outside the list lets the event reach the views
                    // beneath.
                    if (lx < 0 || ly < 0 || lx > sel.rv.getWidth() || ly > sel.rv.getHeight())
                        return false;
                    forwarding = false;
                    // The framework reuses event objects, so the DOWN is copied and the previous
                    // copy is recycled.
                    if (down != null) down.recycle();
                    down = MotionEvent.obtain(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!forwarding && down != null) {
                        // For example, with a slop of 24 px, a 30 px move starts forwarding: the
                        // saved DOWN is replayed first so the list sees a complete gesture.
                        float dist = (float) Math.hypot(e.getX() - down.getX(),
                                e.getY() - down.getY());
                        if (dist > slop) {
                            forwarding = true;
                            forward(down, dx, dy);
                        }
                    }
                    if (forwarding) forward(e, dx, dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    // An UP after a drag only ends the list's gesture; only an UP with no drag
                    // counts as a tap.
                    if (forwarding) {
                        forward(e, dx, dy);
                        forwarding = false;
                        return true;
                    }
                    // Uses list-local coordinates, matching the row tops that messageAt compares
                    // against.
                    Object msg = sel.messageAt(lx, ly);
                    if (msg != null) sel.toggle(msg);
                    return true;
                // The forwarding state is reset whether or not the list was receiving the gesture.
                case MotionEvent.ACTION_CANCEL:
                    if (forwarding) forward(e, dx, dy);
                    forwarding = false;
                    return true;
                // Other actions, such as extra pointers, reach the list only while forwarding.
                default:
                    if (forwarding) forward(e, dx, dy);
                    return true;
            }
        }

        /**
         * Copies the event, shifts it into list coordinates with -dx and -dy, dispatches it, and
         * recycles the copy so the original stays untouched.
         */
        private void forward(MotionEvent e, float dx, float dy) {
            MotionEvent c = MotionEvent.obtain(e);
            c.offsetLocation(-dx, -dy);
            try {
                sel.rv.dispatchTouchEvent(c);
            } catch (Throwable ignored) {
            }
            c.recycle();
        }
    }

    // ── Execution (runs on a background thread) ───────────────────────────

    private static void unsendAll(Activity act, Ctx ctx, List<Object> messages) {
        // Bound to the main looper, so the final toast is shown on the UI thread.
        Handler ui = new Handler(Looper.getMainLooper());
        // Sends messages one after another; an exception for one message is logged and the loop
        // moves on to the next.
        new Thread(() -> {
            int ok = 0;
            for (Object msg : messages) {
                try {
                    // Prefer the thread key on the message, fall back to the one found earlier.
                    Object tk = threadKeyOf(msg);
                    // Falls back to the key found near the interactor; a message with neither key
                    // is skipped.
                    if (tk == null) tk = ctx.threadKey;
                    if (tk == null) {
                        ModuleLog.line(TAG + "⚠️ no thread key");
                        continue;
                    }
                    // Record this message's ids so isOwnUnsend can recognise them.
                    rememberIds(msg, tk);
                    // Builds a fresh ref for each message from the message and its thread key.
                    Object ref = refCtor.newInstance(msg, tk);
                    // ctx.sender is the instance found by resolve; the key is passed both inside
                    // the ref and as the second argument.
                    Object result = unsendMethod.invoke(ctx.sender, ref, tk);
                    // Waits up to 10 seconds; a timeout or failure goes to the catch, so that
                    // message is not counted.
                    if (result instanceof java.util.concurrent.Future)
                        result = ((java.util.concurrent.Future<?>) result).get(
                                10, java.util.concurrent.TimeUnit.SECONDS);
                    ModuleLog.line(TAG + "unsend → " + result + " (key from "
                            + (threadKeyOf(msg) != null ? "message" : "thread") + ")");
                    // ok counts only calls that returned and, when a Future came back, completed
                    // in time.
                    ok++;
                    // The pause follows only successful sends; a failure skips it.
                    Thread.sleep(250); // gentle spacing
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "⚠️ unsend: " + t + " / " + t.getCause());
                }
            }
            // For example, "unsent 3/4" when one message failed or had no key.
            ModuleLog.line(TAG + "✅ unsent " + ok + "/" + messages.size());
            // An effectively final copy, so the posted lambda can capture the count.
            final int fok = ok;
            ui.post(() -> toast(act, I18n.t(act, R.string.ig_bulk_unsend_done, fok)));
        }, "IE-BulkUnsend").start();
    }

    /** Records id-like String fields of a message, except the thread's own id. */
    private static void rememberIds(Object msg, Object threadKey) {
        // The thread's own id is excluded, so it is never recorded as a message id.
        String tid = ps.reso.instaeclipse.utils.ghost.CurrentThreadTracker.firstStringField(threadKey);
        // Runs before the unsend call, so the ids are recorded whether or not that call then
        // succeeds.
        for (Class<?> c = msg.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : SafeReflect.fields(c)) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() != String.class) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(msg);
                    if (!(v instanceof String)) continue;
                    String s = (String) v;
                    if (s.equals(tid)) continue;
                    // Keeps strings that start with "mid.", strings of 15 or more digits, and
                    // strings of 20 or more hex digits or hyphens. For example, a 16-digit number
                    // is kept, while "12345" is not.
                    if (s.startsWith("mid.") || s.matches("[0-9]{15,}") || s.matches("[0-9a-fA-F-]{20,}"))
                        OWN_IDS.add(s);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Any exception from the toast helper is ignored, so a failed toast cannot end the unsend
     * thread's callback or the caller.
     */
    private static void toast(Context ctx, String msg) {
        try {
            IeToast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }
}
