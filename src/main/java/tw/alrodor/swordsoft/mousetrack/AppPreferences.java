/*
 * Shows the app's preference screen, built from the preference XML resource, in or out of
 * fullscreen according to the flag held in the shared GlobalVariable application object. onCreate
 * applies the window flags, loads the preference tree and keeps the "general_help" entry.
 * onPreferenceTreeClick later compares each click against that entry to open the help layout in a
 * dialog.
 */
package tw.alrodor.swordsoft.mousetrack;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class AppPreferences extends PreferenceActivity {
    private Preference m_general_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get global var
        GlobalVariable t_globalVariable = (GlobalVariable)getApplicationContext();

        // set full screen
        updateFullscreenStatus(t_globalVariable.m_bFullscreen);

        addPreferencesFromResource(R.xml.preference);

        // This lookup only finds the entry after the XML is loaded above; it is done once so that
        // clicks can be matched by reference.
        m_general_help = findPreference("general_help");
    }

    // set full screen
    private void updateFullscreenStatus(boolean bFullscreen) {
        // Each branch sets one of the two opposing window flags and clears the other, so a flag
        // left over from an earlier call cannot override the chosen mode.
        if (bFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference == m_general_help) {
            LayoutInflater t_inflater = getLayoutInflater();
            View t_layout;
            t_layout = t_inflater.inflate(R.layout.activity_help, (ViewGroup) findViewById(R.id.helpView));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.preference0_2)
                    .setView(t_layout)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        // True is returned for every preference, whether or not it is the help entry.
        return true;
    }
}
