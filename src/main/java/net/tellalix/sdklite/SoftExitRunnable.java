/*
 * Posted to the UI thread by ScriptApi.softExitApp, it calls the controller's doSoftExit there.
 */
package net.tellalix.sdklite;

class SoftExitRunnable implements Runnable {

    final ScriptApi api;

    SoftExitRunnable(ScriptApi api) {
        this.api = api;
    }

    @Override
    public void run() {
        api.owner.doSoftExit();
    }

}
