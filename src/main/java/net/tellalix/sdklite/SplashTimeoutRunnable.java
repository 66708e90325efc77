/*
 * Runs on the UI thread once the splash timer expires. It hides the splash view, then loads an
 * error page that the controller builds from code -9996 and a timeout message.
 */
package net.tellalix.sdklite;

import android.util.Log;

class SplashTimeoutRunnable implements Runnable {

    final SplashTimerTask task;

    SplashTimeoutRunnable(SplashTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        MhafController.instance.setSplashViewInvisible();

        String errorUrl = task.owner.buildErrorUrl(-9996, "splashScreenTimerTask timeout");
        Log.d(MhafController.TAG, "splashScreenTimerTask showing error page url=" + errorUrl);
        MhafController.instance.loadUrl(errorUrl);

    }

}
