package mobi.nortalia.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone the app runs on, from Robolectric's shadows: a back camera "0" with a flash, an
 * accelerometer and a media player that can play the click sound.
 */
class Device {

    static CameraManager camera() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void install() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera()).addCamera("0", characteristics);
        try {
            camera().setTorchMode("0", false);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    static boolean torch() {
        return shadowOf(camera()).getTorchMode("0");
    }

    /** Lets the main looper run what is due. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void move(float x, float y) {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
        idle();
    }

    /** A swing of the phone to x with y negative, then the fall back below zero. */
    static void chop(float x) {
        move(x, -1);
        move(-1, -1);
    }
}
