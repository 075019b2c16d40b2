/*
 * Runs the app as a small command-line program. main passes its words to the run test through the
 * start.taps system property, since JUnitCore takes no arguments, and run reads them back. host
 * hands each recorded service start to one service instance, got by binding and kept in a static
 * field. tap looks an id up in the app's resources and then in Android's, and tries the activity,
 * then a showing dialog, then a showing popup menu. show takes the next started activity off the
 * record, so each one is printed once.
 */
package mobi.nortalia.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPopupMenu;

import mobi.nortalia.flashlight.lg.FlashlightLG;

/**
 * The start: runs the app, FlashlightLG, with Robolectric as Android's host on the phone of
 * {@link Device}, taps each view (or shown menu item or dialog button) whose id name is given, or
 * does what the words widget, boot and chop say, and prints what the screen shows after the
 * launch and after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // With bindRealServices set, bindService connects to the app's own service, which host
        // relies on to get the instance.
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
        Device.idle();
        show("launch", activity);

        // Splitting on whitespace after trim keeps the words apart however they were spaced.
        for (String name : System.getProperty("start.taps").trim().split("\\s+")) {
            // An empty word appears only when no words were given, since splitting an empty string
            // yields one empty word.
            if (name.isEmpty()) continue;
            if (name.equals("widget") || name.equals("boot") || name.equals("chop")) {
                host(activity.getApplication(), name);
            } else {
                tap(activity, name);
            }
            // Runs what the step posted before the screen is printed.
            Device.idle();
            show(name, activity);
        }
    }

    /**
     * The widget id, made on the first widget step and reused after it; 0 means none has been made
     * yet.
     */
    private static int widget;
    /**
     * The running service, got once by binding and kept across steps so its state carries over.
     */
    private static FlashService service;

    /** What comes from outside the app: a tap on its home-screen widget, the boot, two chops. */
    private static void host(Application app, String name) {
        if (name.equals("widget")) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            if (widget == 0) widget = widgets.createWidget(FlashlightLG.Widget.class, R.layout.widget);
            // Clicks the widget's view itself rather than finding its button by id.
            widgets.getViewFor(widget).performClick();
        } else if (name.equals("boot")) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else {
            // Two chops at 60 with no clock time passing fall within a second, which is the pair
            // the service needs to toggle the torch.
            Device.chop(60);
            Device.chop(60);
        }
        Device.idle();
        // Robolectric only records a started service: hand it to the one running, as Android does.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                // BIND_AUTO_CREATE creates the service if needed. The connection callback sets the
                // field during the idle that follows.
                app.bindService(new Intent(app, FlashlightLG.Service.class), new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = ((FlashService.LocalBinder) binder).getService();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
                Device.idle();
            }
            // Calls onStartCommand directly with the recorded intent and its extras.
            service.onStartCommand(intent, 0, 1);
            Device.idle();
        }
    }

    private static void tap(FlashlightLG activity, String name) {
        // getIdentifier returns 0 for a name the app does not know, so Android's own ids, such as
        // dialog buttons, are tried next.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        View view = activity.findViewById(id);
        // A dialog's views are not in the activity's tree, so a showing dialog is searched next.
        if (view == null && dialog != null && dialog.isShowing()) view = dialog.findViewById(id);
        if (view != null) {
            view.performClick();
        } else if (popup != null && shadowOf(popup).isShowing()) {
            popup.getMenu().performIdentifierAction(id, 0);
            popup.dismiss();
        } else {
            // An unknown name is reported and the run goes on.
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
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) print("started", started.toUri(0));
    }

    private static void print(String what, CharSequence text) {
        // Blank texts are left out of the output.
        if (text.toString().trim().length() > 0) System.out.println(what + ": " + text);
    }
}
