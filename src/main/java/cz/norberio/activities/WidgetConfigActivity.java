package cz.norberio.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.norberio.fragments.WidgetConfigFragment;

/**
 * Opened by the launcher when a widget is placed; the fragment reads the widget's id from this
 * activity's intent.
 */
public class WidgetConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WidgetConfigFragment(), WidgetConfigFragment.TAG)
                    .commit();
        }
    }
}
