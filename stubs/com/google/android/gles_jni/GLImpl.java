package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's GL binding, which needs the device's GPU driver. EGL10's constants
 * build an EGLContextImpl, which makes one of these; nothing draws through it.
 */
public class GLImpl implements GL {
}
