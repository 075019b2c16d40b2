package mobi.nortalia.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import mobi.nortalia.flashlight.lg.FlashlightLG;

/**
 * The start: runs the app, FlashlightLG, with Robolectric as Android's host on the phone of
 * {@link Device}, taps each view (or shown menu item or dialog button) whose id name is given,
 * and prints what the screen shows after the launch and after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("start.taps", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Device.install();
        FlashlightLG activity = Robolectric.buildActivity(FlashlightLG.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show("launch", activity);

        for (String name : System.getProperty("start.taps").trim().split("\\s+")) {
            if (name.isEmpty()) continue;
            tap(activity, name);
            shadowOf(Looper.getMainLooper()).idle();
            show("tap " + name, activity);
        }
    }

    private static void tap(FlashlightLG activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        View view = activity.findViewById(id);
        if (view == null && dialog != null && dialog.isShowing()) view = dialog.findViewById(id);
        if (view != null) {
            view.performClick();
        } else if (popup != null && shadowOf(popup).isShowing()) {
            popup.getMenu().performIdentifierAction(id, 0);
            popup.dismiss();
        } else {
            System.out.println("no " + name + " on the screen");
        }
    }

    private static void show(String step, FlashlightLG activity) {
        System.out.println("== " + step);
        System.out.println("torch: " + (Device.torch() ? "on" : "off"));
        ViewSwitcher glow = activity.findViewById(R.id.glow_switcher);
        System.out.println("glow: " + (glow.getDisplayedChild() == 1 ? "on" : "off"));
        print("info", ((TextView) activity.findViewById(R.id.infoTitle)).getText() + " "
                + ((TextView) activity.findViewById(R.id.infoDescription)).getText());
        System.out.println("ad button: " + (activity.findViewById(R.id.btnAd).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        View snackbar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null) print("snackbar", ((TextView) snackbar).getText());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) print("dialog", shadowOf(dialog).getMessage());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            StringBuilder items = new StringBuilder();
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            print("popup", items);
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            print("notification", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) print("started", started.toUri(0));
    }

    private static void print(String what, CharSequence text) {
        if (text.toString().trim().length() > 0) System.out.println(what + ": " + text);
    }
}
