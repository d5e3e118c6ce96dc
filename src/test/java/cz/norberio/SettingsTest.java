package cz.norberio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import cz.norberio.activities.MainActivity;
import cz.norberio.activities.SettingsActivity;
import cz.norberio.fragments.SettingsFragment;
import cz.norberio.widgets.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void choose(ListPreference preference, String value) {
        // What the preference's dialog does with the chosen entry.
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    @Test
    public void settingsFromTheMainMenu() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings
                .getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        choose(fragment.findPreference(settings.getString(R.string.key_pref_theme)), "dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        shadowOf(AppWidgetManager.getInstance(settings))
                .createWidget(WidgetProvider.class, R.layout.widget_error);
        choose(fragment.findPreference(settings.getString(R.string.key_pref_widget_update_period)), "60");
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertEquals(60 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        fragment.findPreference(settings.getString(R.string.key_pref_open_source_licences)).performClick();
        ViewGroup licences = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        assertEquals("file:///android_asset/open_source_licences.html",
                shadowOf((WebView) licences.getChildAt(0)).getLastLoadedUrl());
        assertTrue(new String(settings.getAssets().open("open_source_licences.html").readAllBytes())
                .contains("Volley"));

        assertEquals("1.0", fragment.findPreference(settings.getString(R.string.key_pref_version))
                .getSummary());

        fragment.findPreference(settings.getString(R.string.key_pref_privacy_policy)).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.url_privacy_policy)), privacy.getData());
    }

    @Test
    public void themes() {
        TmepApplication.applyTheme("light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        TmepApplication.applyTheme("default");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        // The stored theme is applied again at the next start.
        TmepApplication app = (TmepApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_theme), "dark").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
