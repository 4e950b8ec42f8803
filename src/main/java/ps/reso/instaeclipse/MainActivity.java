package ps.reso.instaeclipse;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ps.reso.instaeclipse.fragments.LoggingFragment;
import ps.reso.instaeclipse.utils.core.BackgroundAccess;
import ps.reso.instaeclipse.utils.core.CommonUtils;

/** The companion's launcher: the Logs tab. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new LoggingFragment())
                    .commit();
            BackgroundAccess.askIfNeeded(this, CommonUtils.companionCache(this), false);
        }
    }
}
