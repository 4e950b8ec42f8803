/*
 * Offers text to any app that handles ACTION_PROCESS_TEXT, through a system chooser. Null, empty
 * or blank text does nothing, and any failure is logged rather than thrown.
 */
package ps.reso.instaeclipse.utils.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.utils.i18n.I18n;
import ps.reso.instaeclipse.utils.log.ModuleLog;

/**
 * Hands a text to a translator app on the device: the chooser lists the apps that act on
 * selected text, and the chosen one shows the translation.
 */
public final class TextTranslator {

    private TextTranslator() {}

    public static void translate(Context ctx, String text) {
        if (ctx == null || text == null || text.trim().isEmpty()) return;
        try {
            // With EXTRA_PROCESS_TEXT_READONLY set to true, the receiving app is told it may not
            // replace the text and only shows a result.
            Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
            Intent chooser = Intent.createChooser(intent, I18n.t(ctx, R.string.ig_translate_text));
            // Started from the Application when no Activity is at hand, which needs a new task.
            if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
        } catch (Throwable t) {
            ModuleLog.line("(IE|Translate) ⚠️ " + t);
        }
    }
}
