package ps.reso.instaeclipse.mods.devops.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import ps.reso.instaeclipse.R;
import ps.reso.instaeclipse.mods.media.DataBackup;
import ps.reso.instaeclipse.utils.toast.IeToast;

/**
 * Restores a data backup into the host: the user picks the .zip, and its pieces go to the host's
 * restore receiver one broadcast at a time.
 */
public class DataImportActivity extends Activity {

    private static final int PICK = 1;
    /** Each piece is about 120 KB of broadcast; spacing them keeps the host's queue short. */
    private static final long PACE_MS = 150L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip");
        startActivityForResult(pick, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        List<String> pieces;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            pieces = DataBackup.pieces(in);
        } catch (Exception e) {
            IeToast.makeText(this, R.string.ig_data_restore_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The broker allows only the host here.
        String target = getIntent().getStringExtra("target_package");
        String id = UUID.randomUUID().toString();
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < pieces.size(); i++) {
            Intent piece = new Intent(DataBackup.ACTION_RESTORE)
                    .setPackage(target)
                    .putExtra("id", id)
                    .putExtra("piece", pieces.get(i))
                    .putExtra("index", i)
                    .putExtra("total", pieces.size());
            main.postDelayed(() -> sendBroadcast(piece), i * PACE_MS);
        }
        main.postDelayed(this::finish, pieces.size() * PACE_MS);
    }
}
