/*
 * Binds the generic flashlight classes to this app's concrete subclasses. The static block fixes
 * the activity, service, widget and widget-receiver classes once. Each nested subclass copies the
 * ones its base needs into the inherited fields just before delegating to the base callback, so
 * base code launches and targets these subclasses.
 */
package mobi.nortalia.flashlight.lg;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import mobi.nortalia.flashlight.FlashActivity;
import mobi.nortalia.flashlight.FlashService;
import mobi.nortalia.flashlight.FlashServiceAutostart;
import mobi.nortalia.flashlight.FlashWidget;
import mobi.nortalia.flashlight.FlashWidgetReceiver;

public class FlashlightLG extends FlashActivity {

    /**
     * Static, so every nested component reads the same classes without needing an activity
     * instance.
     */
    private static Class configActivityClass;
    private static Class configServiceClass;
    private static Class configWidgetClass;
    private static Class configWidgetReceiverClass;

    static {
        configActivityClass = FlashlightLG.class;
        configServiceClass = Service.class;
        configWidgetClass = Widget.class;
        configWidgetReceiverClass = WidgetReceiver.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base method
        // runs.
        serviceClass = configServiceClass;
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unused")
    public static class Widget extends FlashWidget {
        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            // Set on every update, before the base code runs with it.
            receiverClass = configWidgetReceiverClass;
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @SuppressWarnings("unused")
    public static class WidgetReceiver extends FlashWidgetReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filled on every broadcast, because the base receiver reads these fields during
            // onReceive.
            activityClass = configActivityClass;
            serviceClass = configServiceClass;
            widgetClass = configWidgetClass;
            super.onReceive(context, intent);
        }
    }

    @SuppressWarnings("unused")
    public static class ServiceAutostart extends FlashServiceAutostart {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Autostart needs only the activity and service classes, not the widget.
            activityClass = configActivityClass;
            serviceClass = configServiceClass;
            super.onReceive(context, intent);
        }
    }

    @SuppressWarnings("unused")
    public static class Service extends FlashService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Without these two assignments the base onStartCommand throws
            // IllegalArgumentException.
            activityClass = configActivityClass;
            widgetClass = configWidgetClass;
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The same requirement applies when a client binds instead of starting the service.
            activityClass = configActivityClass;
            widgetClass = configWidgetClass;
            return super.onBind(intent);
        }
    }
}
