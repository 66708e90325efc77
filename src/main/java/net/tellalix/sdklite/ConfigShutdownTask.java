package net.tellalix.sdklite;

class ConfigShutdownTask implements Runnable {

    final ScriptApi owner;

    ConfigShutdownTask(ScriptApi owner) {

        this.owner = owner;

    }

    @Override
    public void run() {

        owner.owner.doHardExit();

    }

}
