/*
 * Runs the main screen's rate, share and contact actions against the FlashActivity it is built
 * with. Rating and sharing both use a store link built from the package name. Two static helpers
 * report the device's name and whether it looks like an emulator.
 */
package mobi.nortalia.flashlight;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * The store, share and contact actions of the main screen, and what the app tells of the device.
 */
public class Helper {

    private final FlashActivity activity;

    public Helper(FlashActivity activity) {
        this.activity = activity;
    }

    private String getStoreLink() {
        return "market://details?id=" + activity.getPackageName();
    }

    public void actionRate() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink())));
                        // Runs only when the positive button is picked. The negative button has no
                        // listener, so declining calls nothing here.
                        activity.rateCallback();
                    }
                })
                .setNegativeButton(R.string.rate_no, null)
                .show();
    }

    public void actionShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + getStoreLink());
        // Wrapping the intent in a chooser lets the user pick the app to share through each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
    }

    public void actionContact() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(intent);
    }

    /**
     * The name a store lists the device under: the manufacturer, unless the model already starts
     * with it, then the model; capitalised.
     */
    public static String getMarketDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix is compared case-insensitively. With manufacturer "maker" and model "Maker
        // X1" the name stays "Maker X1". With model "X1" it becomes "maker X1", and then "Maker
        // X1" after the capitalising below.
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static boolean isEmulator() {
        // Any one of the four matches is enough.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
    }
}
