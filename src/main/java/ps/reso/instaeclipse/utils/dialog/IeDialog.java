/*
 * Builds a themed, card-style dialog in code through chained calls. The constructor lays out a
 * title row with a close mark, a scrolling content column, and a button row hidden until a button
 * is added. The content helpers append views to the column with spacing, and the button helpers
 * fill the row. show() attaches the card, wires the cancel and dismiss callbacks, and sizes the
 * window. Colors follow the night-mode flag read once at construction.
 */
package ps.reso.instaeclipse.utils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

import ps.reso.instaeclipse.mods.ui.theme.IgThemeEngine;

public class IeDialog {

    public final Context ctx;
    public final float density;
    public final boolean dark;

    public final int bg, field, text, sub, line, accent, border;

    private final Dialog dialog;
    private final LinearLayout card, content, buttons;
    private final TextView titleView;
    private TextView messageView;
    /**
     * Set by the first button so that every later button gets a start margin.
     */
    private boolean hasButtons;
    private Runnable onDismiss;
    private Runnable onClose;

    public IeDialog(Context ctx) {
        // Unwrap ContextWrappers until we reach the Activity.
        Context c = ctx;
        // A Dialog needs an Activity window to attach to, so wrappers are peeled until one is
        // found. If none is found, the given context is kept.
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == null) break;
            c = base;
        }
        this.ctx = (c instanceof Activity) ? c : ctx;

        density = this.ctx.getResources().getDisplayMetrics().density;
        // Night mode is read once, so the colors do not follow a configuration change while the
        // object lives.
        dark = (this.ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        bg = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
        field = dark ? 0xFF2C2C2E : 0xFFEFEFF2;
        text = dark ? 0xFFF5F5F5 : 0xFF111111;
        sub = dark ? 0xFF9A9AA0 : 0xFF6B6B70;
        line = dark ? 0x22FFFFFF : 0x14000000;

        // The accent comes from the theme engine, with 0xFF0095F6 passed as the fallback.
        accent = IgThemeEngine.accentOr(0xFF0095F6);

        // stroke color used by cardBg() to give a defined edge
        border = dark ? 0x33FFFFFF : 0x1F000000;

        dialog = new Dialog(this.ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        card = new LinearLayout(this.ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        card.setPadding(pad, pad, pad, dp(14));
        card.setBackground(round(bg, 22));

        LinearLayout titleRow = new LinearLayout(this.ctx);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(this.ctx);
        titleView.setTextColor(text);
        titleView.setTextSize(19);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = new TextView(this.ctx);
        close.setText("✕");
        close.setTextSize(18);
        close.setTextColor(sub);
        close.setPadding(dp(10), dp(4), dp(4), dp(4));
        // The close mark dismisses first and then runs onClose. onDismiss still runs through the
        // dismiss listener set in show().
        close.setOnClickListener(v -> {
            dismiss();
            if (onClose != null) onClose.run();
        });
        titleRow.addView(close);
        card.addView(titleRow);

        content = new LinearLayout(this.ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this.ctx);
        scroll.addView(content);
        // Weight 1 makes the scroll view take the space left after the title and buttons are
        // measured, so long content scrolls instead of pushing the buttons off screen.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        scrollLp.topMargin = dp(12);
        card.addView(scroll, scrollLp);

        buttons = new LinearLayout(this.ctx);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(16);
        card.addView(buttons, btnLp);
        // Hidden until button() adds the first button, so a dialog without buttons leaves no empty
        // gap.
        buttons.setVisibility(View.GONE);
    }

    public int dp(float v) {
        // Truncates toward zero: at density 2.75, dp(18) is 49 pixels, not 50.
        return (int) (v * density);
    }

    public GradientDrawable round(int color, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // The radius is given in dp and scaled here, like every size in this class.
        g.setCornerRadius(r * density);
        return g;
    }

    public GradientDrawable cardBg() {
        GradientDrawable g = round(field, 14);
        // max keeps the stroke at least one pixel on densities below 1, where dp(1) truncates to
        // 0.
        g.setStroke(Math.max(1, dp(1)), border);
        return g;
    }

    public IeDialog title(CharSequence t) {
        titleView.setText(t);
        return this;
    }

    public IeDialog message(CharSequence t) {
        // The message view is made once and inserted at index 0, so it stays above views added
        // earlier. Later calls only replace its text.
        if (messageView == null) {
            messageView = new TextView(ctx);
            messageView.setTextColor(text);
            messageView.setTextSize(15);
            messageView.setLineSpacing(3 * density, 1f);
            content.addView(messageView, 0);
        }
        messageView.setText(t);
        return this;
    }

    public IeDialog selectable() {
        // Has no effect until a message exists, so it must follow message().
        if (messageView != null) messageView.setTextIsSelectable(true);
        return this;
    }

    public IeDialog view(View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first child gets no top margin, and later ones get 10dp.
        lp.topMargin = content.getChildCount() > 0 ? dp(10) : 0;
        content.addView(v, lp);
        return this;
    }

    /**
     * Adds one tappable row per item, highlighting the selected one.
     *
     * @param items   labels in fixed order
     * @param checked currently selected index (or -1 for none)
     * @param onPick  called with the chosen index AFTER the dialog dismisses
     */
    public IeDialog choices(CharSequence[] items, int checked, IntConsumer onPick) {
        // A checked value of -1, or any index outside the array, highlights no row.
        for (int i = 0; i < items.length; i++) {
            final int which = i;
            boolean sel = i == checked;
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(13), dp(14), dp(13));
            GradientDrawable rbg = cardBg();
            // The selected row's 1.5dp accent stroke replaces the 1dp border from cardBg.
            if (sel) rbg.setStroke(Math.max(1, dp(1.5f)), accent);
            row.setBackground(rbg);

            TextView tv = new TextView(ctx);
            tv.setText(items[i]);
            tv.setTextColor(sel ? accent : text);
            tv.setTextSize(15);
            if (sel) tv.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(tv, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (sel) {
                TextView tick = new TextView(ctx);
                tick.setText("✓");
                tick.setTextColor(accent);
                tick.setTextSize(16);
                tick.setTypeface(Typeface.DEFAULT_BOLD);
                row.addView(tick);
            }

            // Dismissal comes first, so onPick runs after the dialog has been dismissed.
            row.setOnClickListener(v -> {
                dismiss();
                onPick.accept(which);
            });

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = content.getChildCount() > 0 ? dp(8) : 0;
            content.addView(row, rp);
        }
        return this;
    }

    /**
     * Text beyond maxLines is cut with an ellipsis. The view is returned so callers can change it
     * later.
     */
    public TextView quote(CharSequence text, int maxLines) {
        TextView q = new TextView(ctx);
        q.setText(text);
        q.setTextColor(this.text);
        q.setTextSize(14);
        q.setMaxLines(maxLines);
        q.setEllipsize(TextUtils.TruncateAt.END);
        q.setPadding(dp(14), dp(12), dp(14), dp(12));
        q.setBackground(round(field, 14));
        view(q);
        return q;
    }

    public EditText selectableText(CharSequence text, int maxLines) {
        EditText e = new EditText(ctx);
        e.setText(text);
        e.setTextColor(this.text);
        e.setTextIsSelectable(true);
        e.setFocusableInTouchMode(true); // focusable for selection, never editable
        // TYPE_NULL and a null key listener block typing while the text stays selectable.
        e.setInputType(InputType.TYPE_NULL);
        e.setKeyListener(null);
        e.setHorizontallyScrolling(false);
        e.setMaxLines(maxLines);
        e.setTextSize(14);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        e.setBackground(round(field, 14));
        // Preselects the whole text so it can be copied in one step.
        e.setSelection(0, e.getText().length());
        view(e);
        return e;
    }

    public EditText input(CharSequence hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(text);
        e.setHintTextColor(sub);
        e.setTextSize(16);
        e.setBackground(round(field, 14));
        e.setPadding(dp(16), dp(13), dp(16), dp(13));
        view(e);
        return e;
    }

    public CheckBox checkBox(CharSequence label, boolean checked) {
        CheckBox cb = new CheckBox(ctx);
        cb.setText(label);
        cb.setChecked(checked);
        cb.setTextColor(text);
        cb.setTextSize(15);
        cb.setButtonTintList(ColorStateList.valueOf(accent));
        cb.setPadding(dp(6), dp(6), 0, dp(6));
        view(cb);
        return cb;
    }

    public TextView primary(CharSequence label, Runnable action) {
        return button(label, action, true, false);
    }

    public TextView primaryKeepOpen(CharSequence label, Runnable action) {
        return button(label, action, true, true);
    }

    public TextView secondary(CharSequence label, Runnable action) {
        return button(label, action, false, false);
    }

    /**
     * Primary gives white text on an accent pill; otherwise the text is muted and has no
     * background. keepOpen skips the dismiss so the action runs while the dialog stays up.
     */
    private TextView button(CharSequence label, Runnable action, boolean primary, boolean keepOpen) {
        TextView b = new TextView(ctx);
        b.setText(label);
        b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        b.setTextColor(primary ? Color.WHITE : sub);
        if (primary) b.setBackground(round(accent, 20));
        b.setOnClickListener(v -> {
            if (!keepOpen) dismiss();
            if (action != null) action.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only buttons after the first get an 8dp gap.
        if (hasButtons) lp.setMarginStart(dp(8));
        buttons.addView(b, lp);
        buttons.setVisibility(View.VISIBLE);
        hasButtons = true;
        return b;
    }

    public IeDialog cancelable(boolean on) {
        // One flag governs both back press and outside touch.
        dialog.setCancelable(on);
        dialog.setCanceledOnTouchOutside(on);
        return this;
    }

    public IeDialog onDismiss(Runnable r) {
        this.onDismiss = r;
        return this;
    }

    public IeDialog onClose(Runnable r) {
        this.onClose = r;
        return this;
    }

    public Dialog show() {
        dialog.setContentView(card);
        // onClose runs here on cancel, while onDismiss below runs for every dismissal, including
        // choices and buttons.
        dialog.setOnCancelListener(di -> { // back press or outside touch
            if (onClose != null) onClose.run();
        });
        dialog.setOnDismissListener(di -> {
            if (onDismiss != null) onDismiss.run();
        });
        dialog.show();

        // Make the window chrome transparent so the rounded card shows.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 92% of the screen width: on a 1080-pixel screen, 1080 * 0.92 = 993.6, truncated to
            // 993.
            int width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.92f);
            w.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    public void dismiss() {
        // Errors while dismissing are swallowed, so calling this twice, or after the window is
        // gone, does not throw.
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Exposes the underlying Dialog for settings the builder does not cover.
     */
    public Dialog dialog() {
        return dialog;
    }
}
