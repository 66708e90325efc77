/*
 * Runs the soft-exit countdown on an AsyncTask background thread: it sleeps for the activity's
 * timeout, then finishes the activity through the controller unless the sleep was interrupted. The
 * controller's cancel(true) on start or resume interrupts the sleep, keeping the app alive.
 */
package net.tellalix.sdklite;

import android.os.AsyncTask;
import android.util.Log;

/**
 * SoftExitTimerTask handles the softExit in the MhafController
 */
class SoftExitTimerTask extends AsyncTask<String, Void, Integer>{

  	final MhafController mhafController;
	  
  	SoftExitTimerTask (MhafController mhafController) {
	    this.mhafController = mhafController;
  	}

    protected Integer runSoftExitTimer(String... urls) {
    	Log.d(MhafController.TAG, "softExitTimerTask start...");
    	// time for the app to come back
        boolean interrupted = false;
		try {
			// The timeout is read when the task runs; the log divides by 1000 as integers, so 1500
			// ms logs 1.
			int timeout = mhafController.getActivity().getSoftExitTimeoutInMilliSeconds();
			Log.d(MhafController.TAG, "softExitTimerTask sleep in seconds=" + timeout/1000);
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
        	interrupted = true;
        	Log.d(MhafController.TAG, "softExitTimerTask is interrupted");
		} catch(Exception e) {
        	interrupted = false;
			Log.e(MhafController.TAG, "softExitTimerTask exception: " + e.getMessage());
		}
        //
        Log.d(MhafController.TAG, "softExitTimerTask timeout interrupted=" + interrupted);
        //
        if (!interrupted) {
        	// not cancelled: finish the session (user waited in the background)
        	Log.d(MhafController.TAG, "softExitTimerTask calls doHardExit");
        	this.mhafController.doHardExit();   
        }
        // just return dummy value
        return 0;
    }
    
    @Override
    protected Integer doInBackground(String... args) {
    	return runSoftExitTimer(args);
    }    
}
