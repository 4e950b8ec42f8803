/*
 * Content provider that hands out append-only descriptors for per-package log files kept in the
 * ig_logs folder under the app's files directory. The caller's uid decides the file name. The
 * provider's own uid writes to com.instagram.android.log, and any other uid must own a package in
 * CommonUtils.SUPPORTED_PACKAGES. Query, insert, delete and update do nothing.
 */
package ps.reso.instaeclipse.utils.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import ps.reso.instaeclipse.utils.core.CommonUtils;

public class LogMirrorProvider extends ContentProvider {
    public static final String AUTHORITY = "ps.reso.instaeclipse.logmirror";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/log");
    private static final String DIR = "ig_logs";

    public static File mirrorDir(Context context) {
        return new File(context.getFilesDir(), DIR);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("no context");
        // Any mode without "w" is refused, so a read-only open gets nothing. A mode such as "rw"
        // passes this check, but the file is still opened write-only.
        if (!mode.contains("w")) throw new SecurityException("write-only");

        int uid = Binder.getCallingUid();
        boolean isBundledHost = uid == android.os.Process.myUid();

        String packageName = null;
        if (isBundledHost) {
            // Calls from our own process are logged under the main Instagram package.
            packageName = "com.instagram.android";
        } else {
            // Accept the caller only if its uid owns a supported package.
            String[] callers = context.getPackageManager().getPackagesForUid(uid);
            // getPackagesForUid can return null, or several packages for a shared uid. The first
            // supported package in the returned order names the file.
            if (callers != null) {
                for (String caller : callers) {
                    if (CommonUtils.SUPPORTED_PACKAGES.contains(caller)) {
                        packageName = caller;
                        break;
                    }
                }
            }
        }
        if (packageName == null) throw new SecurityException("caller is not a supported Instagram package");

        File dir = mirrorDir(context);
        // mkdirs is attempted only when the directory is missing, and a failure is reported as
        // FileNotFoundException.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException("cannot create " + dir);

        // CREATE with APPEND means each open adds to the existing log, for example
        // com.instagram.android.log, and never truncates it.
        return ParcelFileDescriptor.open(new File(dir, packageName + ".log"),
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_APPEND);
    }

    @Override
    public String getType(Uri uri) { return "text/plain"; }

    /**
     * Reads through a cursor are not offered, and null is returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
