/*
 * Runs the flashlight as an Android service that components can start with intents or bind to. A
 * subclass must fill activityClass and widgetClass before onStartCommand or onBind runs, since
 * both methods reject a service without them and then call init. init builds one FlashController
 * with this service as its listener, applies the intent's "switch", "start" and "foreground"
 * extras, and restarts a timer that holds a short wake lock while the flash is on. Controller
 * events come back through onFlashOn, onFlashOff and onFlashError. Each is passed on to the
 * registered activity callback, and turning off also ends foreground mode and stops the service.
 */
package mobi.nortalia.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class FlashService extends Service implements FlashController.Actions {

    /**
     * Returned from onBind; a client in the same process casts it to LocalBinder and calls
     * getService to reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder{
        FlashService getService()
        {
            return FlashService.this;
        }
    }

    /**
     * Both must be assigned by a subclass before onStartCommand or onBind runs; they are handed to
     * FlashController, and activityClass is also the notification's tap target.
     */
    protected Class activityClass;
    protected Class widgetClass;
    protected FlashController controller;
    private FlashController.Actions activityCallback;
    /**
     * Set only by myStartForeground and cleared by myStopForeground, so onFlashOff leaves
     * foreground mode only after it was entered.
     */
    private boolean foreground;
    private Timer timer;

    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_CHANNEL = "mobi.nortalia.flashlight.notifications.channel";
    public static final String NOTIFICATION_TURN_OFF = "turn_off";

    public FlashService() {}

    @SuppressWarnings({"unused","UnusedReturnValue"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (activityClass == null || widgetClass == null) throw new IllegalArgumentException("Please configure FlashService!");
        init(intent);
        // START_NOT_STICKY means the system does not recreate the service after killing it; a new
        // start intent is needed.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("unused")
    @Override
    public IBinder onBind(Intent intent) {
        if (activityClass == null || widgetClass == null) throw new IllegalArgumentException("Please configure FlashService!");
        init(intent);
        return binder;
    }

    private Notification getNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, "Background Flashlight Service", NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notificationChannel);
        } 

        // Tapping the notification opens activityClass with the turn_off extra set to true.
        Intent intent = new Intent(this, activityClass);
        intent.putExtra(NOTIFICATION_TURN_OFF, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_description))
                .setSmallIcon(R.drawable.ic_notification_on)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        // Context.getColor needs API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationCompat.setColor(getColor(R.color.colorAccent));
        }

        return notificationCompat.build();
    }

    private void myStartForeground() {
        startForeground(NOTIFICATION_ID, getNotification());
        foreground = true;
    }

    private void myStopForeground() {
        // Passing true also removes the notification, and stopSelf ends the started state, so
        // turning off cleans up both.
        stopForeground(true);
        foreground = false;
        stopSelf();
    }

    private void init(Intent intent){

        // Created once per service instance; later init calls reuse the same controller.
        if (controller == null) controller = new FlashController(this, activityClass, widgetClass,this);

        if (intent != null){
            // "switch" toggles the flash, while "start" turns it on only when it is off, so
            // repeated start intents do not flip it back.
            if (intent.getBooleanExtra("switch",false)) {
                controller.switchFlash(true,false,true);
            }
            if (intent.getBooleanExtra("start",false)) {
                if (!controller.isOn()) controller.on(true,false,true);
            }
            if (intent.getBooleanExtra("foreground",false)) {
                // When the flash is on, the service is promoted with the notification; when off,
                // it enters foreground and leaves at once, which also calls stopSelf.
                if (controller.isOn()) {
                    myStartForeground();
                } else {
                    myStartForeground();
                    myStopForeground();
                }
            }
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"FlashLight::WakeLock");
        // Cancelling the previous timer keeps a single repeating task however many times init
        // runs.
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (controller.isOn()) {
                    // Each acquire times out after 1000 ms and is renewed every tick, so the CPU
                    // stays awake while the flash is on and for at most about a second after it
                    // goes off.
                    wakeLock.acquire(1000);
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask,0,1000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) controller.onDestroy();
        if (timer != null) timer.cancel();
    }

    @Override
    public void onFlashOn() {
        if (activityCallback != null) activityCallback.onFlashOn();
    }

    @Override
    public void onFlashOff() {
        if (activityCallback != null) activityCallback.onFlashOff();
        if (foreground) myStopForeground();
    }

    @Override
    public void onFlashError(String errorMessage) {
        // With no callback registered, errors are shown as a short toast instead.
        if (activityCallback != null) activityCallback.onFlashError(errorMessage);
        else Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
    }

    public FlashController getController() {
        // Passing null skips all intent extras but still ensures the controller exists and
        // restarts the wake-lock timer.
        init(null);
        return controller;
    }

    @SuppressWarnings("unused")
    public void addActivityCallback(FlashController.Actions callback){
        // Only one callback is kept; registering another replaces the previous one.
        activityCallback = callback;
        updateActivityCallback();
    }

    private void updateActivityCallback(){
        // Reports the current state at once, so a newly attached callback starts in sync with the
        // flash.
        if (controller.isOn()) activityCallback.onFlashOn();
        else activityCallback.onFlashOff();
    }
}
