/*
 * Posted to the UI thread by ScriptApi.onLoadCompleted, it forwards the page-load signal to the
 * controller's onLoadCompleted.
 */
package net.tellalix.sdklite;

class OnLoadCompletedRunnable implements Runnable {

    final ScriptApi api;

    OnLoadCompletedRunnable(ScriptApi api) {
        this.api = api;
    }

    @Override
    public void run() {
        api.owner.onLoadCompleted();
    }

}
