/*
 * Runnable that calls doHardExit on the given ScriptApi's owner when run.
 */
package net.tellalix.sdklite;

class HardExitRunnable implements Runnable {

    final ScriptApi owner;

    HardExitRunnable(ScriptApi owner) {

        this.owner = owner;

    }

    @Override
    public void run() {

        owner.owner.doHardExit();

    }

}
