/*
 * Drives the flash service three ways and checks the torch, the foreground notification, stopping
 * and the wake lock. It uses intents with boolean extras, a tap on the home-screen widget and the
 * boot broadcast. Robolectric only records a service started through startService, so startNext
 * takes that recorded intent and delivers it to a service controller by hand.
 */
package mobi.nortalia.flashlight;

import static mobi.nortalia.flashlight.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

import mobi.nortalia.flashlight.lg.FlashlightLG;

/** The service started by intent, by the widget and at boot. */
@RunWith(RobolectricTestRunner.class)
public class FlashServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an explicit intent for the service with each named extra set to true.
     */
    private static Intent extras(String... names) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashlightLG.Service.class);
        for (String name : names) intent.putExtra(name, true);
        return intent;
    }

    /** Does the host's part for a started service: hands it the intent the app started it with. */
    private ServiceController<FlashlightLG.Service> startNext(ServiceController<FlashlightLG.Service> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the recorded start was for another service class.
        assertEquals(FlashlightLG.Service.class.getName(), intent.getComponent().getClassName());
        // Without a controller a new service is created. Passing one in keeps its state, so the
        // second widget tap reaches the same service.
        if (service == null) service = Robolectric.buildService(FlashlightLG.Service.class).create();
        return service.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void extrasSwitchStartAndForegroundWithWakeLock() throws InterruptedException {
        Device.install();
        ServiceController<FlashlightLG.Service> service = Robolectric.buildService(FlashlightLG.Service.class).create();
        ShadowService shadow = shadowOf(service.get());

        service.withIntent(extras("start", "foreground")).startCommand(0, 1);
        assertTrue(Device.torch());
        assertNotNull(shadow.getLastForegroundNotification());
        // start together with foreground both lights the torch and puts the service in the
        // foreground.
        assertFalse(shadow.isForegroundStopped());
        // start only turns the torch on when it is off
        service.withIntent(extras("start")).startCommand(0, 2);
        assertTrue(Device.torch());

        // the service's timer takes the wake lock on its own thread
        for (int i = 0; i < 40 && !ShadowPowerManager.getLatestWakeLock().isHeld(); i++) Thread.sleep(50);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // switch on a lit torch turns it off. The service then leaves the foreground and stops
        // itself.
        service.withIntent(extras("switch")).startCommand(0, 3);
        assertFalse(Device.torch());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        // the wake lock is no longer renewed
        Thread.sleep(200);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void widgetTapTogglesTheTorchInTheForeground() {
        Device.install();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FlashlightLG.Widget.class, R.layout.widget);
        ImageView button = widgets.getViewFor(id).findViewById(R.id.widget_button);

        // The click fires the widget's pending broadcast. idle lets the receiver run and record
        // its service start.
        button.performClick();
        idle();
        ServiceController<FlashlightLG.Service> service = startNext(null);
        assertTrue(Device.torch());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        button.performClick();
        idle();
        // This is the same controller, so the second switch finds the torch on and turns it off.
        startNext(service);
        assertFalse(Device.torch());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheServiceForTheChopGesture() {
        Device.install();
        // The autostart receiver starts the service with no extras. The torch is first checked
        // after the chops, which rely on the started service listening to the accelerometer.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        startNext(null);

        // Two chops light the torch and two more turn it off. No clock time passes, so each pair
        // falls within a second.
        Device.chop(60);
        Device.chop(60);
        assertTrue(Device.torch());
        Device.chop(60);
        Device.chop(60);
        assertFalse(Device.torch());
    }
}
