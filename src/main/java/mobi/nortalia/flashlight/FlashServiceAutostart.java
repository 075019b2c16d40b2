package mobi.nortalia.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service at boot, so that the chop gesture works without opening the app.
 */
public class FlashServiceAutostart extends BroadcastReceiver {

    protected Class activityClass, serviceClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, serviceClass));
    }
}
