/*
 * Background timer that sleeps for the activity's splash timeout. Unless it is interrupted, it
 * then posts SplashTimeoutRunnable to the UI thread to replace the splash with an error page.
 */
package net.tellalix.sdklite;

import android.os.AsyncTask;
import android.util.Log;

class SplashTimerTask extends AsyncTask<String, Integer, Integer> {

    final MhafController owner;

    SplashTimerTask(MhafController owner) {
        this.owner = owner;
    }

    protected Integer doInBackground(String... key) {
        return runTimer(key);
    }

    protected Integer runTimer(String... key) {
        boolean interrupted = false;

        Log.d(MhafController.TAG, "splashScreenTimerTask start...");

        try {
            int sleepIntervalInMilliSeconds = MhafController.instance.getActivity().getSplashScreenTimeoutInMilliSeconds();
            // The integer division only affects the log: 2500 ms prints as 2 seconds.
            Log.d(MhafController.TAG, "splashScreenTimerTask sleep in seconds=" + (sleepIntervalInMilliSeconds / 1000));
            Thread.sleep(sleepIntervalInMilliSeconds);                                              // main splash screen timeout period
        } catch (InterruptedException i) {
            interrupted = true;
            Log.d(MhafController.TAG, "splashScreenTimerTask is interrupted");
        } catch (Exception e) {
            // Any other exception still counts as a timeout and shows the error page at once. One
            // example is the IllegalArgumentException Thread.sleep throws for a negative timeout.
            Log.e(MhafController.TAG, "splashScreenTimerTask exception: " + e.getMessage());
            interrupted = false;
        }
        Log.d(MhafController.TAG, "splashScreenTimerTask timeout interrupted=" + interrupted);

        // Interrupting the sleeping thread, for example through AsyncTask.cancel(true), is the
        // only way to suppress the error page.
        if (!interrupted) {
            MhafController.instance.getActivity().runOnUiThread(new SplashTimeoutRunnable(this));
        }

        // The returned 0 carries no status.
        return 0;

    }

}
