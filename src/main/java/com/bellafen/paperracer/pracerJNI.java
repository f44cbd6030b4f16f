/*
 * Declares the native entry points that ToPRacer calls; each method has no Java body and is
 * resolved by the JNI at run time. Under standard JNI lookup, the native symbol is derived from
 * the package, class and method name. Renaming any of them, or changing a parameter list, would
 * therefore break the link with the native library.
 */
package com.bellafen.paperracer;

public class pracerJNI {
    public final static native void Sys_Quit();
    /**
     * The argument order here must match what ToPRacer.initSystem passes: three paths, the device
     * id, the locale, then the width, height and detail bits.
     */
    public final static native void Sys_Init(String wwwPath, String savePath,
        String tmpdir, String androidId, String locale, int width,
        int height, int detailSettings);
    public final static native void Sys_Shutdown();
    public final static native void onBack();
    public final static native void onCancel(int pointerID);
    public final static native void onCameraPicture(int width, int height,
        int bytesPerPixel, byte[] data);
    public final static native void onDownloadGranted(boolean granted);
    public final static native void onGyro(float x, float y, float z);
    public final static native void onTouch(int pointerID,
        double milliSeconds, float x, float y);
    public final static native void onUntouch(int pointerID,
        double milliSeconds, float x, float y);
    public final static native void onMove(int pointerID,
        double milliSeconds, float x, float y);
    public final static native void Sys_Pause();
    public final static native void Sys_Resume();
    public final static native void Sys_StartGameThread();
    public final static native void Sys_CleanupGL();
    public final static native void Sys_ReinitGL();
    public final static native void HYPERHYPER(int magicno, float param2, float param3);
    public final static native void handleMessages();
    /**
     * The PCM data travels as raw bytes with an explicit size rather than relying on the array
     * length.
     */
    public final static native void renderAudioBuffer(byte[] pcm,
        int bufferSize);
    public final static native void setDetailSettings(int detailLevel);
    public final static native void OFResetAchievementsResponse(int something);
    public final static native void OFAchievementReported(boolean success);
    public final static native void restartMap();
    public final static native void threadEntry();
    /**
     * Parameters arrive in the same order as ToPRacer.reportHighscore supplies them.
     */
    public final static native void OFHighscore(int result, String name, int previousTime, int previousRank, int rank, int worldRecord);
    public final static native void keyEvent(int keyCode, boolean downUp);
    /**
     * The result argument is a PurchaseResult ordinal; item is 0 for item 0 and -1 when
     * purchase data was missing.
     */
    public final static native void purchaseResult(int result, int item,
        String orderID, String sig);
    public final static native void OFLoggedIn(String name);
    public final static native void orientationChanged(boolean upsideDown);
    public final static native void errorDialogFinished();
    public final static native void browserClosed();
    public final static native void OFLeaderboardClosed();
}
