package com.garrobex.serialmagic.gears.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialmagic.gears.R;

/**
 * Base of the settings screens: a toolbar above the framework PreferenceFragment that the
 * subclass gives. The toolbar's home button calls onToolbarHomePressed.
 */
public abstract class BasePreferenceActivity extends AppCompatActivity {

    /**
     * Asked for only when there is no saved state; the fragment it returns is put into
     * R.id.preference_container.
     */
    public abstract PreferenceFragment getPreferenceFragment();

    public abstract void onToolbarHomePressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home button shows this arrow and arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // After re-creation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.preference_container, getPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow is consumed here, so the superclass does no up navigation of
        // its own.
        if (item.getItemId() == android.R.id.home) {
            onToolbarHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
