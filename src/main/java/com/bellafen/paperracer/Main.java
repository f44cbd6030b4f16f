/*
 * Hosts the game in one Activity whose drawing surface is driven by EGL, and passes touch, key,
 * orientation, camera, billing and dialog events to ToPRacer. onCreate checks storage, finds the
 * apk path, measures the screen and device, and calls ToPRacer.initSystem. It then builds a
 * GLSurface and runs initGL, so an EGL config and context exist before the surface callbacks
 * create the window surface. The game thread starts once the static eglSurface is set, from
 * surfaceChanged or onWindowFocusChanged, whichever comes first; the shared focusStarted flag
 * makes it start only once. A Handler loop then calls ToPRacer.handleMessages every 50 ms until
 * onDestroy clears looping.
 */
package com.bellafen.paperracer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Most state is static (instance, glSurface, eglSurface, landscape, errorMessage), so the inner
 * surface class and static helpers can read it without a reference to the Activity.
 */
public class Main extends Activity {
  /**
   * Owns the EGL display, config and context. It also reads and writes the outer class's static
   * eglSurface, landscape and focusStarted, so the surface callbacks and the Activity's focus
   * handling share one view of whether rendering can start.
   */
  class GLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, SensorEventListener {

  	public GLSurface(Context c, String gpuName) {
  		super(c);
  		getHolder().addCallback(this);
  		setFocusable(true);
  		setFocusableInTouchMode(true);
  		requestFocus();
  		setOnTouchListener(this);
      setZOrderOnTop(true);
      // The name is upper-cased so initGL's startsWith("MALI") test matches both "Mali400" and
      // "Mali" as set in onCreate. An empty name matches nothing and skips the first config spec.
      this.gpuName = gpuName.toUpperCase();
      sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
  	}
    /**
     * When the device has no default sensor of the type, it logs every available sensor and
     * returns without registering or unregistering. Enabling and disabling are symmetric, so
     * surfaceDestroyed undoes what surfaceCreated set up.
     */
    private void setSensorEnabled(int whatSensor, boolean enable)
        {
          Sensor sensor = sensorManager.getDefaultSensor(whatSensor);
          if (sensor == null)
            {
              Log.e("PRacer", "No sensor found for type " + whatSensor);
              List<Sensor> allSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
              for (Sensor s : allSensors)
                {
                  Log.v("PRacer", "Sensor " + s.getName() + " of type " + s.getType());
                }
              return;
            }

          if (enable)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

          else
            sensorManager.unregisterListener(this, sensor);
        }
  	/**
  	 * Left empty because frames reach the screen through EGL buffer swaps, not through the Canvas.
  	 */
  	@Override
  	public void onDraw(Canvas c) {
  	}
	  /**
	   * attribs and names are parallel arrays: names[i] labels the value queried for attribs[i],
	   * and the one-element value array is reused as the output slot for each query.
	   */
	  private static void logConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
      int attribs[] =
        {
          EGL10.EGL_SAMPLES,
          EGL10.EGL_RED_SIZE,
          EGL10.EGL_GREEN_SIZE,
          EGL10.EGL_BLUE_SIZE,
          EGL10.EGL_STENCIL_SIZE,
          EGL10.EGL_DEPTH_SIZE,
          EGL10.EGL_RENDERABLE_TYPE
        };
      String names[] =
        {
          "Samples",
          "Red",
          "Green",
          "Blue",
          "Stencilsize",
          "Depthsize",
          "Rendabletype"
        };
      int value[] = new int[1];
      for (int i = 0; i < attribs.length; i++)
        {
          egl.eglGetConfigAttrib(display, config, attribs[i], value);
          Log.v("PRacer", names[i] + " " + value[0]);
        }
    }

  	/**
  	 * Must run before surfaceCreated, because that callback builds the window surface from
  	 * mEGLDisplay and mEGLConfig. Up to three attribute lists are tried in order, and each later
  	 * one is used only when the one before matched no configs. The first asks for 4 samples and
  	 * runs only for a MALI GPU name. The second asks for coverage buffers. The third asks only for
  	 * RGB565 with a 16-bit depth buffer, and a failure there throws.
  	 */
  	public final void initGL() {
      Log.v("PRacer", "Starting up OpenGL ES");

      // NVIDIA coverage sampling attributes
      final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
      final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
      EGL10 egl = (EGL10)EGLContext.getEGL();

      EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      mEGLDisplay = dpy;
      int version[] = new int[2];
      egl.eglInitialize(dpy, version);
      int nconfigs[] = new int[1];
      int configSpec[] = null;

      // Preset to -1 so that, when the first spec is skipped, the "<= 0" test below still routes
      // to the second spec.
      nconfigs[0] = -1;
      if (gpuName.startsWith("MALI"))
        {
          Log.d("PRacer", "Found ARM Mali GPU, trying 4xFSAA");
          configSpec = new int[]
          {
            EGL10.EGL_RED_SIZE,     5,
            EGL10.EGL_GREEN_SIZE,   6,
            EGL10.EGL_BLUE_SIZE,    5,
            EGL10.EGL_DEPTH_SIZE,   16,
            EGL10.EGL_SAMPLES,      4,
            EGL10.EGL_STENCIL_SIZE, -1,
            EGL10.EGL_RENDERABLE_TYPE, 1,
            EGL10.EGL_NONE
          };
          // With a null config array and size 0, eglChooseConfig only writes the number of
          // matching configs into nconfigs[0].
          egl.eglChooseConfig(dpy, configSpec, null, 0, nconfigs);
        }
      if (nconfigs[0] <= 0)
        {
          configSpec =new int[]
          {
            EGL10.EGL_RED_SIZE,     5,
            EGL10.EGL_GREEN_SIZE,   6,
            EGL10.EGL_BLUE_SIZE,    5,
            EGL10.EGL_DEPTH_SIZE,   16,
            EGL_COVERAGE_BUFFERS_NV, 1,
            EGL_COVERAGE_SAMPLES_NV, 2,
            EGL10.EGL_NONE
          };
          egl.eglChooseConfig(dpy, configSpec, null, 0, nconfigs);
        }
      if (nconfigs[0] <= 0)
        {
          configSpec = new int[]
          {
            EGL10.EGL_RED_SIZE,     5,
            EGL10.EGL_GREEN_SIZE,   6,
            EGL10.EGL_BLUE_SIZE,    5,
            EGL10.EGL_DEPTH_SIZE,   16,
            EGL10.EGL_NONE
          };
          // Only this last attempt has its return value checked; a failing earlier call just
          // leaves the count at zero or below and falls through to the next spec.
          if (!egl.eglChooseConfig(dpy, configSpec, null, 0, nconfigs))
            {
              throw new IllegalArgumentException("3rd eglChooseConfig failed");
            }
        }
      if (nconfigs[0] <= 0 || configSpec == null)
        {
          throw new IllegalArgumentException("failed to find gl config");
        }
      // The array is sized to the count found above; the next call fills it and writes the count
      // again.
      EGLConfig configs[] = new EGLConfig[nconfigs[0]];

      // Get the data.
      if (!egl.eglChooseConfig(dpy, configSpec, configs, nconfigs[0], nconfigs))
        {
          throw new IllegalArgumentException("data eglChooseConfig failed");
        }

      // Prefer the first config with exactly 5 bits of red.
      int configId = -1;
      // Picks the first config whose red size is exactly 5, and a failed attribute query counts as
      // 0. For example, configs with red sizes 8, 5, 5 give configId 1.
      for (int i = 0; i < configs.length; i++)
        {
          int r;
          EGLConfig config = configs[i];
          int value[] = new int[1];

          r = egl.eglGetConfigAttrib(dpy, config, EGL10.EGL_RED_SIZE, value) ? value[0] : 0;

          if (r == 5)
            {
              configId = i;
              break;
            }
        }
      // With no exact match, index 0 is used; the count check above ensures the array has at least
      // one slot.
      if (configId == -1)
        {
          Log.w("PRacer", "Did not find sane config, using first");
          configId = 0;
        }
      mEGLConfig = configs.length > 0 ? configs[configId] : null;
      if (mEGLConfig == null)
        {
          throw new IllegalArgumentException("No config chosen");
        }

      Log.v("PRacer", "Chosen config:\n");
      logConfig(egl, dpy, mEGLConfig);
      // The context is created with no shared context and no attribute list. It is not bound here;
      // makeCurrent binds it once eglSurface exists.
      EGLContext ctx = egl.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, null);
      if (ctx == EGL10.EGL_NO_CONTEXT)
        {
          throw new Error("Couldn't create context");
        }
      mEGLContext = ctx;

    }
  	/**
  	 * Destroys the context before terminating the display, then nulls all three fields so a second
  	 * call makes no EGL calls. The window surface is not touched here; surfaceDestroyed releases
  	 * it.
  	 */
  	public final void shutdownGL() {
      Log.v("PRacer", "Shutting down OpenGL ES");
      EGL10 egl = (EGL10)EGLContext.getEGL();
      // Clean up old context
      if (mEGLContext != null)
        {
          egl.eglDestroyContext(mEGLDisplay, mEGLContext);
        }
      if (mEGLDisplay != null)
        {
          egl.eglTerminate(mEGLDisplay);
        }
      mEGLContext = null;
      mEGLDisplay = null;
      mEGLConfig = null;
    }
  	/**
  	 * Binds the context to eglSurface for both drawing and reading. It returns false, after
  	 * logging, when there is no surface yet or when eglMakeCurrent fails.
  	 */
  	public final boolean makeCurrent() {
      boolean r = false;
      if (eglSurface == null)
        {
          Log.e("PRacer", " ***ERROR***: Couldn't make context current w/o surface");
        }
      else
        {
          EGL10 egl = (EGL10) EGLContext.getEGL();
          r = egl.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext);
          if (!r)
            {
              Log.e("PRacer", "Couldn't make context current");
            }
        }
      return r;
    }
  	/**
  	 * Swap errors are logged through logException and not rethrown, so the caller keeps running
  	 * after a failed swap.
  	 */
  	public final void swapBuffers() {

      if (eglSurface == null)
        {
          Log.e("PRacer", " ***ERROR***: flipEGL w/o surface");
        }
      else
        {
          EGL10 egl = (EGL10) EGLContext.getEGL();
          try
            {
              egl.eglSwapBuffers(mEGLDisplay, eglSurface);
            }
          catch (Exception e)
            {
              logException(e);
            }
        }

    }

  	@Override
  	public boolean onTouch(View v, MotionEvent event) {
  		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
  	    Display d = w.getDefaultDisplay();
  	    for (int i = 0; i < event.getPointerCount(); ++i)
        {
          // The masked action is the same for the whole event, so inside the loop it tells what
          // happened and the index check tells which pointer it happened to.
          int action = event.getActionMasked();
          float x = event.getX(i);
  	      float y = event.getY(i);
  	      // translate from Android y to GL y
  	      y = d.getHeight() - y;

  	      double time = event.getEventTime() / 1000.0;
  	      int id = event.getPointerId(i);

  	      switch (action)
            {
            // A secondary pointer's down or up is reported only for the pointer at getActionIndex;
            // the other pointers in the same event are skipped.
            case MotionEvent.ACTION_POINTER_DOWN:
              if (event.getActionIndex() == i)
                {
                  ToPRacer.notifyTouch(id, time, x, y);
                }
              break;
            case MotionEvent.ACTION_DOWN:
              ToPRacer.notifyTouch(id, time, x, y);
              break;
            case MotionEvent.ACTION_POINTER_UP:
              if (event.getActionIndex() == i)
                {
                  ToPRacer.notifyUntouch(id, time, x, y);
                }
              break;
            case MotionEvent.ACTION_UP:
              ToPRacer.notifyUntouch(id, time, x, y);
              break;
            // A move event carries every active pointer, so each one is reported.
            case MotionEvent.ACTION_MOVE:
              ToPRacer.notifyMove(id, time, x, y);
              break;
            case MotionEvent.ACTION_CANCEL:
              ToPRacer.notifyCancel(id);
              break;
            }
        }
  		// Returning true consumes the event, so the rest of the gesture keeps arriving here.
  		return true;
  	}

  	@Override
  	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
  		Log.v("PRacer", "pixel format " + format + " WxH: " + w + "x" + h);
    if (!focusStarted)
    {
      if (eglSurface != null) {

        // Actually start game thread _after_ GL surface is set up
        ToPRacer.startGameThread();
        focusStarted = true;
        Main.startLoop();
      }
    }
  	}

    @Override
  	public void surfaceCreated(SurfaceHolder holder) {
  		Log.v("PRacer", "surfaceCreated()");

      setSensorEnabled(Sensor.TYPE_ORIENTATION, true);
        EGL10 egl = (EGL10)EGLContext.getEGL();

        EGLSurface surface =
          egl.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, this, null);

        if (surface == EGL10.EGL_NO_SURFACE)
          {
            throw new Error("Couldn't create surface");
          }
        eglSurface = surface;
      Log.v("PRacer", "mEGLSurface set");
  	}

    @Override
  	public void surfaceDestroyed(SurfaceHolder holder) {
      Log.v("PRacer", "surfaceDestroyed()");
      if (mEGLDisplay != null)
        {
          EGL10 egl = (EGL10) EGLContext.getEGL();
          if (eglSurface != null)
            {
              Log.v("PRacer", "binding empty context and destroying surface");
              egl.eglMakeCurrent(mEGLDisplay,
                                 egl.EGL_NO_SURFACE,
                                 egl.EGL_NO_SURFACE,
                                 egl.EGL_NO_CONTEXT);
              egl.eglDestroySurface(mEGLDisplay, eglSurface);
            }
        }
      eglSurface = null;
      setSensorEnabled(Sensor.TYPE_ORIENTATION, false);
  	}

  	private SensorManager sensorManager = null;

  	// EGL private objects
  	private EGLContext mEGLContext;
  	private EGLDisplay mEGLDisplay;
  	private EGLConfig mEGLConfig;
  	private String gpuName = null;
    /**
     * Last orientation reported to ToPRacer; only changes from this value are sent again.
     */
    private boolean upsideDown = false;
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
      if (event.sensor.getType()==Sensor.TYPE_ORIENTATION) {
        ToPRacer.notifyGyro(event.values[0], event.values[1], event.values[2]);

        int newUpsideDown = -1;
        if (landscape)
          {
            float rotZ = event.values[1];
            if ((rotZ < -45) && (rotZ > -135))
              {
                newUpsideDown = 0;
              }
            else if ((rotZ > 45) && (rotZ < 135))
              {
                newUpsideDown = 1;
              }
          }
        else
          {
            float rotZ = event.values[2];
            if (rotZ > 35)
              newUpsideDown = 0;
            else if (rotZ < -35)
              newUpsideDown = 1;
          }
        // Reports only when a band gave a decision and it differs from the stored state, so steady
        // readings do not repeat the notification.
        if ((newUpsideDown>=0) && ((newUpsideDown == 1) != upsideDown))
          {
            Log.d("PRacer",
                  "Orientation Changed upside down:" + newUpsideDown +
                  " gyro values " + event.values[0] + " " + event.values[1] + " " + event.values[2]);
            upsideDown = (newUpsideDown == 1);
            ToPRacer.notifyOrientationChanged(upsideDown);
          }
      }

    }

  }

  /**
   * Set in onCreate.
   */
  public static Activity instance;

  public static GLSurface glSurface;
  private PowerManager.WakeLock wakeLock;
  public static Uri cameraUri;
  public static File storageDir;
  /**
   * Computed in onCreate from rotation and configuration; onSensorChanged uses it to pick which
   * orientation value to test.
   */
  public static boolean landscape = false;
  /**
   * 0, 1 and 2 mean full, medium and low detail, matching the titles set in onPrepareOptionsMenu.
   */
  private static int detailLevel = 0;
  /**
   * Shared text for dialogs 1, 2 and 3; it is set before showDialog is called, and onPrepareDialog
   * copies it again into dialogs 1 and 3.
   */
  public static String errorMessage = "";

  /**
   * Any exception ends reading silently and returns the lines collected so far, possibly none. A
   * caller doing get(0) on an empty list then throws, and onCreate catches that.
   */
  private static List<String> readLines(String fname)
  {
    List<String> lines = new ArrayList<String>();
    try
      {
        FileReader in = new FileReader(fname);
        BufferedReader reader = new BufferedReader(in, 8192);
        String s;
        while ((s = reader.readLine()) != null)
          {
            lines.add(s);
          }
        reader.close();
      }
    catch(Exception e)
      {
      }
    return lines;
  }

  public static void setDetailLevel(int level)
  {
    detailLevel = level;
  }

  public static void logException(Exception e)
  {
    Log.e("PRacer", String.valueOf(e.getMessage()));
    Log.e("PRacer", Log.getStackTraceString(e));
  }
  private static boolean looping = false;

  private static Handler loopHandler = new Handler();
  /**
   * Calls ToPRacer.handleMessages and posts itself again 50 ms later for as long as looping is
   * true. Clearing looping stops the chain at its next run.
   */
  private static Runnable loopRunnable = new Runnable()
  {
    @Override public final void run()
    {
      if (looping)
        {
          ToPRacer.handleMessages();
          loopHandler.postDelayed(loopRunnable, 50);
        }
    }
  };

  /**
   * Sets the flag before posting, so the first run, 50 ms later, already sees looping true.
   */
  public static void startLoop()
  {

    looping = true;
    loopHandler.postDelayed(loopRunnable, 50);

  }

  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed. surfaceChanged and onWindowFocusChanged
   * test it to know whether rendering can begin.
   */
  public static EGLSurface eglSurface = null;

  // total RAM in MB, read from the first line of /proc/meminfo
  private static int getRamMb()
  {
    // Takes the second whitespace-separated token of the first line as kilobytes and divides by
    // 1024. For example, "MemTotal: 2048000 kB" gives 2000. An IOException leaves 0, which sets no
    // RAM bits in onCreate.
    int mb = 0;
    try
      {
        FileReader in = new FileReader("/proc/meminfo");
        BufferedReader reader = new BufferedReader(in, 8192);
        mb = Integer.parseInt(reader.readLine().split("\\s+")[1]) / 1024;
        reader.close();
      }
    catch (IOException e)
      {
        Log.e("PRacer", "Failed to detect amount of ram installed.");
      }
    return mb;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    Log.v("PRacer", "onActivityResult req " + requestCode + " res " + resultCode);
    // FromPRacer starts the browser and the camera activity with these request codes; any other
    // code goes to the superclass.
    if (requestCode == FromPRacer.SHOW_BROWSER)
      {
        // browser closed
        ToPRacer.notifyBrowserClosed();
      }
    else if (requestCode == FromPRacer.PICTURE_REQUEST)
      {
        // camera result
        boolean error = false;
        // A cancelled or failed capture reports an empty picture, and the error flag skips all
        // further handling.
        if (resultCode != RESULT_OK)
          {
            Log.i("PRacer", "Camera canceled");
            ToPRacer.notifyCameraPicture(0, 0, 0, null);
            error = true;
          }

        Uri uri;
        if (!error)
          {
            // The picture's URI is looked for in this order: cameraUri when there is no intent,
            // the EXTRA_OUTPUT extra when the intent carries no data, otherwise the intent's data.
            // A null result from any of these falls back to cameraUri.
            if (intent == null )
              {
                // Obtain photoUri
                Log.i("PRacer", "Using mPhotosnapUri");
                uri = cameraUri;
              }
            else if (intent.getData() == null)
              {
                Log.i("PRacer", "Using extra");
                uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
              }
            else
              {
                Log.i("PRacer", "Using data");
                uri = intent.getData();
              }
            if (uri == null)
              {
                Log.e("PRacer", "Uri is null, falling back to passed Uri");
                uri = cameraUri;
              }
            InputStream in = null;
            try
              {
                in = getContentResolver().openInputStream(uri);

              }
            catch (FileNotFoundException e)
              {
                e.printStackTrace();
                Log.e("PRacer", "file not found");
                ToPRacer.notifyCameraPicture(0, 0, 0, null);
                // Each exit path in this branch reports to ToPRacer exactly once, either as an
                // empty picture or as the final pixel data.
                return;
              }

            // decodeStream returns null for data it cannot decode. That case is handled only after
            // the temporary file has been deleted, so the file is removed either way.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            try
              {
                in.close();
              }
            catch (IOException e)
              {
                e.printStackTrace();
              }
            // The camera's answer (no intent, or one with the capture action) wrote to the
            // temporary file; a picked picture is left alone.
            if (intent == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))
              {
                // try to remove the temporary image file
                File tmpFile = new File(uri.getPath());
                boolean deleted = false;
                try
                  {
                    // The path is resolved to its canonical form before deleting. An IOException
                    // leaves deleted false, which logs a failure.
                    deleted = tmpFile.getCanonicalFile().delete();
                  }
                catch (IOException e)
                  {
                  }
                if (deleted)
                  Log.v("PRacer", "file " + uri.toString() + " deleted");
                else
                  Log.e("Pracer", "failed to delete file " + uri.toString());
              }
            if (bitmap == null)
              {
                Log.e("PRacer", "No camera data");
                ToPRacer.notifyCameraPicture(0, 0, 0, null);
                return;
              }

            // limit resolution to something sane
            if (bitmap.getWidth() > 384 || bitmap.getHeight() > 384)
              {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                float scaleFac;
                if (w > h)
                  {
                    scaleFac = 512.0f / w;
                    if ((scaleFac * h) < 200.0f)
                      scaleFac = 200.0f / h;
                  }
                else
                  {
                    scaleFac = 512.0f / h;
                    if ((scaleFac * w) < 200.0f)
                      scaleFac = 200.0f / w;
                  }
                int scaledW = (int)(scaleFac * w);
                int scaledH = (int)(scaleFac * h);
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
              }

            // convert to ARGB_8888
            Bitmap bitmap2 = null;
            // Each listed non-ARGB_8888 format is copied into ARGB_8888 and the source is
            // recycled; an ARGB_8888 bitmap is used as is. A config not listed leaves bitmap2 null
            // and takes the error path below.
            switch (bitmap.getConfig())
              {
              case ALPHA_8 :
                bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                break;
              case ARGB_4444 :
                bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                break;
              case ARGB_8888 :
                bitmap2 = bitmap;
                break;
              case RGB_565 :
                bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                break;
              }
            if (bitmap2 == null)
              {
                Log.e("PRacer", "Failed to convert picture");
                ToPRacer.notifyCameraPicture(0, 0, 0, null);
                return;
              }

            // Pass/return data to core
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The buffer holds 4 bytes per pixel to match ARGB_8888, and the same 4 is passed on
            // as the pixel size. For example, 512x384 needs 786432 bytes.
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            bitmap2.copyPixelsToBuffer(pixels);
            bitmap2.recycle();
            ToPRacer.notifyCameraPicture(width, height, 4, pixels.array());

          }
      }
    else
      super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Back is handled in onKeyDown, which consumes it, so the default finish never runs.
   */
  @Override
  public void onBackPressed() // do not call super
  {
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    instance = this;
    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    // fullscreen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // do not dim screen during running game
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Acquired in onResume and released in onPause.
    wakeLock =
    pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DoNotDimScreen");

    File dir = null;

    // Without mounted external storage, internal storage is used only when more than 50 MB is
    // free. For example, 25600 free blocks of 4096 bytes give 100 MB.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
        StatFs stat = new StatFs(getFilesDir().getPath());
        int blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        int mbAvail = (int) (availableBlocks * blockSize / (1024 * 1024));

        if (mbAvail <= 50)
          {
            String lang = Locale.getDefault().getLanguage();
            if (lang.compareTo("de") == 0)
              {
                errorMessage = "Kein SD Speicher verf\u00fcgbar";
              }
            else
              errorMessage = "No SD Memory available";
            showDialog(2);
            return;
          }
        else
          {
            dir = getFilesDir();
          }

      }
    else
      {
        // getExternalFilesDir can return null; that is treated as fatal.
        dir = getExternalFilesDir(null);
        if (null==dir)
          {
            Log.i("PRacer", "cannot determine ExternalDir, exiting");
            String lang = Locale.getDefault().getLanguage();
            if (lang.compareTo("de") == 0)
              {
                errorMessage = "Konnte Pfad zu externem Speicher nicht bestimmen.";
              }
            else
              errorMessage = "Failed to determine path to external storage.";
            showDialog(2);
            return;
          }
      }

    storageDir = dir;

    Log.i("PRacer", "StorageDir: " + storageDir.getAbsolutePath());

    PackageManager packageManager = getPackageManager();
    ApplicationInfo ai = null;
    try
      {
        // Looks up this app's own package to get the apk path that initSystem receives.
        ai = packageManager.getApplicationInfo("com.bellafen.paperracer", 0);
      }
    catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
        String lang = Locale.getDefault().getLanguage();
        if (lang.compareTo("de") == 0)
          {
            errorMessage = "Konnte Pfad zu apk nicht bestimmen.";
          }
        else
          errorMessage = "Failed to determine path to apk.";
        showDialog(2);
        return;
      }
    String sourceDir = ai.sourceDir;

    String androidId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    // A fixed string replaces a missing id, so initSystem never receives null.
    if (null==androidId)
      androidId = "deadbeef";

    WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    int mywidth = d.getWidth();
    int myheight = d.getHeight();

    // The values are swapped so width is always the longer side; for example, 480x800 becomes
    // 800x480.
    if (myheight > mywidth)
      {
        int tmp = mywidth;
        mywidth = myheight;
        myheight = tmp;
      }

    {
      int rot = d.getRotation();
      Configuration screenConfig = getResources().getConfiguration();
      int orientation = screenConfig.orientation;
      // True when the device's natural orientation is landscape: rotation 0 or 180 with a
      // landscape configuration, or rotation 90 or 270 with a portrait one. For example, rotation
      // 90 with a portrait configuration gives true.
      landscape =
        (((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && orientation == Configuration.ORIENTATION_LANDSCAPE) ||
         ((rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && orientation == Configuration.ORIENTATION_PORTRAIT));
      Log.d("PRacer", "rotation " + rot + " orientation " + orientation + " is landscape: " + landscape);
    }


    // The low two bits come from RAM: at least 1024 MB sets 0x3, 601 to 1023 MB sets 0x2, and 401
    // to 600 MB sets 0x1. For example, 768 MB gives 0x2. The next two bits come from the CPU check
    // below.
    int detailSettings = 0;
    int ramMb = getRamMb();
    if (ramMb >= 1024)
      detailSettings |= 0x3;
    else if (ramMb > 600)
      detailSettings |= 0x2;
    else if (ramMb > 400)
      detailSettings |= 0x1;

    try
      {
        // The maximum frequency is read in kHz and divided down to MHz. A "present" value such as
        // "0-3" keeps the part after the dash, so 3 + 1 gives 4 cores. Any read or parse failure
        // is caught and leaves the CPU bits at 0.
        int maxFreq = Integer.parseInt(readLines("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").get(0));
        maxFreq /= 1000;
        String cpus = readLines("/sys/devices/system/cpu/present").get(0);
        if (cpus.contains("-"))
          cpus = cpus.substring(cpus.indexOf("-" )+1);
        int ccnt = Integer.parseInt(cpus) + 1;
        Log.v("PRacer", "detected " + ccnt + " cores with " + maxFreq + "MHz max.");
        // Weighted frequency: more than 2 cores doubles it, and more than 1 core multiplies it by
        // 1.5. For example 4 cores at 1000 MHz gives 3000 and sets 0xc; 1200 to 1999 sets 0x8 and
        // 900 to 1199 sets 0x4.
        if (ccnt > 2) maxFreq *= 2;
        // The compound assignment converts the result back to int, dropping any fraction.
        if (ccnt > 1) maxFreq *= 1.5;
        if (maxFreq >= 2000) detailSettings |= 0xc;
        else if (maxFreq >= 1200) detailSettings |= 0x8;
        else if (maxFreq >= 900) detailSettings |= 0x4;

      }
    catch(Exception e)
      {

      }

    // These two models replace all computed bits with 0x10 instead of adding to them.
    if (Build.MODEL.equalsIgnoreCase("MB525"))
      detailSettings = 0x10;
    else if (Build.MODEL.equalsIgnoreCase("MB526"))
      detailSettings = 0x10;

    // Later checks overwrite earlier ones, so the /proc/pvr/version check wins when several match.
    // Only names starting with MALI change what initGL tries.
    String gpuName = "";
    if (Build.MODEL.equalsIgnoreCase("GT-I9100") || Build.MODEL.equalsIgnoreCase("GT-I9300"))
      {
        gpuName = "Mali400";
      }

    if ((new File("/proc/mali")).exists())
      {
        gpuName = "Mali";
      }

    if ((new File("/proc/pvr/version")).exists())
      {
        gpuName = "SGX";
      }
    Log.v("PRacer", "Creating native system " + ramMb + "MB avail " + mywidth + "x" + myheight
          + " devspec " + detailSettings +
          "  " + Build.BRAND + " Model " + Build.MODEL + ", GPU should be " + gpuName +
          (landscape ? " landscape" : " portrait")
          );
    // The same storage directory is passed for both path arguments.
    ToPRacer.initSystem(sourceDir, dir.getAbsolutePath(), dir.getAbsolutePath(),
                        androidId, Locale.getDefault().getLanguage(), mywidth, myheight,
                        detailSettings);

    // Built on the application context. Surface callbacks come only after onCreate returns, so
    // initGL runs before surfaceCreated needs its config.
    glSurface = new GLSurface(getApplication(), gpuName);
    setContentView(glSurface);
    Log.v("PRacer", "Content view set");
    glSurface.initGL();
    BillingService.setContext(this);
    // BillingService gets this handler, and messages sent to it run billingHandler.handleMessage.
    BillingService.setHandler(billingHandler);
    startService(new Intent(this, BillingService.class));
    OFeint.initialize();

	}

  /**
   * The message content is ignored; the outcome is read from BillingService.lastTransaction. A
   * null transaction reports failure. Only PURCHASED passes on product, order and payload; states
   * not listed report nothing.
   */
  private Handler billingHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {


      Log.i("TransactionHandler", "Transaction complete");
      if (BillingService.lastTransaction == null)
        {
          ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_FAILURE, null, null, null);
          return;
        }
      switch (BillingService.lastTransaction.state)
        {
        case PURCHASED:
          ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_OK,
                                        BillingService.lastTransaction.productId, BillingService.lastTransaction.orderId, BillingService.lastTransaction.developerPayload);
          break;
        case CANCELED:
          ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_CANCELED, null, null, null);
          break;
        case REFUNDED:
          ToPRacer.reportPurchaseResult(ToPRacer.PurchaseResult.PURCHASE_REFUNDED, null, null, null);
          break;
        }
    }
  };

  /**
   * Shared with GLSurface.surfaceChanged so the game thread is started by only one of the two
   * paths.
   */
  boolean focusStarted = false;
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus)
      // we got focus
      {
        if (!focusStarted)
          {
            if (eglSurface != null)
              {
                ToPRacer.startGameThread();
                focusStarted = true;
              }
          }
        else
          {
            ToPRacer.resume();
          }
      	AudioPlay.start();
      }
    else
      {
        // we lost focus
        AudioPlay.stop();
        ToPRacer.pause();
      }
  }
  /**
   * ToPRacer is told to quit before finish; onDestroy then calls quit again.
   */
  protected final void closeApp() {
    Log.v("PRacer", "closeApp");
    ToPRacer.quit();
    finish();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder b = new AlertDialog.Builder(this);

    boolean isGerman = false;
    String lang = Locale.getDefault().getLanguage();
    if (lang.compareTo("de") == 0)
      isGerman = true;

    switch(id) {

      // quit dialog
    case 0:
      b.setMessage(isGerman ? "Paper Racer beenden?" : "Quit Paper Racer?")
        .setCancelable(false)
        .setPositiveButton(isGerman ? "Ja" : "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              closeApp();
            }
          })
        .setNegativeButton(isGerman ? "Nein" : "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      dialog = b.create();
      break;

    case 1:
      b.setTitle(lang.compareTo("de") == 0 ? "Fehler" : "Error")
        .setMessage(errorMessage)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              ToPRacer.notifyErrorDialogFinished();
            }
          });
      dialog = b.create();
      break;

    case 2:
      b.setTitle(lang.compareTo("de") == 0 ? "Fataler Fehler" : "Fatal Error")
        .setMessage(errorMessage)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              closeApp();
            }
          });
      dialog = b.create();
      break;

    case 3:
      // download dialog
      if (!OFeint.isOnline()) {
        b.setTitle(lang.compareTo("de") == 0 ? "Keine Netzwerkverbindung" : "No Network Connection")
          .setMessage(errorMessage)
          .setCancelable(false)
          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int id) {
                ToPRacer.notifyDownloadGranted(false);
              }
            });
        dialog = b.create();
      } else {
        b.setTitle(lang.compareTo("de") == 0 ? "Download starten?" : "Start download?")
          .setMessage(errorMessage)
          .setCancelable(false)
          .setPositiveButton("Start", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int id) {
                ToPRacer.notifyDownloadGranted(true);
              }
            })
          .setNegativeButton(lang.compareTo("de") == 0 ? "Abbruch" : "Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int id) {
                ToPRacer.notifyDownloadGranted(false);
              }
            });
        dialog = b.create();
      }
      break;
      // restart race dialog
    case 4:
      b.setMessage(isGerman ? "Rennen neu starten?" : "Restart race?")
        .setCancelable(false)
        .setPositiveButton(isGerman ? "Ja" : "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              ToPRacer.restartMap();
            }
          })
        .setNegativeButton(isGerman ? "Nein" : "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      dialog = b.create();
      break;
    }
    return dialog;
  }

  private Menu optionsMenu = null;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.options, menu);
    // Kept so onPrepareOptionsMenu can find the detail item.
    optionsMenu = menu;
    return true;
  }

  /**
   * The core is told to quit first, then native and helper resources are released. glSurface is
   * null if onCreate() stopped at a fatal dialog, so GL is shut down only when it exists.
   */
  @Override
  protected void onDestroy()
  {
    Log.v("PRacer", "onDestroy");
    ToPRacer.quit();
    super.onDestroy();

    AudioPlay.release();
    if (glSurface != null)
      glSurface.shutdownGL();
    OFeint.shutdown();
    // Stops loopRunnable at its next run; one already posted still fires once and then stops.
    looping = false;
    ToPRacer.shutdown();
    FromPRacer.killThreads();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back is reported as its own event and consumed. Every other key is reported as pressed, and
    // returning false lets the system handle it too. onKeyUp reports every release, back included.
    boolean consume = false;
    if ( keyCode == KeyEvent.KEYCODE_BACK )
      {
        ToPRacer.notifyBack();
        // return true, we handle back button, do not do anything else.
        consume = true;
      }
    else
      {
        ToPRacer.notifyKeyEvent(keyCode, true);
      }
    return consume;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    ToPRacer.notifyKeyEvent(keyCode, false);
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

    case R.id.restart:
      showDialog(4);
      return true;

    // Menu choices map low to 2, medium to 1 and high to 0; the same value goes to both
    // detailLevel and the core.
    case R.id.detaillo:
      setDetailLevel(2);
      ToPRacer.setDetailSettings(2);
      return true;

    case R.id.detailmed:
      setDetailLevel(1);
      ToPRacer.setDetailSettings(1);
      return true;

    case R.id.detailhi:
      setDetailLevel(0);
      ToPRacer.setDetailSettings(0);
      return true;

    case R.id.quit:
      showDialog(0);
      return true;

    case R.id.dashboard:
      OFeint.openDashboard();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Matches the acquire in onResume.
    wakeLock.release();

    OFeint.pause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    switch(id) {
    case 1:
      // show error message  when error dialog is shown.
      ((AlertDialog)dialog).setMessage(errorMessage);
      break;
    case 3:
      ((AlertDialog)dialog).setMessage(errorMessage);
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Uses the menu saved in onCreateOptionsMenu and titles the detail item after the current
    // detailLevel; an unknown level leaves the title as it is.
    MenuItem myItem = optionsMenu.findItem(R.id.detail);
    if (null != myItem)
      {
        switch (detailLevel) {
        case 0:
          myItem.setTitle("Full Detail");
          break;

        case 1:
          myItem.setTitle("Medium Detail");
          break;

        case 2:
          myItem.setTitle("Low Detail");
          break;
        }
      }
    return true;
  }

  @Override
  protected void onResume()
  {
    // The orientation is requested again before super.onResume.
    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    super.onResume();
    wakeLock.acquire();

    OFeint.resume();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

	static {
      try {
          // Runs when the class is initialized, so the native library is loaded before onCreate.
          System.loadLibrary("pracer");
          Log.i("PRacer", "loaded pracer.so");
      }
      catch(Exception e) {
          logException(e);
          System.exit(-1);
      }
  }
}
