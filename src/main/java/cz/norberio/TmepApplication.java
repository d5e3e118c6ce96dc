package cz.norberio;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class TmepApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The theme chosen in the settings is applied at every start.
        applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString(
                getString(R.string.key_pref_theme), getString(R.string.pref_theme_default)));
    }

    /**
     * @param theme One of the values of R.array.pref_theme_values; anything else follows the system.
     */
    public static void applyTheme(String theme) {
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
