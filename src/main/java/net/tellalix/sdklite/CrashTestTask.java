/*
 * Runnable that, when run, logs an error and then throws NullPointerException by calling a method
 * on a null string, for crash testing.
 */
package net.tellalix.sdklite;

import android.util.Log;

class CrashTestTask implements Runnable {

    final ScriptApi owner;

    CrashTestTask(ScriptApi owner) {

        this.owner = owner;

    }

    @Override
    public void run() {

        Log.e(ScriptApi.TAG, "Next statement causes a deliberate null pointer exception for dev and test purposes only");

        String crashIt = null;

        crashIt.isEmpty();

    }

}
