package ps.reso.instaeclipse.mods.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.dialog.IeDialog;
import ps.reso.instaeclipse.utils.feature.FeatureFlags;
import ps.reso.instaeclipse.utils.feature.FeatureStatusTracker;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.text.FancyText;

/**
 * Styles the user's bio through the button on the bio field's card
 * (Edit Profile → bio), which is re-titled to open a font picker.
 *
 * The fancy text stays in the live field, so it is saved as the bio
 * verbatim. Once a style is chosen, newly typed text is converted too.
 */
public final class FancyBioFontHook {

    private FancyBioFontHook() {}

    /** Activities whose layout we've already hooked. */
    private static final Map<Activity, Boolean> WATCHED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Live bio field -> chosen style. Keyed weakly so discarded fields don't leak. */
    private static final Map<EditText, Integer> STYLE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static int bioId;
    private static int cardId;
    private static int labelId;

    /** Hook the activity's layout so we notice when the bio row appears. */
    public static void watchActivity(Activity activity) {
        if (WATCHED.containsKey(activity)) return;
        if (bioId == 0 || cardId == 0) {
            String pkg = activity.getPackageName();
            bioId   = activity.getResources().getIdentifier("bio", "id", pkg);
            cardId  = activity.getResources().getIdentifier(
                    "form_field_second_right_add_on_button_card", "id", pkg);
            labelId = activity.getResources().getIdentifier(
                    "form_field_second_right_add_on_button_text", "id", pkg);
            // Returns before the activity is recorded, so no listener is added and a later call
            // tries again.
            if (bioId == 0 || cardId == 0) return; // build without these ids
        }
        WATCHED.put(activity, true);

        View decor = activity.getWindow().getDecorView();
        // The listener fires on every layout pass, so wire() must tolerate repeat calls on an
        // already wired card.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The flag is read on each pass, so switching it on later takes effect without
            // re-hooking.
            if (!FeatureFlags.fancyBioFont) return;
            View bio = decor.findViewById(bioId);
            if (bio != null) wire(activity, bio);
        });
        FeatureStatusTracker.setHooked("FancyBioFont");
    }

    private static void wire(Activity activity, View bio) {
        View card = bio.findViewById(cardId);
        EditText field = input(bio);
        if (card == null || field == null) return;

        String label = I18n.t(activity, R.string.ig_fancy_font_button);
        TextView text = labelId != 0 ? card.findViewById(labelId) : null;
        // Already wired when the label still starts with our text and the card carries our tag. A
        // chosen style makes the label "<button>: <name>", which still passes startsWith.
        if (text != null && text.getText().toString().startsWith(label)
                && card.getTag(R.id.ie_fancy_font) != null) return;
        if (text != null) text.setText(label);
        // Cleared on every wiring, because the host may rebuild the card with its icons.
        hideIcons(card);

        // The listener holds the field found at wiring time, so the picker edits that field.
        View.OnClickListener open = v -> pick(activity, field);
        card.setOnClickListener(open);
        if (text != null) text.setOnClickListener(open);
        card.setTag(R.id.ie_fancy_font, Boolean.TRUE);
    }

    /** The first EditText in the bio row's subtree. */
    private static EditText input(View bio) {
        if (bio instanceof EditText && !(bio instanceof ViewGroup)) return (EditText) bio;
        if (bio instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) bio;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText t = input(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Removes the button's icons: image views are hidden, text drawables cleared. */
    private static void hideIcons(View v) {
        if (v instanceof ImageView) {
            v.setVisibility(View.GONE);
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Drawables are cleared through both the relative and the absolute setters, since the
            // host may set them either way.
            t.setCompoundDrawablesRelative(null, null, null, null);
            t.setCompoundDrawables(null, null, null, null);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) hideIcons(g.getChildAt(i));
        }
    }

    private static void pick(Activity activity, EditText field) {
        // Entry i previews style i, so the chosen index is used directly as the style number and
        // as the NAMES index.
        CharSequence[] items = new CharSequence[FancyText.NAMES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = FancyText.convert("Abc 123", i) + "   ·  " + FancyText.NAMES[i];
        }
        Integer current = STYLE.get(field);

        IeDialog dialog = new IeDialog(activity)
                .title(I18n.t(activity, R.string.ig_fancy_font_title));
        dialog.message(I18n.t(activity, R.string.ig_fancy_font_note));
        // With no prior choice the dialog preselects 0, which Typing treats as no conversion.
        dialog.choices(items, current != null ? current : 0, i -> {
            // A field's presence in STYLE means its watcher is already attached. This stops
            // picking twice from stacking two watchers that would both convert the text.
            if (!STYLE.containsKey(field)) {
                field.addTextChangedListener(new Typing(field));
            }
            STYLE.put(field, i);
            // The label is looked up again in the current layout, since the card may have been
            // rebuilt since wiring.
            View bio = activity.getWindow().getDecorView().findViewById(bioId);
            TextView label = bio != null && labelId != 0 ? bio.findViewById(labelId) : null;
            if (label != null) {
                label.setText(i == 0
                        ? I18n.t(activity, R.string.ig_fancy_font_button)
                        : I18n.t(activity, R.string.ig_fancy_font_button) + ": " + FancyText.NAMES[i]);
            }
            // Focus goes back to the field so typing can continue in the new style.
            field.requestFocus();
        });
        dialog.show();
    }

    /**
     * Converts only what the user just typed into the chosen style,
     * leaving the rest of the bio untouched.
     */
    private static final class Typing implements TextWatcher {
        private final EditText field;
        private int start;
        private int count;
        /**
         * Set while replace() runs, so the watcher's own edit is not converted a second time.
         */
        private boolean echo;

        Typing(EditText field) { this.field = field; }

        @Override public void beforeTextChanged(CharSequence s, int st, int gone, int added) {}

        @Override
        public void onTextChanged(CharSequence s, int st, int before, int added) {
            start = st;
            // Records which range was just inserted for afterTextChanged to read.
            count = added;
        }

        @Override
        public void afterTextChanged(Editable e) {
            Integer style = STYLE.get(field);
            // Style 0 leaves the watcher attached but idle.
            if (echo || style == null || style == 0) return;
            // Copied, because e.replace re-enters onTextChanged and overwrites the fields.
            final int start = this.start, count = this.count;
            // Deletions (count 0) and ranges past the current end are skipped.
            if (count <= 0 || start + count > e.length()) return;

            String ascii = e.subSequence(start, start + count).toString();
            String fancy = FancyText.convert(ascii, style);
            // If the style maps none of the typed characters, nothing is replaced.
            if (fancy.equals(ascii)) return;

            // Remember the spans over the typed range so they can be put back after the replace.
            Object[] spans = e.getSpans(start, start + count, Object.class);
            int[][] at = new int[spans.length][];
            for (int i = 0; i < spans.length; i++) {
                at[i] = new int[]{e.getSpanStart(spans[i]), e.getSpanEnd(spans[i]), e.getSpanFlags(spans[i])};
            }

            echo = true;
            try {
                e.replace(start, start + count, fancy);
                // If one typed char becomes a two-char form, delta is 1, and a span that ended at
                // 6 is moved to end at 7.
                int delta = fancy.length() - ascii.length();
                for (int i = 0; i < spans.length; i++) {
                    // Only composing spans are restored.
                    if ((at[i][2] & Spanned.SPAN_COMPOSING) == 0) continue;
                    int s = at[i][0], f = at[i][1];
                    // Only ends at or after the old range end are shifted. Starts are kept as they
                    // were.
                    if (f >= start + count) f += delta;
                    // A span whose bounds no longer fit the edited text is dropped rather than
                    // restored.
                    if (s >= 0 && f >= s && f <= e.length()) {
                        e.setSpan(spans[i], s, f, at[i][2]);
                    }
                }
            } finally {
                echo = false;
            }
        }
    }
}
