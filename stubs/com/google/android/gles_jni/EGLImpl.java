/*
 * Apart from eglGetConfigAttrib, no call checks the display, config, context or surface it gets,
 * and only the config calls set an error, whereas EGL reports EGL_BAD_DISPLAY or
 * EGL_NOT_INITIALIZED.
 */
package com.google.android.gles_jni;

import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL driver (the GPU is not here). It offers one config, RGB565 with a
 * 16-bit depth buffer, matches requests against it, answers attribute queries for it and makes
 * display, context and window-surface objects that are not EGL10's EGL_NO_* values. Make-current,
 * swap, destroy and terminate succeed; nothing is drawn.
 */
public class EGLImpl implements EGL10 {

    /**
     * Make-current and swap are logged here. This class is loaded outside Robolectric's sandbox,
     * where android.util.Log has no native side, so it logs through java.util.logging.
     */
    private static final Logger LOG = Logger.getLogger("EGL");

    /** The one config's attributes, as name/value pairs. */
    private static final int[] CONFIG_ATTRIBS = {
        EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_ALPHA_SIZE, 0,
        EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_SAMPLES, 0, EGL_SAMPLE_BUFFERS, 0,
        EGL_RENDERABLE_TYPE, 1, EGL_SURFACE_TYPE, 4, EGL_CONFIG_ID, 1,
    };
    private static final EGLConfig CONFIG = new EGLConfigImpl(1);

    private long nextHandle = 1;
    private int error = EGL_SUCCESS;

    private synchronized long handle() {
        return nextHandle++;
    }

    private Integer attrib(int name) {
        for (int i = 0; i < CONFIG_ATTRIBS.length; i += 2)
            if (CONFIG_ATTRIBS[i] == name)
                return CONFIG_ATTRIBS[i + 1];
        return null;
    }

    /**
     * 1 when the config meets the request, 0 when not, -1 for an attribute it doesn't know. Sizes
     * are minimums, EGL_DONT_CARE (-1) skips an attribute, the renderable type is a mask.
     */
    private int matches(int[] attribList) {
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            int name = attribList[i], wanted = attribList[i + 1];
            Integer has = attrib(name);
            if (has == null)
                return -1;
            // Only the renderable type is a mask here; surface type and config id are minimums, so
            // a pbuffer request (surface type 1) still matches this window-only config, unlike
            // EGL.
            if (wanted != -1 && (name == EGL_RENDERABLE_TYPE ? (has & wanted) != wanted : has < wanted))
                return 0;
        }
        return 1;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        int match = matches(attribList);
        if (match < 0)
            error = EGL_BAD_ATTRIBUTE;
        int n = Math.max(match, 0);
        if (configs != null) {
            n = Math.min(n, configSize);
            if (n > 0)
                configs[0] = CONFIG;
        }
        if (numConfig != null)
            numConfig[0] = n;
        return match >= 0;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer has = config == CONFIG ? attrib(attribute) : null;
        // An unknown config gives EGL_BAD_ATTRIBUTE here, where EGL gives EGL_BAD_CONFIG.
        if (has == null) {
            error = EGL_BAD_ATTRIBUTE;
            return false;
        }
        value[0] = has;
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        // Each call makes a new display; EGL gives one display per native display.
        return new EGLDisplayImpl(handle());
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 0;
        }
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(handle());
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurfaceImpl(handle());
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(handle());
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(handle());
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        LOG.fine("eglMakeCurrent");
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        LOG.fine("eglSwapBuffers");
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        // Stays EGL_NO_CONTEXT after eglMakeCurrent, as the two calls below stay EGL_NO_*, unlike
        // EGL.
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return EGL_NO_DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public int eglGetError() {
        int e = error;
        error = EGL_SUCCESS;
        return e;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
