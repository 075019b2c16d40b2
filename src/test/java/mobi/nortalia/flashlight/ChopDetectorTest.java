/*
 * Checks the chop gesture by feeding accelerometer readings through Device, both to the detector
 * alone with a counting callback and to the running app, where two chops toggle the torch. Each
 * test installs the phone of Device first, because the activity and service need its camera and
 * accelerometer when they start.
 */
package mobi.nortalia.flashlight;

import static mobi.nortalia.flashlight.Device.chop;
import static mobi.nortalia.flashlight.Device.idle;
import static mobi.nortalia.flashlight.Device.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.nortalia.flashlight.lg.FlashlightLG;

/** The chop gesture: the detector's rule and the two chops that toggle the torch. */
@RunWith(RobolectricTestRunner.class)
public class ChopDetectorTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Bumped by the detector's callback; it counts the chops the detector recognised.
     */
    private int chops;

    @Test
    public void twoChopsToggleTheTorchOfTheOpenApp() {
        Device.install();
        Robolectric.buildActivity(FlashlightLG.class).setup();
        idle();
        // The open app has already lit the torch, so two chops should turn it off.
        assertTrue(Device.torch());
        chop(60);
        chop(60);
        assertFalse(Device.torch());
    }

    @Test
    public void aChopPassesTheThresholdWithYNegativeAndFallsWithin256Ms() throws InterruptedException {
        Device.install();
        ChopDetector detector = new ChopDetector(() -> chops++, 50);
        Device.sensors().registerListener(detector, Device.sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 0);

        // At sensitivity 50 a swing to 49 stays under the threshold. The next swing has y
        // positive, so its fall does not count either.
        chop(49);
        move(60, 1);
        move(-1, -1);
        // the detector times the fall by the wall clock
        move(60, -1);
        Thread.sleep(300);
        move(-1, -1);
        assertEquals(0, chops);

        // A swing to 51 with y negative, falling back at once, is one chop.
        chop(51);
        assertEquals(1, chops);
        // the fall alone does not count again
        move(-1, -1);
        assertEquals(1, chops);

        detector.setSensitivity(80);
        // Raising the sensitivity to 80 lowers the swing needed, so 21 now counts.
        chop(21);
        assertEquals(2, chops);
    }

    @Test
    public void theTorchNeedsTwoChopsWithinASecondWhileChopIsOn() {
        Device.install();
        Robolectric.buildService(FlashlightLG.Service.class).create().startCommand(0, 1);

        chop(60);
        // Over a second passes here, so the first chop no longer pairs with the next one. Only the
        // second and third chops together toggle the torch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        chop(60);
        assertFalse(Device.torch());
        chop(60);
        assertTrue(Device.torch());

        // commit writes at once, so the running service sees chop turned off before the next two
        // chops.
        prefs.edit().putBoolean("chop", false).commit();
        chop(60);
        chop(60);
        assertTrue(Device.torch());
    }

    @Test
    public void aNewChopSensitivityReachesTheDetector() {
        Device.install();
        Robolectric.buildService(FlashlightLG.Service.class).create().startCommand(0, 1);
        prefs.edit().putInt("chop_sensitivity", 80).commit();
        // At the default 50 a swing to 30 would not count. With 80 the two chops light the torch.
        chop(30);
        chop(30);
        assertTrue(Device.torch());
    }
}
