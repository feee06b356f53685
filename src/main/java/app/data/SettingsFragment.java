package app.data;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Loads the preference screen from an XML resource. A non-null rootKey selects a nested
    // screen.
    setPreferencesFromResource(2132017154, rootKey);
  }
}
