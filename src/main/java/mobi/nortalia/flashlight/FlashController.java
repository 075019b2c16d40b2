/*
 * Switches the camera torch on and off, through CameraManager on M and later and through the
 * legacy Camera API before that. The result is recorded as a boolean in shared preferences, which
 * isOn() reads. Each success vibrates if asked, saves the state, shows or cancels a notification,
 * calls the Actions listener and refreshes the home-screen widget, in that order. At construction
 * the controller also starts feeding accelerometer events to a ChopDetector, and two detections
 * within about a second toggle the flash. onDestroy must be called to unregister that sensor
 * listener.
 */
package mobi.nortalia.flashlight;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FlashController implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface Actions {
        void onFlashOn();
        void onFlashOff();
        void onFlashError(String errorMessage);
    }

    public static final String NOTIFICATION_CHANNEL = "mobi.nortalia.flashlight.notifications.channel";
    /**
     * The same ID is used by notify and cancel, so cancelling removes the notification posted on
     * flash-on.
     */
    public static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final Class activityClass, widgetClass;
    //cameras
    private ArrayList<String> cameraIdsMarshmallow = new ArrayList<>();
    private ArrayList<Integer> cameraIds = new ArrayList<>();
    private Actions listener;
    private CameraManager camManager;
    private Camera camera;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    /**
     * Created by the ChopListener constructor, so it posts to the looper of the thread that built
     * this controller.
     */
    private Handler handler;
    private SensorManager sensorManager;
    private ChopDetector chopDetector;

    public FlashController(Context context, Class activityClass, Class widgetClass, Actions listener) {
        this.context = context;
        this.activityClass = activityClass;
        this.widgetClass = widgetClass;
        this.listener = listener;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        //chop detector
        chopDetector = new ChopDetector(new ChopListener(), prefs.getInt("chop_sensitivity", 50));
        // Registered for as long as this controller lives, at the UI-rate delay, until onDestroy
        // unregisters it.
        sensorManager.registerListener(chopDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        // Lets a changed sensitivity reach the detector without rebuilding it.
        prefs.registerOnSharedPreferenceChangeListener(this);

        prefsEditor = prefs.edit();
    }

    /**
     * Counts detections inside a window that restarts on each detection. With size 2, the first
     * detection sets count to 1 and schedules a reset in 1024 ms. A second detection before that
     * cancels the reset, sets count back to 0 and toggles the back torch with vibration.
     */
    private class ChopListener implements ChopDetector.ChopDetectionListener {
        private int count = 0;
        private final Runnable callback;

        ChopListener() {
            handler = new Handler();
            callback = new Runnable() {
                @Override
                public void run() {
                    System.err.println("m3x reset!");
                    count = 0;
                }
            };
        }

        @Override
        public void onChop() {
            //check if auto on chop is disabled
            if (!prefs.getBoolean("chop", true)) {
                return;
            }

            //run callback
            runOnChop(2);
        }

        private void runOnChop(int size) {
            count++;

            System.err.println("m3x run:" + count);

            //remove by default
            handler.removeCallbacks(callback);

            if (count >= size) {
                //switch flash directly when chopped # times
                count = 0;
                switchFlash(true, false, true);
            } else {
                //reset count after about 1 second
                handler.postDelayed(callback, 1024);
            }
        }
    }

    public void onDestroy() {
        sensorManager.unregisterListener(chopDetector);
    }

    public void switchFlash(boolean back, boolean front, boolean haptic) {
        // Chooses the direction from the stored state, not from querying the camera hardware.
        if (isOn()) {
            off(haptic);
        } else {
            on(back, front, haptic);
        }
    }

    public boolean on(boolean back, boolean front, boolean haptic) {
        // On an emulator the whole success path runs without touching any camera.
        if (Helper.isEmulator()) {
            //force on
            onSuccess(haptic);
            return true;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    if (back) {
                        // Index 0 of the ID list is taken as the back camera and index 1 as the
                        // front. Asking for the front on a device with a single ID throws, and the
                        // catch below turns that into onFlashError and a false return.
                        String cameraId = camManager.getCameraIdList()[0];
                        if (cameraId != null) {
                            camManager.setTorchMode(cameraId, true);
                            cameraIdsMarshmallow.add(cameraId);
                        }
                    }
                    if (front) {
                        String cameraId = camManager.getCameraIdList()[1];
                        if (cameraId != null) {
                            camManager.setTorchMode(cameraId, true);
                            cameraIdsMarshmallow.add(cameraId);
                        }
                    }
                }
            } else {
                camera = Camera.open(0);
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                // Preview must be running for the legacy torch mode to light.
                camera.startPreview();
            }
            onSuccess(haptic);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A legacy camera opened before the failure is released, so the next on() can open it.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            // On failure the stored state is left unchanged and the listener gets the exception
            // message.
            listener.onFlashError(e.getMessage());
            return false;
        }
    }

    public boolean off(boolean haptic) {
        if (Helper.isEmulator()) {
            //force off
            offSuccess(haptic);
            return true;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (camManager != null) {
                    for (String id : cameraIdsMarshmallow) {
                        camManager.setTorchMode(id, false);
                    }
                }
                // Cleared even when no CameraManager was obtained, so stale IDs never carry over
                // to the next on().
                cameraIdsMarshmallow.clear();
            } else if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            offSuccess(haptic);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFlashError(e.getMessage());
            return false;
        }
    }

    /**
     * The state is saved before the listener and widget run, because updateWidget and any isOn()
     * call made by a listener read the stored state.
     */
    private void onSuccess(boolean haptic) {
        if (haptic) {
            vibrate(new long[]{0, 24});
        }
        set(true);
        notificationCreate(true);
        listener.onFlashOn();
        updateWidget();
    }

    private void offSuccess(boolean haptic) {
        if (haptic) {
            vibrate(new long[]{0, 24});
        }
        set(false);
        notificationCancel();
        listener.onFlashOff();
        updateWidget();
    }

    private void set(boolean state) {
        prefsEditor.putBoolean(FlashPreference.KEY_STATE, state);
        // commit writes synchronously, so the new state is stored before the notification, the
        // listener and the widget run.
        prefsEditor.commit();
    }

    public boolean isOn() {
        return prefs.getBoolean(FlashPreference.KEY_STATE, false);
    }

    public void vibrate(long[] pattern) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The pattern {0, 24} means no delay followed by a 24 ms vibration, and -1 means it
            // does not repeat.
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            v.vibrate(pattern, -1);
        }
    }

    private void updateWidget() {
        RemoteViews remoteViews = new RemoteViews(context.getApplicationContext()
                    .getPackageName(), R.layout.widget);

        if (isOn()) {
            remoteViews.setImageViewResource(R.id.widget_button, R.drawable.on);
        } else {
            remoteViews.setImageViewResource(R.id.widget_button, R.drawable.off);
        }

        // One RemoteViews is pushed to every instance of the widgetClass provider.
        ComponentName widget = new ComponentName(context.getPackageName(), widgetClass.getName());
        AppWidgetManager.getInstance(context).updateAppWidget(widget, remoteViews);
    }

    public void notificationCreate(boolean on) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on O and later. Creating the channel again with the same ID on
            // every call leaves the existing channel in place.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    "Background Flashlight Service", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, activityClass);
        // The tap intent opens activityClass with a "turn_off" extra. Request code 0 and no flags
        // mean every call builds the same PendingIntent.
        intent.putExtra("turn_off", true);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pi)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.notification_description))
                        .setSmallIcon((on)? R.drawable.ic_notification_on : R.drawable.ic_notification_off)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(context.getColor(R.color.colorAccent));
        }

        nm.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void notificationCancel() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        //update chop detector sensitivity
        chopDetector.setSensitivity(prefs.getInt("chop_sensitivity", 50));
    }
}
