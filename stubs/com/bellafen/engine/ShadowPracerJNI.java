package com.bellafen.engine;

import android.util.Log;

import com.bellafen.paperracer.pracerJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine (libpracer), which is not part of this source. Robolectric
 * answers every native method of pracerJNI here; each call logs one line under the tag "pracer"
 * with the method's name and arguments (strings quoted, arrays by their length), so a run can be followed. It plays,
 * draws and simulates nothing: renderAudioBuffer leaves the buffer as it is.
 */
@Implements(pracerJNI.class)
public class ShadowPracerJNI {

    public static final String TAG = "pracer";

    private static void log(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                line.append(", ");
            Object arg = args[i];
            if (arg instanceof byte[])
                line.append("byte[").append(((byte[]) arg).length).append(']');
            else if (arg instanceof String)
                line.append('"').append(arg).append('"');
            else
                line.append(arg);
        }
        Log.i(TAG, line.append(')').toString());
    }

    @Implementation
    public static void Sys_Quit() { log("Sys_Quit"); }

    @Implementation
    public static void Sys_Init(String wwwPath, String savePath, String tmpdir, String androidId, String locale,
            int width, int height, int detailSettings) {
        log("Sys_Init", wwwPath, savePath, tmpdir, androidId, locale, width, height, detailSettings);
    }

    @Implementation
    public static void Sys_Shutdown() { log("Sys_Shutdown"); }

    @Implementation
    public static void onBack() { log("onBack"); }

    @Implementation
    public static void onCancel(int pointerID) { log("onCancel", pointerID); }

    @Implementation
    public static void onCameraPicture(int width, int height, int bytesPerPixel, byte[] data) {
        log("onCameraPicture", width, height, bytesPerPixel, data);
    }

    @Implementation
    public static void onDownloadGranted(boolean granted) { log("onDownloadGranted", granted); }

    @Implementation
    public static void onGyro(float x, float y, float z) { log("onGyro", x, y, z); }

    @Implementation
    public static void onTouch(int pointerID, double milliSeconds, float x, float y) {
        log("onTouch", pointerID, milliSeconds, x, y);
    }

    @Implementation
    public static void onUntouch(int pointerID, double milliSeconds, float x, float y) {
        log("onUntouch", pointerID, milliSeconds, x, y);
    }

    @Implementation
    public static void onMove(int pointerID, double milliSeconds, float x, float y) {
        log("onMove", pointerID, milliSeconds, x, y);
    }

    @Implementation
    public static void Sys_Pause() { log("Sys_Pause"); }

    @Implementation
    public static void Sys_Resume() { log("Sys_Resume"); }

    @Implementation
    public static void Sys_StartGameThread() { log("Sys_StartGameThread"); }

    @Implementation
    public static void Sys_CleanupGL() { log("Sys_CleanupGL"); }

    @Implementation
    public static void Sys_ReinitGL() { log("Sys_ReinitGL"); }

    @Implementation
    public static void HYPERHYPER(int magicno, float param2, float param3) {
        log("HYPERHYPER", magicno, param2, param3);
    }

    @Implementation
    public static void handleMessages() { log("handleMessages"); }

    @Implementation
    public static void renderAudioBuffer(byte[] pcm, int bufferSize) { log("renderAudioBuffer", pcm, bufferSize); }

    @Implementation
    public static void setDetailSettings(int detailLevel) { log("setDetailSettings", detailLevel); }

    @Implementation
    public static void OFResetAchievementsResponse(int something) { log("OFResetAchievementsResponse", something); }

    @Implementation
    public static void OFAchievementReported(boolean success) { log("OFAchievementReported", success); }

    @Implementation
    public static void restartMap() { log("restartMap"); }

    @Implementation
    public static void threadEntry() { log("threadEntry"); }

    @Implementation
    public static void OFHighscore(int result, String name, int previousTime, int previousRank, int rank, int worldRecord) {
        log("OFHighscore", result, name, previousTime, previousRank, rank, worldRecord);
    }

    @Implementation
    public static void keyEvent(int keyCode, boolean downUp) { log("keyEvent", keyCode, downUp); }

    @Implementation
    public static void purchaseResult(int result, int item, String orderID, String sig) {
        log("purchaseResult", result, item, orderID, sig);
    }

    @Implementation
    public static void OFLoggedIn(String name) { log("OFLoggedIn", name); }

    @Implementation
    public static void orientationChanged(boolean upsideDown) { log("orientationChanged", upsideDown); }

    @Implementation
    public static void errorDialogFinished() { log("errorDialogFinished"); }

    @Implementation
    public static void browserClosed() { log("browserClosed"); }

    @Implementation
    public static void OFLeaderboardClosed() { log("OFLeaderboardClosed"); }
}
