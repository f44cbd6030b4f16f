/*
 * Checks the calls the engine makes into the Java side through FromPRacer. Each test launches the
 * game and observes the effects through Robolectric shadows, the EGL java.util.logging logger, or
 * the engine calls logged by the shadowed native bridge. Some checks read private state by
 * reflection: AudioPlay's static track field and AudioTrack's postEventFromNative. A rename of
 * either makes those lookups fail.
 */
package com.bellafen.paperracer;

import static com.bellafen.paperracer.Start.click;
import static com.bellafen.paperracer.Start.engine;
import static com.bellafen.paperracer.Start.launch;
import static com.bellafen.paperracer.Start.log;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.bellafen.engine.ShadowPracerJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class FromPRacerTest {

    @Test
    public void createdThreadEntersTheEngineAndIsKilled() throws Exception {
        launch();
        // The new thread is appended to FromPRacer.mThreads; join waits up to five seconds for it
        // to reach the engine.
        FromPRacer.createThread(0);
        NativeThread thread = (NativeThread) FromPRacer.mThreads.lastElement();
        thread.join(5000);
        assertTrue(engine().contains("threadEntry()"));
        // Interrupts each listed thread and empties the list.
        FromPRacer.killThreads();
        assertTrue(thread.isInterrupted());
        assertTrue(FromPRacer.mThreads.isEmpty());
    }

    @Test
    public void glCallsReachEglOnlyWhileTheSurfaceExists() {
        launch();
        List<String> egl = new ArrayList<String>();
        // EGL calls are logged at FINE, so the level is lowered and a handler collects each
        // message.
        Logger logger = Logger.getLogger("EGL");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { egl.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            FromPRacer.GL_MakeCurrent();
            FromPRacer.GL_SwapBuffer();
            assertEquals(asList("eglMakeCurrent", "eglSwapBuffers"), egl);
            // Once the surface is destroyed, both calls skip EGL and each logs one error line
            // under PRacer.
            Main.glSurface.surfaceDestroyed(Main.glSurface.getHolder());
            egl.clear();
            FromPRacer.GL_MakeCurrent();
            FromPRacer.GL_SwapBuffer();
            assertTrue(egl.isEmpty());
            assertEquals(2, log("PRacer", " ***ERROR***").size());
        } finally {
            // Removed so that later tests sharing the static logger do not write into this list.
            logger.removeHandler(handler);
        }
    }

    @Test
    public void audioPlaysAMonoTrackRefilledOnEachPeriod() throws Exception {
        launch();
        int min = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Returns the larger of the platform minimum and the requested 16 bytes.
        int size = FromPRacer.initAudio(22050, 1, 1, 16);
        assertEquals(Math.max(min, 16), size);
        // A second init with another rate, two channels and a larger size returns the first size,
        // and the track below is still mono, so the first setup is kept.
        assertEquals(size, FromPRacer.initAudio(44100, 2, 1, size * 4));
        Field field = AudioPlay.class.getDeclaredField("track");
        field.setAccessible(true);
        AudioTrack track = (AudioTrack) field.get(null);
        assertEquals(1, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());

        FromPRacer.startAudio(true);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // the platform's periodic position notification
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class,
                int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<AudioTrack>(track), 4, 0, 0, null);
        // The notification is handled on the main looper, and it refills exactly one buffer of
        // size bytes through renderAudioBuffer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("renderAudioBuffer(byte[" + size + "], " + size + ")"),
                log(ShadowPracerJNI.TAG, "renderAudioBuffer"));
        FromPRacer.startAudio(false);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        FromPRacer.shutdownAudio();
        // Shutdown releases the track, which leaves it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void engineDetailSettingShowsInTheMenu() {
        Main main = launch().get();
        // Detail index 1 is shown as Medium Detail in the menu title.
        FromPRacer.reportDetailSettings(1);
        assertEquals("Medium Detail", Start.optionsMenu(main).findItem(R.id.detail).getTitle().toString());
    }

    @Test
    public void screenshotIsSavedAsPngInPicturesAndScanned() throws Exception {
        launch();
        // Four opaque pixels: red, green, blue and white.
        int[] pixels = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };
        // The .tmp name becomes shot.png, saved in a subfolder of the public Pictures directory
        // rather than under /a/b.
        FromPRacer.saveImageToPhotoAlbum(pixels, 2, 2, "/a/b/shot.tmp");
        String png = ShadowMediaScannerConnection.getSavedPaths().stream()
                .filter(path -> path.endsWith("/shot.png")).findFirst().get();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                new File(png).getParentFile().getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(png);
        int[] read = new int[4];
        saved.getPixels(read, 0, 2, 0, 0, 2, 2);
        // PNG is lossless, so decoding gives back exactly the pixels that were saved.
        assertArrayEquals(pixels, read);
        for (File fd : new File("/proc/self/fd").listFiles()) // the PNG's stream is closed
            assertNotEquals(new File(png).getCanonicalPath(), fd.getCanonicalPath());
    }

    @Test
    public void downloadPermissionOnlineIsStartOrCancel() {
        launch();
        // Online, the positive button grants the download and the negative refuses it; click
        // returns the dialog text checked here.
        FromPRacer.requestDownloadPermission(50);
        assertEquals("Start download?", click(AlertDialog.BUTTON_POSITIVE));
        FromPRacer.requestDownloadPermission(50);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(asList("onDownloadGranted(true)", "onDownloadGranted(false)"),
                log(ShadowPracerJNI.TAG, "onDownloadGranted"));
    }

    @Test
    public void downloadPermissionOfflineOnlyTellsTheUser() {
        launch();
        Start.offline();
        // Offline, the only button just acknowledges, and the engine is told false.
        FromPRacer.requestDownloadPermission(50);
        assertEquals("No Network Connection", click(AlertDialog.BUTTON_POSITIVE));
        assertEquals(asList("onDownloadGranted(false)"), log(ShadowPracerJNI.TAG, "onDownloadGranted"));
    }

    @Test
    public void takePhotoStartsTheCameraWithANewFileOrTheGallery() {
        Main main = launch().get();
        // false picks the camera: a new pracer-snapN.jpg file is created and passed as
        // EXTRA_OUTPUT, with PICTURE_REQUEST as the request code.
        FromPRacer.takePhoto(false);
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(FromPRacer.PICTURE_REQUEST, camera.requestCode);
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(file.getName(), file.getName().matches("pracer-snap\\d+\\.jpg") && file.exists());

        // true picks a picture from external storage images instead.
        FromPRacer.takePhoto(true);
        IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
    }

    @Test
    public void browserIsShownForResult() {
        Main main = launch().get();
        // Started for a result under SHOW_BROWSER, so returning from it can be reported to the
        // engine.
        FromPRacer.showBrowser("http://localhost/help");
        IntentForResult browser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals(Uri.parse("http://localhost/help"), browser.intent.getData());
        assertEquals(FromPRacer.SHOW_BROWSER, browser.requestCode);
    }

    @Test
    public void closeDialogAndErrorDialogsContinueOrEndTheGame() {
        Main main = launch().get();
        FromPRacer.showCloseDialog();
        // Cancelling the close dialog leaves the game running.
        click(AlertDialog.BUTTON_NEGATIVE);
        FromPRacer.showErrorDialog("Track damaged", false);
        assertEquals("Track damaged", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // OK on a non-fatal error calls errorDialogFinished, and the game neither quits nor
        // finishes.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(engine().contains("errorDialogFinished()"));
        assertFalse(main.isFinishing() || engine().contains("Sys_Quit()"));

        // A fatal error shows the Fatal Error dialog; OK quits the engine and finishes the
        // activity.
        FromPRacer.showErrorDialog("Out of memory", true);
        assertEquals("Fatal Error", click(AlertDialog.BUTTON_POSITIVE));
        assertTrue(engine().contains("Sys_Quit()"));
        assertTrue(main.isFinishing());
    }
}
