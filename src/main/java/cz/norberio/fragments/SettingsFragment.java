/*
 * Builds the settings screen from R.xml.settings and wires its entries to actions: rescheduling
 * widget updates, applying a theme, showing the bundled licences, opening the privacy policy and
 * displaying the app version. Each findPreference result is used without a null check, so every
 * key looked up must exist in that XML.
 */
package cz.norberio.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import cz.norberio.R;
import cz.norberio.TmepApplication;
import cz.norberio.widgets.WidgetProvider;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String TAG = "SettingsFragment";

    public SettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        ListPreference prefWidgetUpdatePeriod = findPreference(
                getString(R.string.key_pref_widget_update_period));

        // The new value is stored before rescheduling, since scheduleUpdate reads it from the
        // preferences; returning true would store it only after this listener.
        prefWidgetUpdatePeriod.setOnPreferenceChangeListener((preference, newValue) -> {
            prefWidgetUpdatePeriod.setValue((String) newValue);
            WidgetProvider.scheduleUpdate(getActivity());
            return true;
        });

        ListPreference prefTheme = findPreference(getString(R.string.key_pref_theme));
        prefTheme.setOnPreferenceChangeListener((preference, newValue) -> {
            // The theme is applied from newValue, because the stored value is still the old one
            // while the listener runs.
            TmepApplication.applyTheme((String) newValue);
            return true;
        });

        handleLicences();
        setVersion();

        // Parsed once when the preferences are created; a click opens it with whatever app handles
        // ACTION_VIEW for that URI.
        Uri policyUri = Uri.parse(getString(R.string.url_privacy_policy));
        Preference prefPrivacyPolicy = findPreference(getString(R.string.key_pref_privacy_policy));
        prefPrivacyPolicy.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(Intent.ACTION_VIEW, policyUri));
            return true;
        });
    }

    private void handleLicences() {
        Preference prefLicences = findPreference(getString(R.string.key_pref_open_source_licences));

        prefLicences.setOnPreferenceClickListener(preference -> {
            // A new WebView and dialog are built on each click, loading the licence page from the
            // app's assets.
            WebView webView = new WebView(getActivity());
            webView.loadUrl("file:///android_asset/open_source_licences.html");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(webView);
            builder.setNegativeButton(R.string.action_close, null);
            builder.show();

            return true;
        });
    }

    private void setVersion() {
        String version = null;

        try {
            // Flag 0 requests basic package info, which is enough here because only versionName is
            // read.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the lookup fails, the version entry keeps whatever summary the XML gives it.
        if (version != null) {
            Preference prefVersion = findPreference(getString(R.string.key_pref_version));
            prefVersion.setSummary(version);
        }
    }
}
