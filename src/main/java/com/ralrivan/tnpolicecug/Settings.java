/*
 * Shows SettingsFragment in the settings container below a toolbar titled with the app name.
 */
package com.ralrivan.tnpolicecug;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.data.SettingsFragment;

import com.google.android.material.appbar.MaterialToolbar;

public class Settings extends AppCompatActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("TNPolice CUG");
        setSupportActionBar(toolbar);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and a second copy would be stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
    }

}
