/*
 * Tests Main's own paths: startup with and without storage, touch, tilt and key input, the options
 * menu, focus and lifecycle, and results from the camera, gallery and browser. Each test starts
 * the activity, either directly or through Start.launch, and checks the ordered engine calls
 * recorded by the shadowed native bridge. Main keeps static fields such as glSurface, eglSurface
 * and storageDir, which outlive a test within the same sandbox. Tests that need a fresh start
 * reset them first.
 */
package com.bellafen.paperracer;

import static com.bellafen.paperracer.Start.click;
import static com.bellafen.paperracer.Start.engine;
import static com.bellafen.paperracer.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startInitsTheEngineAndStartsTheGameOnlyOnceTheSurfaceExists() {
        // With storage mounted, Sys_Init runs and receives storageDir as both of its directory
        // arguments.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main.eglSurface = null; // as in a new process: statics outlive the sandbox's earlier tests
        Robolectric.buildActivity(Main.class).setup();
        String dir = Main.storageDir.getAbsolutePath();
        assertTrue(engine().get(0).matches("Sys_Init\\(\".*\", \"" + dir + "\", \"" + dir + "\", .*"));
        // The game thread does not start until a surface exists.
        assertFalse(engine().contains("Sys_StartGameThread()"));

        SurfaceHolder holder = Main.glSurface.getHolder();
        Main.glSurface.surfaceCreated(holder);
        Main.glSurface.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
        // Advancing the clock 120 ms runs the game start and exactly two handleMessages calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertTrue(engine().contains("Sys_StartGameThread()"));
        assertEquals(2, engine().stream().filter("handleMessages()"::equals).count());
    }

    @Test
    public void noStorageShowsTheFatalDialogAndOkClosesTheApp() {
        // With storage unmounted, Sys_Init is skipped and a fatal dialog is shown instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Main.glSurface = null; // as in a new process
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        assertEquals("No SD Memory available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(engine().stream().anyMatch(call -> call.startsWith("Sys_Init")));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.get().isFinishing());
        // Destroy still ends with Sys_Shutdown, even though Sys_Init never ran.
        game.pause().stop().destroy();
        assertEquals("Sys_Shutdown()", engine().get(engine().size() - 1));
    }

    @Test
    public void touchesReachTheEngineInGlCoordinates() {
        launch();
        // Clears the log so that engine() holds only the touch calls.
        ShadowLog.clear();
        // The engine's y axis runs upward, so each y is sent as height - y. Example: a touch at y
        // = 20 reaches the engine as height - 20.
        int height = Main.instance.getWindowManager().getDefaultDisplay().getHeight();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 100 * i;
            coords[i].y = 20;
        }
        // (1 << 8) puts pointer index 1 into the action's index bits, so the second pointer goes
        // down and then up.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << 8), MotionEvent.ACTION_UP };
        int[] pointers = { 1, 2, 2, 2, 1 };
        for (int i = 0; i < actions.length; i++)
            Main.glSurface.dispatchTouchEvent(MotionEvent.obtain(0, 1500, actions[i], pointers[i], props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        float y = height - 20;
        // A move reports every pointer; the pointer-up reports index 1 before the final up reports
        // index 0.
        assertEquals(java.util.Arrays.asList("onTouch(0, 1.5, 10.0, " + y + ")", "onTouch(1, 1.5, 110.0, " + y + ")",
                "onMove(0, 1.5, 10.0, " + y + ")", "onMove(1, 1.5, 110.0, " + y + ")",
                "onUntouch(1, 1.5, 110.0, " + y + ")", "onUntouch(0, 1.5, 10.0, " + y + ")"), engine());
    }

    @Test
    public void tiltReachesTheEngineAndTurningOverIsToldOnce() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added before launch, so that Main finds it when the game
        // starts.
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowSensors.addSensor(tilt);
        launch();
        // Values are passed to onGyro as they are; a third value of -60 reports
        // orientationChanged(true).
        SensorEvent event = SensorEventBuilder.newBuilder(tilt, new float[] { 1, 2, -60 }).build();
        shadowSensors.sendSensorEventToListeners(event);
        // The same event is sent twice so the test can check that orientationChanged(true) is told
        // only once.
        shadowSensors.sendSensorEventToListeners(event);
        assertTrue(engine().contains("onGyro(1.0, 2.0, -60.0)"));
        assertEquals(1, engine().stream().filter("orientationChanged(true)"::equals).count());
        // A third value of 60 reports orientationChanged(false).
        event.values[2] = 60;
        shadowSensors.sendSensorEventToListeners(event);
        assertTrue(engine().contains("orientationChanged(false)"));
    }

    @Test
    public void backGoesToTheEngineAndOtherKeysAsDownAndUp() {
        Activity main = launch().get();
        // Back is consumed and sent to the engine as onBack instead of finishing the activity.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(engine().contains("onBack()"));
        // Other keys pass their key code with true for down and false for up; 21 is
        // KEYCODE_DPAD_LEFT.
        assertTrue(engine().contains("keyEvent(21, true)"));
        assertTrue(engine().contains("keyEvent(21, false)"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void optionsMenuSetsDetailRestartsQuitsAndOpensTheDashboard() {
        Main main = launch().get();
        // detaillo sets detail 2 and retitles the detail item to Low Detail.
        assertTrue(shadowOf(main).clickMenuItem(R.id.detaillo));
        assertTrue(engine().contains("setDetailSettings(2)"));
        assertEquals("Low Detail", Start.optionsMenu(main).findItem(R.id.detail).getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.restart);
        // Restart and quit each ask first; the positive button confirms.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(engine().contains("restartMap()"));
        shadowOf(main).clickMenuItem(R.id.dashboard);
        // The dashboard item logs Dashboard.open under the OpenFeint tag.
        assertTrue(ShadowLog.getLogsForTag("OpenFeint").stream().anyMatch(l -> l.msg.equals("Dashboard.open")));
        shadowOf(main).clickMenuItem(R.id.quit);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(engine().contains("Sys_Quit()"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void focusAndLifecyclePauseResumeAndCloseTheGame() throws Exception {
        ActivityController<Main> game = launch();
        // Losing focus and then regaining it pauses the engine and then resumes it.
        game.windowFocusChanged(false);
        game.windowFocusChanged(true);
        assertTrue(engine().indexOf("Sys_Pause()") < engine().indexOf("Sys_Resume()"));
        // The wake lock is held while the game is resumed and released on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        game.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        game.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A thread still running at destroy must be removed by the shutdown.
        FromPRacer.createThread(0);
        ((Thread) FromPRacer.mThreads.lastElement()).join(5000);
        game.pause().stop().destroy();
        assertEquals("Sys_Shutdown()", engine().get(engine().size() - 1));
        assertTrue(FromPRacer.mThreads.isEmpty());
        ShadowLog.clear();
        // After shutdown, 200 ms of idling shows that nothing more reaches the engine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(engine().isEmpty());
    }

    @Test
    public void cameraPictureIsScaledAndSentItsTemporaryFileRemovedCancelSendsNothing() throws Exception {
        Main main = launch().get();
        // Both answers lead to the file named in EXTRA_OUTPUT being read.
        for (Intent answer : new Intent[] { null, new Intent() }) { // no intent, or an empty one
            FromPRacer.takePhoto(false);
            Intent camera = shadowOf(main).getNextStartedActivity();
            File snap = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            try (FileOutputStream out = new FileOutputStream(snap)) {
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ShadowLog.clear();
            shadowOf(main).receiveResult(camera, Activity.RESULT_OK, answer);
            // 640x480 is scaled to 512x384 at 4 bytes per pixel: 512 * 384 * 4 = 786432 bytes.
            assertTrue(engine().contains("onCameraPicture(512, 384, 4, byte[786432])"));
            // With no intent, the temporary snap file is deleted afterwards.
            if (answer == null)
                assertFalse(snap.exists());
        }

        File picture = new File(main.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 2000, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FromPRacer.takePhoto(true);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // 300x2000 arrives as 200x1333, still at 4 bytes per pixel although the source was
        // RGB_565: 200 * 1333 * 4 = 1066400 bytes.
        assertTrue(engine().contains("onCameraPicture(200, 1333, 4, byte[1066400])"));
        assertTrue(picture.exists()); // a picked picture is not the game's to remove

        FromPRacer.takePhoto(true);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Cancelling sends zero sizes and null data.
        assertTrue(engine().contains("onCameraPicture(0, 0, 0, null)"));
    }

    @Test
    public void browserResultTellsTheEngineItClosed() {
        Main main = launch().get();
        FromPRacer.showBrowser("http://localhost/");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Even a canceled result from the browser reports browserClosed.
        assertTrue(engine().contains("browserClosed()"));
    }
}
