package com.bellafen.paperracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.widget.PopupMenu;

import com.android.vending.billing.MarketBillingService;
import com.bellafen.engine.ShadowPracerJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game under Robolectric: does the device's part (mounted storage, the Market bound for
 * the billing intent, the started BillingService created, the window's surface), lets the message
 * loop run for a second and closes the game. The log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The Market stand-in bound by the last launch. */
    static MarketBillingService market;

    /** Starts Main as a device would, up to a running game thread and message loop. */
    static ActivityController<Main> launch() {
        // Set before Main is built, so the game finds external storage mounted from its first
        // lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        market = new MarketBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        // Binding this intent hands back market as the binder, so Stub.asInterface finds it as a
        // local interface.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "MarketBillingService"), market);

        // setup runs create, start, resume and makes the activity visible.
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        // Robolectric only records startService, so the service is created from the intent Main
        // started; getNextStartedService takes that intent off the queue.
        Robolectric.buildService(BillingService.class, shadowOf(app).getNextStartedService()).create();
        // No real window exists, so the surface callbacks are called by hand, created before
        // changed.
        SurfaceHolder holder = Main.glSurface.getHolder();
        Main.glSurface.surfaceCreated(holder);
        Main.glSurface.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        // Runs the tasks the lifecycle and surface calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** The device loses its network. */
    static void offline() {
        ShadowConnectivityManager network = shadowOf(
                (ConnectivityManager) Main.instance.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing both types leaves neither wifi nor mobile reporting a network.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** Clicks a button of the dialog on screen; gives the dialog's title. */
    static String click(int button) {
        // Null when no dialog has been shown; getButton is null for a button the dialog lacks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The options menu as the framework builds and prepares it when the menu is opened. */
    static Menu optionsMenu(Main main) {
        // The PopupMenu only supplies an empty Menu anchored to the surface.
        Menu menu = new PopupMenu(main, Main.glSurface).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** What reached the engine, one call a line. */
    static List<String> engine() {
        return log(ShadowPracerJNI.TAG, "");
    }

    /** The lines logged under a tag that start with a prefix. */
    static List<String> log(String tag, String prefix) {
        List<String> lines = new ArrayList<String>();
        // With the prefix "" every line under the tag is kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(prefix))
                lines.add(item.msg);
        return lines;
    }

    @Test
    public void run() {
        // Set before launch so the launch's own log lines are printed too.
        ShadowLog.stream = System.out;
        ActivityController<Main> game = launch();
        // Advances the looper clock by one second, running each task as it falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.pause().stop().destroy();
    }
}
