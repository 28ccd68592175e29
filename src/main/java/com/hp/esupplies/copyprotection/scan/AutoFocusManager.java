package com.hp.esupplies.copyprotection.scan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hp.esupplies.debugSupport.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Resumed or paused activity should configure this instance to start or stop auto-focusing.
 * It uses following methods to achieve this (if camera supports them):
 * <ul>
 *      <li>Camera Autofocus</li>
 *      <li>Sensor Focus (using SensorManager class).</li>
 * </ul>

 * In any case, it ensures that auto-focus happens periodically during scanning.
 */
abstract class AutoFocusManager implements Camera.AutoFocusCallback, SensorEventListener
{

  private static final String TAG = "AutoFocusManager";

  /**
   * Delay after a focus completes before the timed loop tries again.
   */
  private static final long AUTO_FOCUS_INTERVAL_MS = 1000L;

  /**
   * Per-axis accelerometer change (m/s²) that counts as moving the device.
   */
  private static final float kSENSOR_DELTA = (float) 0.55;

  private static final Collection<String> FOCUS_MODES_CALLING_AF;

  static
  {
    // Only in these modes does the timed loop call autoFocus. Other modes leave useAutoFocus
    // false.
    FOCUS_MODES_CALLING_AF = new ArrayList<String>(2);
    FOCUS_MODES_CALLING_AF.add(Camera.Parameters.FOCUS_MODE_AUTO);
    FOCUS_MODES_CALLING_AF.add(Camera.Parameters.FOCUS_MODE_MACRO);
  }

  private boolean fAutofocusTimed;

  private boolean fSensorInitialized = false;

  private float fLastX = 0;

  private float fLastY = 0;

  private float fLastZ = 0;

  private boolean fEnabled = true;

  private final Camera fCamera;

  private SensorManager fSensorManager;

  private AsyncTask<Object,Object,Object> outstandingTask;

  private boolean fFocusInProgress;

  private boolean useAutoFocus;

  private boolean active;

  /**
   * Timed mode polls on a fixed interval, while sensor mode refocuses when the device moves.
   */
  AutoFocusManager(Camera camera, Activity aParentActivity, boolean aAutofocusTimed)
  {
    fCamera = camera;
    fAutofocusTimed = aAutofocusTimed;
    if (aAutofocusTimed) {
      afTimedMode(aParentActivity);
    } else {
      afSensorMode(aParentActivity);
    }
  }

  /**
   * Autofocus based on position of camera.
   * @param aParentActivity Typically calling activity (where auto-focus will be managed).
   */
  private void afSensorMode(Activity aParentActivity)
  {
    SensorManager theSensorManager = (SensorManager) aParentActivity.getSystemService(Context.SENSOR_SERVICE);
    Sensor defaultSensor = theSensorManager != null ? theSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    // Without an accelerometer, no listener is registered and only this first focus runs.
    if (defaultSensor != null)
    {
      theSensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_UI);
      fSensorManager = theSensorManager;
    }

    // First thing - try to focus at an object immediately
    fCamera.autoFocus(this);
    handleStartFocus();
    fFocusInProgress = true;
  }

  /**
   * Autofocus based on time duration.
   * @param aParentActivity Typically calling activity (where auto-focus will be managed).
   */
  private void afTimedMode(Activity aParentActivity)
  {
    Context context = aParentActivity.getApplication();
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    String currentFocusMode = fCamera.getParameters().getFocusMode();
    // A missing preference counts as enabled.
    useAutoFocus =
        sharedPrefs.getBoolean("preferences_auto_focus", true) &&
        FOCUS_MODES_CALLING_AF.contains(currentFocusMode);
    start();
  }

  /**
   * Unregisters the sensor, cancels pending focus and stops the timed loop. A cancelled pending
   * task is reported as a successful finish.
   */
  void release()
  {
    if (fSensorManager != null)
    {
      fSensorManager.unregisterListener(this);
      fSensorManager = null;
    }
    if (fFocusInProgress)
    {
      if (fCamera != null)
      {
        fCamera.cancelAutoFocus();
      }
      fFocusInProgress = false;
    }
    if (active && outstandingTask != null) {
      outstandingTask.cancel(true);
      active = false;
      handleFinishFocus(true);
    }
    fFocusInProgress = false;
  }

  /**
   * Does focus operation run appear to be in progress?
   *
   * @return true if focus seems to run.
   */
  boolean isFocusInProgress()
  {
    return fFocusInProgress;
  }

  /**
   * Postpone Focusing until activity is active.
   * @param anEnabledFlag Enable AF for active activity, disable it otherwise.
   */
  void setEnabled(boolean anEnabledFlag)
  {
    fEnabled = anEnabledFlag;
    if (!fEnabled && fFocusInProgress)
    {
      // A cancelled focus never calls back, so the flag is cleared here, as release() does.
      fCamera.cancelAutoFocus();
      fFocusInProgress = false;
    }
  }

  /**
   * Start the autofocus process.
   */
  void startAutofocus() {

    fEnabled = true;

    // Guards against a second autoFocus call while one is pending.
    if (!fFocusInProgress)
    {
      try
      {
        fCamera.autoFocus(this);
        fFocusInProgress = true;
      }
      catch (Exception e)
      {
        Log.e(TAG, "startAutoFocus exception " + e.toString());
        Logger.trace("startAutoFocus exception " + e.toString());
      }

      if (fAutofocusTimed) {
        // The focus was requested just above; start() would request a second one.
        active = useAutoFocus;
      } else {
        //Notify caller that focus just started
        handleStartFocus();
      }
    }
  }

  // SensorEventListener methods
  @Override
  public void onSensorChanged(SensorEvent anEvent)
  {
    if (fEnabled)
    {
      float theX = anEvent.values[0];
      float theY = anEvent.values[1];
      float theZ = anEvent.values[2];

      boolean theUpdateCoordinatesFlag = false;

      // The first event only records a baseline and never triggers focus.
      if (fSensorInitialized)
      {
        if (!fFocusInProgress)
        {
          // For example, x moving from 0.1 to 0.7 (change 0.6) triggers focus, while 0.1 to 0.5
          // does not.
          if (Math.abs(fLastX - theX) > kSENSOR_DELTA ||
              Math.abs(fLastY - theY) > kSENSOR_DELTA ||
              Math.abs(fLastZ - theZ) > kSENSOR_DELTA)
          {
            requestAutoFocus();
            // The baseline moves only when focus triggers. Slow drift, such as three 0.2 steps on
            // one axis, adds up until it passes 0.55.
            theUpdateCoordinatesFlag = true;
          }
        }
        else
        {
          // Focus is in progress, don't do anything
          theUpdateCoordinatesFlag = true;
        }
      }
      else
      {
        // This is the initialization update
        theUpdateCoordinatesFlag = true;
        fSensorInitialized = true;
      }

      // While focusing, the baseline follows the device, so motion during a focus does not trigger
      // another one afterwards.
      if (theUpdateCoordinatesFlag)
      {
        fLastX = theX;
        fLastY = theY;
        fLastZ = theZ;
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int i)
  {
    // Not used, still a required override
  }

  /**
   * Notifies caller after autofocus finished.
   * @param success true if focusing succeeded, false otherwise.
   */
  abstract void handleFinishFocus(boolean success);

  /**
   * Notifies caller when auto focus starts.
   */
  abstract void handleStartFocus();

  /**
   * Attempts to autofocus on recurring basis.
   */
  private final class AutoFocusTask extends AsyncTask<Object,Object,Object> {

    @Override
    protected Object doInBackground(Object... voids) {
      try {
        // cancel(true) from release interrupts the sleep. The active check below then stops any
        // refocus.
        Thread.sleep(AUTO_FOCUS_INTERVAL_MS);
      } catch (InterruptedException e) {
        Log.e(TAG, "AutoFocusTask exception " + e.toString());
        Logger.trace("AutoFocusTask exception " + e.toString());
      }
      // Locks the same monitor as start and onAutoFocus. handleStartFocus here runs on a pool
      // thread.
      synchronized (AutoFocusManager.this) {
        if (active && !fFocusInProgress) {
          if (fAutofocusTimed)
          {
            start();
          }
          else
          {
            handleStartFocus();
          }
        }
      }
      return null;
    }
  }

  /**
   * Activates autofocus in timed mode.
   */
  synchronized void start() {
    if (useAutoFocus)
    {
      active = true;
      try
      {
        fCamera.autoFocus(this);
        fFocusInProgress = true;
      }
      catch (RuntimeException re)
      {
        Log.e(TAG, "Unexpected exception while focusing " + re.toString());
        Logger.trace("Exception trying to autofocus: " + re.toString());
      }
    }
  }

  @Override
  public synchronized void onAutoFocus(boolean success, Camera theCamera)
  {
    // Clear the flag before rescheduling so the next request can begin.
    fFocusInProgress = false;
    if (active)
    {
      outstandingTask = new AutoFocusTask();
      // Uses the thread pool so the wait does not queue behind other serial AsyncTasks.
      outstandingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    handleFinishFocus(success);
  }

  /**
   * Request autofocus, in accelerometer or timed mode.
   */
  public void requestAutoFocus()
  {
    if (fCamera != null)
    {
      Logger.trace("RequestAutoFocus called");
      if (!fAutofocusTimed)
      {
        // In sensor mode the flag is set before autoFocus, so sensor events do not request again
        // meanwhile.
        if (!fFocusInProgress)
        {
          fFocusInProgress = true;
          handleStartFocus();
        }
      }
      else
      {
        fFocusInProgress = false;
        if (active)
        {
          outstandingTask = new AutoFocusTask();
          outstandingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
      try
      {
        fCamera.autoFocus(this);
      } catch (Exception aE)
      {
        Log.e(TAG, "Unexpected exception while focusing " + aE.toString());
        Logger.trace("Exception trying to autofocus: " + aE.toString());
      }
    }
  }
}
