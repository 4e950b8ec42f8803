/*
 * Hooks the host app's Fragment.onResume so that screens whose argument bundle carries
 * saved-collection keys get a lock toggle in the action bar, and locked collection ids are hidden
 * behind a passcode prompt. Each matching resume pulls the collection id from the arguments and
 * stores the root view and id in the static fields active and activeId. If the id is locked and no
 * fragment in the parent chain was unlocked, the screen is gated; then addButton is scheduled. A
 * layout listener on each bar uses active to remove the button once the screen leaves, or to add
 * it again when the bar is rebuilt. toggle rewrites the comma-separated id list in FeatureFlags
 * and saves it; unlocking and gating both go through ask, which checks the PIN or biometrics via
 * LockDirectMessagesHook.
 */
package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.utils.core.JitGuard;
import ps.reso.instaeclipse.utils.core.SafeReflect;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;
import ps.reso.instaeclipse.utils.toast.IeToast;
import ps.reso.instaeclipse.xposedcompat.XC_MethodHook;
import ps.reso.instaeclipse.xposedcompat.XposedHelpers;

/**
 * Locked saved collections. When a saved collection's screen is entered
 * (Fragment.onResume), adds a lock button to the existing action bar;
 * collections in the lock set are gated behind the passcode.
 *
 * Views are looked up by resource name ("action_bar"). The locked set is
 * persisted as comma-separated collection ids taken from the saved-collection
 * arguments bundle.
 */
public class LockedCollectionsHook {

    /**
     * The tag marks the inserted ImageView so removeIfLeft, the layout listener and addButton can
     * find it with findViewWithTag.
     */
    private static final String BTN_TAG = "ie_lock_collection_btn";
    private static final String TAG = "(IE|LockedColl) ";

    public void install(ClassLoader cl) {
        try {
            // Hooking the base androidx Fragment means the hook fires on every fragment's resume;
            // collection screens are picked out inside by their argument keys.
            XposedHelpers.findAndHookMethod(cl.loadClass("androidx.fragment.app.Fragment"),
                    "onResume", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                        	JitGuard.tick(param.method);
                        	// Checked on each resume, so turning the flag off stops new gates and
                        	// new buttons without reinstalling the hook.
                        	if (!FeatureFlags.lockSavedCollections) return;
                            Bundle args = arguments(param.thisObject);
                            String id = args != null ? collectionId(args) : null;
                            final View root;
                            try {
                                // getView is called reflectively; if that throws, the hook ends
                                // quietly, and root can still be null afterwards.
                                root = (View) param.thisObject.getClass().getMethod("getView")
                                        .invoke(param.thisObject);
                            } catch (Throwable t) { return; }
                            // Resuming any non-collection fragment means the user may have left;
                            // the 300 ms delay lets the new screen settle so removeIfLeft's
                            // isShown check on the previous root reflects the final state.
                            if (id == null) {
								// not a collection detail: destroy button if we left it
								if (root != null) root.postDelayed(() -> removeIfLeft(activityOf(root)), 300);
                                return;
                            }
                            final Activity act = activityOf(root);
                            if (act == null) return;
                            // Gating happens before the button is scheduled so the root is hidden
                            // from its first frame; isUnlocked skips fragments already cleared, or
                            // whose parent was cleared.
                            if (isLocked(id) && !isUnlocked(param.thisObject)) gate(act, param.thisObject, root);
                            // These statics are read by the layout listener and removeIfLeft; each
                            // collection resume overwrites them, so only the latest screen counts
                            // as active.
                            active = new WeakReference<>(root);
                            activeId = id;
                            // The 400 ms delay gives the action bar time to lay out, since
                            // addButton gives up when the anchor has no width yet.
                            root.postDelayed(() -> addButton(act, id), 400);
                        }
                    });
            // Reached only when the hook registered without throwing; a failed loadClass logs and
            // leaves the feature unmarked.
            FeatureStatusTracker.setHooked("LockSavedCollections");
            ModuleLog.line(TAG + "✅ installed");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    // walks up the parent-fragment chain so child fragments inherit the unlock
    private static boolean isUnlocked(Object frag) {
        try {
            // mParentFragment is looked up on the androidx Fragment class itself; if it is not
            // found, p stays null and only frag itself is checked.
            Field p = null;
            for (Class<?> c = frag.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getName().equals("androidx.fragment.app.Fragment")) { p = c.getDeclaredField("mParentFragment"); break; }
            }
            if (p != null) p.setAccessible(true);
            // Example: child fragment C sits in parent P, which was unlocked. C is not in
            // unlockedFrags, p.get(C) yields P, which is found, so the result is true. The loop
            // stops at a fragment whose parent is null.
            while (frag != null) {
                if (unlockedFrags.contains(frag)) return true;
                frag = p != null ? p.get(frag) : null;
            }
        } catch (Throwable ignored) { }
        // Any reflection failure ends up here, so the fragment counts as not unlocked.
        return false;
    }

    /**
     * Reads the mArguments field directly; returns null when no androidx Fragment is in the class
     * chain or the field can't be read.
     */
    private static Bundle arguments(Object frag) {
        for (Class<?> c = frag.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.getName().equals("androidx.fragment.app.Fragment")) continue;
            try {
                Field f = c.getDeclaredField("mArguments");
                f.setAccessible(true);
                return (Bundle) f.get(frag);
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    // argument key prefix of the saved-posts fragment
    private static final String ARG_PREFIX = "SaveFragment.ARGUMENT_SAVED_";

    /**
     * Any bundle without a key starting with ARG_PREFIX yields null, which is how non-collection
     * fragments are filtered out.
     */
    private static String collectionId(Bundle args) {
        try {
            boolean ours = false;
            for (String k : args.keySet()) {
                if (k.startsWith(ARG_PREFIX)) { ours = true; break; }
            }
            if (!ours) return null;

            // 1. exact: SaveFragment.ARGUMENT_SAVED_COLLECTION_ID (String)
            Object exact = args.get(ARG_PREFIX + "COLLECTION_ID");
            // An empty string is treated as absent, so the parcelable fallback below still gets
            // tried.
            if (exact instanceof String && !((String) exact).isEmpty()) return (String) exact;

            // 2. a SavedCollection parcelable in the bundle
            for (String k : args.keySet()) {
                // Every bundle value is scanned, but only Parcelables whose class name ends with
                // "SavedCollection" are examined.
                Object v = args.get(k);
                if (!(v instanceof android.os.Parcelable)) continue;
                if (!v.getClass().getName().endsWith("SavedCollection")) continue;
                // first non-empty String field made of 0-9A-Z_
                Class<?> c = v.getClass();
                // Walks the class and then its superclasses and takes the first non-empty String
                // field matching [0-9A-Z_]+, so which field wins depends on the order
                // SafeReflect.fields returns them.
                while (c != null && c != Object.class) {
                    for (Field f : SafeReflect.fields(c)) {
                        if (f.getType() != String.class) continue;
                        f.setAccessible(true);
                        Object val = f.get(v);
                        if (val instanceof String && !((String) val).isEmpty()
                                && ((String) val).matches("[0-9A-Z_]+")) return (String) val;
                    }
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable t) { ModuleLog.line(TAG + "args: " + t); }
        // Null when neither source gives an id, so the fragment is treated as not a collection.
        return null;
    }

	/**
	 * Bars that already carry a layout listener; weak keys let dropped bars vanish, and add()
	 * returning false stops a second listener being stacked.
	 */
	private static final Set<View> watchedBars = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Root of the most recently resumed collection screen, held weakly so a destroyed screen reads
	 * as left.
	 */
	private static WeakReference<View> active;
	private static String activeId;

    /**
     * Parsed again on every call, so changes to FeatureFlags.lockedCollections show up at once.
     * Example: "A, ,B,A" gives {A, B}: blanks skipped, whitespace trimmed, duplicates merged,
     * first-seen order kept.
     */
    private static Set<String> locked() {
        Set<String> s = new LinkedHashSet<>();
        for (String x : FeatureFlags.lockedCollections.split(",")) if (!x.trim().isEmpty()) s.add(x.trim());
        return s;
    }

    private static boolean isLocked(String id) { return locked().contains(id); }

    private static boolean hasPasscode() {
        // Locking requires a non-empty passcode shared with the direct-message lock; toggle
        // refuses without one.
        return FeatureFlags.lockDirectPasscode != null && !FeatureFlags.lockDirectPasscode.isEmpty();
    }

	// when the screen leaves, the button gets DESTROYED (removed), not hidden.
	private static void removeIfLeft(Activity act) {
		try {
			if (act == null) return;
			// If the last collection root is still shown, the resume that scheduled this was for a
			// fragment inside or over it, so the button stays.
			if (active != null && active.get() != null && active.get().isShown()) return; // we're still in
			// The action_bar id is resolved by name in the host package; 0 means there is no such
			// id, and nothing is removed.
			int id = act.getResources().getIdentifier("action_bar", "id", act.getPackageName());
			View bar = id != 0 ? act.findViewById(id) : null;
			View btn = bar != null ? bar.findViewWithTag(BTN_TAG) : null;
			if (btn != null && btn.getParent() instanceof ViewGroup) ((ViewGroup) btn.getParent()).removeView(btn);
		} catch (Throwable ignored) { }
	}

    private static void addButton(Activity act, String id) {
        try {
            int barId = act.getResources().getIdentifier("action_bar", "id", act.getPackageName());
            View barView = barId != 0 ? act.findViewById(barId) : null;
            if (!(barView instanceof ViewGroup)) return;
            final ViewGroup bar = (ViewGroup) barView;

			// watch the bar: the button lives & dies with the bar content
			if (watchedBars.add(bar)) {
				// One listener per bar for the bar's lifetime. It reads the statics active and
				// activeId, so it always follows the latest collection screen, not the one that
				// first added it.
				bar.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
					// destroy when the screen left; re-add when its layout was rebuilt
					if (active == null || active.get() == null || !active.get().isShown()) {
						View stale = bar.findViewWithTag(BTN_TAG);
						if (stale != null && stale.getParent() instanceof ViewGroup) {
							final ViewGroup p = (ViewGroup) stale.getParent();
							// Removal is posted instead of done inside the layout callback, so the
							// hierarchy is not changed during the layout pass.
							p.post(() -> p.removeView(stale));
						}
					} else if (FeatureFlags.lockSavedCollections && activeId != null
							&& bar.findViewWithTag(BTN_TAG) == null) {
						// The re-add is posted for the same reason; if the bar's controls aren't
						// laid out yet, addButton returns and a later layout pass tries again.
						bar.post(() -> addButton(act, activeId));
					}
				});
			}

			// Any existing button is removed first, so repeated calls leave exactly one in the
			// bar.
			View old = bar.findViewWithTag(BTN_TAG);
            if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);

            // anchor on the bar's right controls: the rightmost clickable view in bar
            View anchor = null;
            // Children are scanned from right to left, taking the first one that is both clickable
            // and visible.
            for (int i = bar.getChildCount() - 1; i >= 0; i--) {
                if (bar.getChildAt(i).isClickable() && bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                    anchor = bar.getChildAt(i);
                    break;
                }
            }
            // never sit on the left: if there are no laid-out controls yet, bail
            if (anchor == null || anchor.getWidth() == 0 || anchor.getLeft() < bar.getWidth() / 2) return;

            final ImageView btn = new ImageView(act);
            btn.setTag(BTN_TAG);
            btn.setScaleType(ImageView.ScaleType.CENTER);
            // showState sets the glyph, tint, alpha and content description in one place; toggle
            // calls it again to repaint after a change.
            showState(act, btn, isLocked(id));
            btn.setContentDescription(I18n.t(act, isLocked(id)
				? ps.reso.instaeclipse.R.string.ig_locked_coll_unlock
				: ps.reso.instaeclipse.R.string.ig_locked_coll_lock));

            // clone the anchor's LayoutParams class, width = the anchor's width
            final int w = anchor.getWidth() > 0 ? anchor.getWidth() : LockDirectMessagesHook.dp(act, 48);
            ViewGroup.LayoutParams lp;
            try {
                // The anchor's layout params are copied through their own class's copy constructor
                // so margins and bar-specific fields carry over; without such a constructor, plain
                // params with MATCH_PARENT height are used.
                lp = (ViewGroup.LayoutParams) anchor.getLayoutParams().getClass()
                        .getConstructor(anchor.getLayoutParams().getClass())
                        .newInstance(anchor.getLayoutParams());
            } catch (Throwable t) {
                lp = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lp.width = w;
            btn.setLayoutParams(lp);
            btn.setOnClickListener(v -> toggle(act, id, btn));
            // add it, then verify it did not land on top of the anchor and nudge once
            bar.addView(btn, bar.indexOfChild(anchor));
			final View anchorRef = anchor;
			btn.post(() -> {
				// Inserting at the anchor's index can leave both views at the same left edge in a
				// bar that overlaps children; under 4 px apart, the button shifts left by one
				// width. Example: anchor and button both at 980 with w 120 gives translation −120,
				// so the button shows at 860.
				if (Math.abs(btn.getLeft() - anchorRef.getLeft()) < 4) btn.setTranslationX(-w);
			});
        } catch (Throwable t) { ModuleLog.line(TAG + "button: " + t); }
    }

	/**
	 * Roots hidden by gate, mapped to the fragment that owns each; all are revealed or dropped
	 * together when the single prompt ends.
	 */
	private static final Map<View, Object> hidden = new WeakHashMap<>();
	/**
	 * Fragments cleared by a correct passcode, held weakly; isUnlocked also checks parent
	 * fragments against this set.
	 */
	private static final Set<Object> unlockedFrags =
			Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Locked shows the filled glyph at full opacity, unlocked the outline at 0.45; if the drawable
	 * name is missing, the old image stays and only tint and alpha change.
	 */
	private static void showState(Activity ctx, ImageView btn, boolean locked) {
		int res = ctx.getResources().getIdentifier(locked
				? "instagram_lock_pano_filled_24" : "instagram_lock_pano_outline_24",
				"drawable", ctx.getPackageName());
		if (res != 0) btn.setImageResource(res);
		btn.setColorFilter(Color.WHITE); // paint the lock glyph white
		btn.setAlpha(locked ? 1.0f : 0.45f);
		btn.setContentDescription(I18n.t(ctx,
				locked ? ps.reso.instaeclipse.R.string.ig_locked_coll_unlock
				       : ps.reso.instaeclipse.R.string.ig_locked_coll_lock));
	}

	private static void toggle(Activity act, String id, ImageView btn) {
		if (!hasPasscode()) {
			IeToast.makeText(act,
					I18n.t(act, ps.reso.instaeclipse.R.string.ig_locked_coll_need_passcode),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The list is read again when commit runs, not at click time. Example: with "A,B",
		// toggling B removes it, giving "A" and nowLocked false; toggling C gives "A,B,C".
		Runnable commit = () -> {
			Set<String> s = locked();
			boolean wasLocked = s.remove(id);
			boolean nowLocked = !wasLocked;
			if (!wasLocked) s.add(id);
			FeatureFlags.lockedCollections = String.join(",", s);
			ps.reso.instaeclipse.utils.core.SettingsManager.saveAllFlags();
			showState(act, btn, nowLocked);
			IeToast.makeText(act, I18n.t(act, nowLocked
					? ps.reso.instaeclipse.R.string.ig_locked_coll_locked
					: ps.reso.instaeclipse.R.string.ig_locked_coll_unlocked),
					Toast.LENGTH_SHORT).show();
		};
		if (isLocked(id)) ask(act, commit, null);   // unlocking needs the passcode
		else commit.run();                          // locking needs no passcode
	}

	/**
	 * True while a gate dialog is open, so more locked resumes only hide their roots and join the
	 * pending batch instead of opening more dialogs.
	 */
	private static boolean prompting;

	/** Collection screen entered: hide it and ask. Success reveals it, cancel
	 *  pops the fragment immediately so the locked posts are never visible. */
	private static void gate(Activity act, Object frag, View root) {
		root.setAlpha(0f);             // hidden from the very first frame
		hidden.put(root, frag);        // reveal MY view, not the current one
		if (prompting) return;
		prompting = true;
		// On success every hidden root is shown and its fragment recorded before the map is
		// cleared; on cancel the roots stay at alpha 0 and the back press leaves the screen.
		ask(act, () -> {
			prompting = false;
			for (Map.Entry<View, Object> e : hidden.entrySet()) {
				e.getKey().setAlpha(1f);
				unlockedFrags.add(e.getValue());   // no re-gate of child fragments
			}
			hidden.clear();
		}, () -> {
			prompting = false;
			hidden.clear();            // cancel: boot out, nothing stays revealed
			act.onBackPressed();
		});
	}

    /**
     * The dialog can't be cancelled by an outside tap; Cancel and close both run the dismiss
     * runnable, and the primary button keeps the dialog open so a wrong PIN can be retried.
     */
    private static void ask(Activity ctx, Runnable onOk, Runnable onCancel) {
        final ps.reso.instaeclipse.utils.dialog.IeDialog dlg = new ps.reso.instaeclipse.utils.dialog.IeDialog(ctx)
                .title("\uD83D\uDD12 " + I18n.t(ctx, ps.reso.instaeclipse.R.string.ig_locked_coll_title))
                .cancelable(false);
        final android.widget.EditText pin = dlg.input(I18n.t(ctx, ps.reso.instaeclipse.R.string.ig_locked_coll_hint));
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setGravity(android.view.Gravity.CENTER);
        pin.setTextSize(22f);
        pin.setLetterSpacing(0.4f);
        // The done flag makes ok run only once, so the PIN button and a biometric success can't
        // both call onOk.
        final boolean[] done = { false };
        Runnable ok = () -> {
            if (done[0]) return;
            done[0] = true;
			LockDirectMessagesHook.hideKeyboard(ctx, pin);
			dlg.dismiss();
			if (onOk != null) onOk.run();
        };
		Runnable dismiss = () -> {
			LockDirectMessagesHook.hideKeyboard(ctx, pin);
			if (onCancel != null) onCancel.run();
		};
		dlg.secondary(I18n.t(ctx, ps.reso.instaeclipse.R.string.ig_dialog_cancel), dismiss);
		dlg.onClose(dismiss);
        dlg.primaryKeepOpen(I18n.t(ctx, ps.reso.instaeclipse.R.string.ig_locked_coll_open), () -> {
            // A wrong entry clears the field and shows the lockout text while
            // LockDirectMessagesHook reports seconds left, or a cross mark otherwise.
            if (LockDirectMessagesHook.checkPass(pin.getText().toString())) ok.run();
            else {
                pin.setText("");
                pin.setError(LockDirectMessagesHook.lockoutSecondsLeft() > 0
                        ? LockDirectMessagesHook.failureText(ctx) : "\u2717");
            }
        });
        dlg.show();
        // The biometric prompt starts after the dialog is shown, alongside the PIN field, and its
        // success goes through the same ok runnable.
        if (FeatureFlags.lockUseFingerprint && LockDirectMessagesHook.canAuthenticate(ctx))
            LockDirectMessagesHook.promptBiometric(ctx, ok);
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until an Activity turns up; null if the
     * chain ends without one.
     */
    private static Activity activityOf(View v) {
        if (v == null) return null;
        android.content.Context c = v.getContext();
        while (c != null) {
            if (c instanceof Activity) return (Activity) c;
            c = (c instanceof android.content.ContextWrapper)
                    ? ((android.content.ContextWrapper) c).getBaseContext() : null;
        }
        return null;
    }
}
