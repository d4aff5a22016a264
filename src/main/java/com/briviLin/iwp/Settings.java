/*
 * Shows the wallpaper settings screen from the setting XML resource and copies four checkbox
 * values into the WALLPAPER shared preferences file. Each checkbox listener writes its new Boolean
 * under the same key as the preference. It then sends a broadcast whose action names that setting,
 * so other components can re-read the file. Returning true lets each checkbox keep the change as
 * well.
 */
package com.briviLin.iwp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import org.taiwan_ovoy.iwp.R;

public class Settings extends PreferenceActivity
        implements OnSharedPreferenceChangeListener {

    private SharedPreferences preferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
        // MediaUtils also writes to this private WALLPAPER file.
        preferences = getSharedPreferences("WALLPAPER",MODE_PRIVATE);

        // Each key must exist in the setting XML, since findPreference returns null otherwise and
        // registering the listener below would throw.
        backgroundEffect = (CheckBoxPreference) findPreference("BACKGROUND_EFFECT");
        soundEffect = (CheckBoxPreference) findPreference("SOUND_EFFECT");
        avatarAdjustLock = (CheckBoxPreference) findPreference("AVATAR_ADJUST_LOCK");
        motionComplete = (CheckBoxPreference) findPreference("MOTION_COMPLETE");
        backgroundEffect.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // apply() updates the in-memory value at once, so writing before the broadcast
                // lets receivers in this process read the new value. For a checkbox preference,
                // newValue is a Boolean.
                preferences.edit().putBoolean("BACKGROUND_EFFECT",(Boolean)newValue).apply();
                sendBroadcast(new Intent("android.wallpaper.change_background_effect"));
                return true;
            }
        });
        soundEffect.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferences.edit().putBoolean("SOUND_EFFECT",(Boolean)newValue).apply();
                sendBroadcast(new Intent("android.wallpaper.change_sound_effect"));
                return true;
            }
        });
        avatarAdjustLock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferences.edit().putBoolean("AVATAR_ADJUST_LOCK",(Boolean)newValue).apply();
                sendBroadcast(new Intent("android.wallpaper.change_avatar_adjust_lock"));
                return true;
            }
        });
        motionComplete.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferences.edit().putBoolean("MOTION_COMPLETE",(Boolean)newValue).apply();
                // The action for this key is change_motion_action, not a name built from the key,
                // so receivers must listen for it exactly.
                sendBroadcast(new Intent("android.wallpaper.change_motion_action"));
                return true;
            }
        });
    }

    /**
     * Assigned in onCreate and used only to register their listeners.
     */
    private CheckBoxPreference backgroundEffect;
    private CheckBoxPreference soundEffect;
    private CheckBoxPreference avatarAdjustLock;
    private CheckBoxPreference motionComplete;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
