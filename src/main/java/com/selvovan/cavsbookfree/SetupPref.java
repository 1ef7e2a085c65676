/*
 * Shows one address preference seeded from the app's CavsConfig and checks each new entry with
 * CavsConfig.parseIp before accepting it.
 */
package com.selvovan.cavsbookfree;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * Settings: the karaoke machine's address. A valid address goes into the running app's config
 * and is saved; CavsBookFree's timer then hands it to the service.
 */
public class SetupPref extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private CavsConfig cfg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		cfg = ((CavsApplication) getApplicationContext()).getConfig();

		EditTextPreference pref = (EditTextPreference) findPreference("server_ip");
		// With no address stored, the preference keeps its own text and summary.
		if (cfg.miServerIp != 0) {
			pref.setText(CavsConfig.ipToString(cfg.miServerIp));
			pref.setSummary(pref.getText());
		}
		pref.setOnPreferenceChangeListener(this);
	}

	public boolean onPreferenceChange(Preference pref, Object value) {
		int ip = CavsConfig.parseIp(value.toString());
		// Returning false rejects the change, so neither the preference nor the config changes;
		// "1.2.3" is rejected this way.
		if (ip == 0) {
			Toast.makeText(this, "Invalid address: " + value, Toast.LENGTH_SHORT).show();
			return false;
		}
		cfg.miServerIp = ip;
		cfg.saveConfig();
		pref.setSummary(CavsConfig.ipToString(ip));
		return true;
	}
}
