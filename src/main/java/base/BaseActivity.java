/*
 * Screens that extend this class pick their theme from a stored flag each time they are created,
 * so one preference switches the whole app.
 */
package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cam.scanner.R;

import utils.PreferenceHelper;

/**
 * Base of the app's screens: applies the light or the dark theme from the "dark_theme" preference
 * before the screen builds its views, so a restart after the switch shows the new theme.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is inflated, because views
        // take their colours from the theme in force when they are built. An unset flag gives the
        // light theme.
        setTheme(PreferenceHelper.getPrefs(this).getBoolean("dark_theme", false)
                ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
