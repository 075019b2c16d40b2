/*
 * Turns each widget broadcast into a start of the service with the switch and foreground extras
 * set, so the service toggles the torch while running in the foreground.
 */
package mobi.nortalia.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the widget's taps and has the service toggle the flash in the foreground.
 */
public class FlashWidgetReceiver extends BroadcastReceiver {

    protected Class activityClass, serviceClass, widgetClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, serviceClass);
        service.putExtra("switch", true);
        service.putExtra("foreground", true);

        // From Android O on, a service started from the background must be started through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
