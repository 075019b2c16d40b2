/*
 * Tests the main screen of FlashlightLG on Robolectric: launching, tapping the button and the
 * menu, the settings screen, click sounds, the ad button and closing, with the bound service doing
 * the torch work. Most tests install the phone of Device first and then use launch. launch also
 * runs the main looper, so work posted during start-up, such as lighting the torch, is done before
 * the asserts. Preferences are written with commit, which saves at once.
 */
package mobi.nortalia.flashlight;

import static mobi.nortalia.flashlight.Device.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mobi.nortalia.flashlight.lg.FlashlightLG;

/** The main screen, run through FlashlightLG and its bound service. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightLGTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, the same store the settings screen fills, as the defaults
     * test shows.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static ActivityController<FlashlightLG> launch() {
        ActivityController<FlashlightLG> controller = Robolectric.buildActivity(FlashlightLG.class).setup();
        idle();
        return controller;
    }

    /**
     * Clicks the view and runs what the click posted, so the asserts see its result.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Child 1 is the glow shown and child 0 is no glow, as the torch-on and torch-off asserts pair
     * them.
     */
    private static int glow(Activity activity) {
        return ((ViewSwitcher) activity.findViewById(R.id.glow_switcher)).getDisplayedChild();
    }

    @Test
    public void openingBindsTheServiceAndTurnsTheTorchOn() {
        Device.install();
        FlashlightLG activity = launch().get();
        // With auto on by default, the launch itself binds the service and lights the torch.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(Device.torch());
        assertEquals(1, glow(activity));
    }

    @Test
    public void withAutoOffTheFirstTapBindsAndTurnsTheTorchOn() {
        Device.install();
        prefs.edit().putBoolean("auto", false).commit();
        FlashlightLG activity = launch().get();
        // With auto off nothing binds at launch. The first tap both binds the service and lights
        // the torch.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(0, glow(activity));

        tap(activity, R.id.btn);
        assertTrue(Device.torch());
    }

    @Test
    public void tapTogglesTorchVibrationGlowButtonAndNotification() {
        Device.install();
        FlashlightLG activity = launch().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ImageView btn = activity.findViewById(R.id.btn);

        tap(activity, R.id.btn);
        assertFalse(Device.torch());
        assertEquals(0, glow(activity));
        // getCreatedFromResId tells which drawable the button now shows.
        assertEquals(R.drawable.off, shadowOf(btn.getDrawable()).getCreatedFromResId());
        // With the torch off, no notification is posted.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        tap(activity, R.id.btn);
        assertTrue(Device.torch());
        assertEquals(1, glow(activity));
        assertEquals(R.drawable.on, shadowOf(btn.getDrawable()).getCreatedFromResId());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The vibrator pattern waits 0 ms, then vibrates for 24 ms.
        assertArrayEquals(new long[]{0, 24}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void legacyPhoneIgnoresATapBeforeTheConnectionAndTurnsOffATorchRecordedOnBeforeARestart() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be Lollipop so the app takes the android.hardware.Camera path. The finally
        // block restores SDK_INT, because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            // The stored state says the torch was on when the app last ran.
            prefs.edit().putBoolean(FlashPreference.KEY_STATE, true).commit();
            ActivityController<FlashlightLG> controller = Robolectric.buildActivity(FlashlightLG.class).create();
            FlashlightLG activity = controller.get();
            // before the service connection arrives
            activity.findViewById(R.id.btn).performClick();
            controller.start().resume();
            idle();

            tap(activity, R.id.btn);
            // The first real tap turns off the torch that the stored state recorded as on, so the
            // glow is off.
            assertEquals(0, glow(activity));
            tap(activity, R.id.btn);
            assertEquals(1, glow(activity));
            // Reads the private camera of the activity's controller field to check its torch mode
            // and preview.
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "camera");
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void withoutCameraTheErrorShowsAsToastThenSnackbar() {
        // Device.install is not called here, so the phone has no camera and the torch fails.
        FlashlightLG activity = launch().get();
        // at the launch no activity is bound yet when the torch fails
        String error = ShadowToast.getTextOfLatestToast();
        // The launch's torch failure has already produced a toast with some text.
        assertTrue(error.length() > 0);

        tap(activity, R.id.btn);
        TextView snackbar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Once the activity is up, the same error text shows as a snackbar instead of a toast.
        assertEquals(error, snackbar.getText().toString());
    }

    @Test
    public void infoShowsOnTheFirstAndEveryTenthTorchOn() {
        Device.install();
        FlashlightLG activity = launch().get();
        assertEquals(activity.getString(R.string.info_compatible), text(activity, R.id.infoTitle));
        assertEquals(Helper.getMarketDeviceName(), text(activity, R.id.infoDescription));

        ((TextView) activity.findViewById(R.id.infoTitle)).setText("");
        tap(activity, R.id.btn);
        tap(activity, R.id.btn);
        // The second torch-on, after an off and an on, does not bring the info back.
        assertEquals("", text(activity, R.id.infoTitle));

        // With count at 9, the next torch-on is the tenth, which shows the info again.
        prefs.edit().putInt("count", 9).commit();
        tap(activity, R.id.btn);
        tap(activity, R.id.btn);
        assertEquals(activity.getString(R.string.info_compatible), text(activity, R.id.infoTitle));
    }

    @Test
    public void ratingPromptAfterTheTenthUseUntilRated() {
        Device.install();
        // With count at 9, the rating prompt is showing after the launch and one tap.
        prefs.edit().putInt("count", 9).commit();
        FlashlightLG activity = launch().get();
        tap(activity, R.id.btn);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store link for the app's package and marks the app as
        // rated.
        assertEquals("market://details?id=mobi.nortalia.flashlight", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rated", false));

        prefs.edit().putInt("count", 19).commit();
        tap(activity, R.id.btn);
        tap(activity, R.id.btn);
        // Still only one dialog has ever been shown: passing the twentieth use with rated set
        // brings no new prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // the rated flag clears at the torch-on after a multiple of 50
        prefs.edit().putInt("count", 50).commit();
        // One more tap with count at 50 clears the rated flag.
        tap(activity, R.id.btn);
        assertFalse(prefs.getBoolean("rated", true));
    }

    @Test
    public void menuOpensSettingsRateShareAndContact() {
        Device.install();
        FlashlightLG activity = launch().get();
        tap(activity, R.id.menu);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Four items: settings, share, contact and rate.
        assertEquals(4, menu.size());

        menu.performIdentifierAction(R.id.action_preference, 0);
        assertEquals(FlashPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_share, 0);
        // Sharing goes through a chooser, so the share intent itself is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=mobi.nortalia.flashlight"));
        menu.performIdentifierAction(R.id.action_contact, 0);
        assertEquals("mailto:" + activity.getString(R.string.contact_email), shadowOf(activity).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.action_rate, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsHaveTheirDefaultsAndNoAdsSwitch() {
        // setup runs the settings screen, which also writes the default sensitivity into the
        // shared preferences read below.
        PreferenceActivity settings = Robolectric.buildActivity(FlashPreference.class).setup().get();
        assertTrue(((TwoStatePreference) settings.findPreference("auto")).isChecked());
        assertFalse(((TwoStatePreference) settings.findPreference("sound")).isChecked());
        assertTrue(((TwoStatePreference) settings.findPreference("chop")).isChecked());
        assertEquals(50, prefs.getInt("chop_sensitivity", 0));
        assertNull(settings.findPreference(FlashPreference.KEY_ADS));
    }

    @Test
    public void clickSoundPlaysOnTorchOnAndOff() {
        Device.install();
        prefs.edit().putBoolean("sound", true).commit();
        FlashlightLG activity = launch().get();
        // The activity's private players for the two click sounds.
        MediaPlayer on = ReflectionHelpers.getField(activity, "soundOn");
        MediaPlayer off = ReflectionHelpers.getField(activity, "soundOff");
        assertTrue(played(on));
        // The launch lit the torch, so only the on click has played.
        assertFalse(played(off));

        tap(activity, R.id.btn);
        assertTrue(played(off));
    }

    /**
     * STARTED and PLAYBACK_COMPLETED both count, since a short sound may already have finished.
     */
    private static boolean played(MediaPlayer player) {
        return EnumSet.of(STARTED, PLAYBACK_COMPLETED).contains(shadowOf(player).getState());
    }

    @Test
    public void adButtonShowsTheAdThenThanks() {
        Device.install();
        FlashlightLG activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAd).getVisibility());

        activity.findViewById(R.id.btnAd).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btnAd).getVisibility());
        assertEquals(activity.getString(R.string.thanks), text(activity, R.id.infoTitle));
        assertEquals(activity.getString(R.string.thanks_ads), text(activity, R.id.infoDescription));
    }

    @Test
    public void closingAndBackTurnTheTorchOff() {
        Device.install();
        ActivityController<FlashlightLG> controller = launch();
        assertTrue(Device.torch());
        // Pausing, stopping and destroying the activity turns the torch off and unbinds the
        // service.
        controller.pause().stop().destroy();
        idle();
        assertFalse(Device.torch());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // A fresh launch lights the torch again, so back can be checked on its own.
        FlashlightLG activity = launch().get();
        assertTrue(Device.torch());
        activity.onBackPressed();
        assertFalse(Device.torch());
    }
}
