/*
 * Turns accelerometer readings into a two-step gesture signal. A first reading with x above a
 * sensitivity-based threshold and y negative arms the detector and stamps the time. The listener
 * fires once if a later reading with both x and y negative arrives within 256 ms, and that firing
 * disarms the detector.
 */
package mobi.nortalia.flashlight;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ChopDetector implements SensorEventListener {

    public interface ChopDetectionListener {
        void onChop();
    }

    private long lastDetectTime = System.currentTimeMillis();
    private boolean isChop = false;
    /**
     * Percentage-like scale in which a higher value means a lower x threshold. It defaults to 50,
     * but the constructor always overwrites it.
     */
    private int sensitivity = 50;
    private final ChopDetectionListener listener;

    ChopDetector(ChopDetectionListener listener, int sensitivity) {
        this.listener = listener;
        this.sensitivity = sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];

        //higher sensitivity lowers the x threshold
        double threshold = (100.0 - sensitivity) / 100.0 * 100.0;

        // Every qualifying reading re-arms the detector and restarts the 256 ms window. If the
        // swing arrives late, the detector stays armed, so a later in-window swing can still fire.
        if (x > threshold && y < 0) {
            lastDetectTime = getCurrentTime();
            isChop = true;
        } else if (isChop && x < 0 && y < 0) {
            if (getCurrentTime() - lastDetectTime < 256) {
                isChop = false;
                listener.onChop();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
