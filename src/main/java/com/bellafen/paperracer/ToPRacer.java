/*
 * Static pass-through layer that hands Android-side events and requests (input, sensors, camera
 * frames, audio buffers, lifecycle, purchases, login, highscore and achievement callbacks) to the
 * native methods declared in pracerJNI. It holds no state of its own. Nearly every method forwards
 * its arguments unchanged in one call. The exceptions are reportPurchaseResult, which checks its
 * strings and turns the enum into an ordinal; resetAchievementsResponse, which replaces its
 * argument with 0; and startGameThread, which logs after the native call returns.
 */
package com.bellafen.paperracer;

import android.util.Log;

public class ToPRacer {
    /**
     * Native code receives these as ordinals, so their order is part of the interface:
     * PURCHASE_RETRYLATER is 0, PURCHASE_OK 1, PURCHASE_CANCELED 2, and so on up to PURCHASE_ERROR
     * at 5; inserting or reordering constants changes the numbers sent.
     */
    public static enum PurchaseResult {
        PURCHASE_RETRYLATER, PURCHASE_OK, PURCHASE_CANCELED, PURCHASE_FAILURE, PURCHASE_REFUNDED, PURCHASE_ERROR
    };

    public static void quit() {
        pracerJNI.Sys_Quit();
    }

    public static void notifyGyro(float x, float y, float z) {
        pracerJNI.onGyro(x, y, z);
    }

    public static void notifyCancel(int pointerID) {
        pracerJNI.onCancel(pointerID);
    }

    /**
     * notifyTouch, notifyMove and notifyUntouch share one argument shape, with pointerID telling
     * which pointer each event belongs to and milliSeconds carried as a double.
     */
    public static void notifyTouch(int pointerID, double milliSeconds, float x, float y) {
        pracerJNI.onTouch(pointerID, milliSeconds, x, y);
    }

    /**
     * The data array is passed through unchanged; width, height and bytesPerPixel describe it for
     * the native side.
     */
    public static void notifyCameraPicture(int width, int height, int bytesPerPixel, byte[] data) {
        pracerJNI.onCameraPicture(width, height, bytesPerPixel, data);
    }

    public static void reportHighscore(int result, String name, int previousTime, int previousRank, int rank, int worldRecord) {
        pracerJNI.OFHighscore(result, name, previousTime, previousRank, rank, worldRecord);
    }

    public static void notifyKeyEvent(int keyCode, boolean downUp) {
        pracerJNI.keyEvent(keyCode, downUp);
    }

    /**
     * The success path needs sku, orderID and signature all non-null, yet sku itself is never
     * forwarded. If any of the three is null, the result ordinal still goes through unchanged, so
     * PURCHASE_OK with a null signature reaches native code as result 1, item -1 and two empty
     * strings.
     */
    public static void reportPurchaseResult(PurchaseResult result, String sku, String orderID, String signature) {
        if (sku != null && orderID != null && signature != null) {
            Log.i("ToPRacer", "purchaseResult() result " + result + " item 0");
            // The item index is fixed at 0 whatever the sku is.
            pracerJNI.purchaseResult(result.ordinal(), 0, orderID, signature);
        }
        else {
            Log.i("ToPRacer", "purchaseResult() result " + result + " with null data (failed)");
            pracerJNI.purchaseResult(result.ordinal(), -1, "", "");
        }
    }

    public static void reportLoggedIn(String nickName) {
        pracerJNI.OFLoggedIn(nickName);
    }

    /**
     * All paths, the device id, the locale, the screen size and the detail bits go to native code
     * in one call, in this argument order.
     */
    public static void initSystem(String wwwPath, String savePath, String tmpdir, String androidId, String locale,
            int width, int height, int detailSettings) {
        pracerJNI.Sys_Init(wwwPath, savePath, tmpdir, androidId, locale, width, height, detailSettings);
    }

    public static void notifyDownloadGranted(boolean granted) {
        pracerJNI.onDownloadGranted(granted);
    }

    /**
     * buffersize is forwarded as given and is not checked against pcm.length.
     */
    public static void renderAudio(byte[] pcm, int buffersize) {
        pracerJNI.renderAudioBuffer(pcm, buffersize);
    }

    public static void pause() {
        pracerJNI.Sys_Pause();
    }

    public static void setDetailSettings(int detailLevel) {
        pracerJNI.setDetailSettings(detailLevel);
    }

    public static void notifyUntouch(int pointerID, double milliSeconds, float x, float y) {
        pracerJNI.onUntouch(pointerID, milliSeconds, x, y);
    }

    public static void reportAchievementReported(boolean success) {
        pracerJNI.OFAchievementReported(success);
    }

    public static void resume() {
        pracerJNI.Sys_Resume();
    }

    public static void resetAchievementsResponse(int something) {
        // the parameter is unused; the native side always receives 0
        pracerJNI.OFResetAchievementsResponse(0);
    }

    public static void notifyMove(int pointerID, double milliSeconds, float x, float y) {
        pracerJNI.onMove(pointerID, milliSeconds, x, y);
    }

    public static void notifyOrientationChanged(boolean upsideDown) {
        pracerJNI.orientationChanged(upsideDown);
    }

    /**
     * The log line runs only after the native start call has returned.
     */
    public static void startGameThread() {
        pracerJNI.Sys_StartGameThread();
        Log.v("PRacer", "Post Threadstart");
    }

    public static void shutdown() {
        pracerJNI.Sys_Shutdown();
    }

    public static void enterThread() {
        pracerJNI.threadEntry();
    }

    public static void handleMessages() {
        pracerJNI.handleMessages();
    }

    public static void notifyBack() {
        pracerJNI.onBack();
    }

    public static void notifyErrorDialogFinished() {
        pracerJNI.errorDialogFinished();
    }

    public static void notifyBrowserClosed() {
        pracerJNI.browserClosed();
    }

    public static void restartMap() {
        pracerJNI.restartMap();
    }

    public static void reportLeaderboardClosed() {
        pracerJNI.OFLeaderboardClosed();
    }

}
