/*
 * Hosts a PreferenceFragment loaded from pref_general under a toolbar. It keeps the summary of the
 * after-response preference in line with its chosen list entry. bindPreference installs one shared
 * static listener and calls it once with the stored value, so the summary is correct when first
 * shown and after each change.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends AppCompatActivity {

    /**
     * One listener is shared by every bound preference; it keeps no state of its own.
     */
    static Preference.OnPreferenceChangeListener summaryChangeListener;

    static {
        summaryChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // On the first call from applySummary the value is the stored string, or "" when
                // nothing is saved yet.
                String stringValue = newValue.toString();

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);

                    // findIndexOfValue gives -1 for a value that is not among the entries, for
                    // example "", which clears the summary. Preferences that are not
                    // ListPreference keep their summary as it is.
                    preference.setSummary(
                            index >= 0 ? listPreference.getEntries()[index] : null);

                }
                // Returning true lets the framework save each new value.
                return true;
            }
        };
    }

    static void bindPreference(Preference preference) {
        applySummary(preference);
    }

    private static void applySummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // configure toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace keeps only one settings fragment in the container.
        getFragmentManager().beginTransaction().replace(R.id.settings_fragment_container, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // The up arrow triggers the back behaviour, and then the call is still passed to super.
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);

            // The key must match the preference key in pref_general, or findPreference finds
            // nothing to bind.
            bindPreference(findPreference("key_action_after_response"));
        }

    }


}
