/*
 * Posted to the UI thread by ScriptApi.clearWebViewHistory, it calls the controller's
 * clearWebViewHistory there.
 */
package net.tellalix.sdklite;

class ClearHistoryRunnable implements Runnable {

    final ScriptApi api;

    ClearHistoryRunnable(ScriptApi api) {
        this.api = api;
    }

    @Override
    public void run() {
        api.owner.clearWebViewHistory();
    }

}
