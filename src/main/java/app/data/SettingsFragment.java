/*
 * Shows the settings screen built from the root_preferences XML resource.
 */
package app.data;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.ralrivan.tnpolicecug.R;

public class SettingsFragment extends PreferenceFragmentCompat {
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.root_preferences, rootKey);
  }
}
