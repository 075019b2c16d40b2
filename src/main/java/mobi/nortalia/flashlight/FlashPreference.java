/*
 * Preferences screen loaded from XML. It drops the ads toggle when no banner ad unit is
 * configured, and it defines the shared keys that FlashActivity and FlashController read.
 */
package mobi.nortalia.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FlashPreference extends PreferenceActivity {

    public static String KEY_ADS = "ads";
    public static String KEY_STATE = "state";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean adBannerEnabled = !getString(R.string.admob_banner).isEmpty();

        addPreferencesFromResource(R.xml.preferences);

        if (!adBannerEnabled) {
            getPreferenceScreen().removePreference(findPreference(KEY_ADS));
        }
    }
}
