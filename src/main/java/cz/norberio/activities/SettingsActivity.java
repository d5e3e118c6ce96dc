package cz.norberio.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.norberio.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment(), SettingsFragment.TAG)
                    .commit();
        }
    }
}
