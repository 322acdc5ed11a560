package com.dalrerex.spring.process;

/**
 * Called on the reader threads, one per stream, not on the thread that started the process.
 */
public interface ProcessOutputObserver {

    /**
     * This callback will receive notice for changes to the output of the shell.
     * @param event The new output event
     */
    public void update(ProcessOutputEvent event);

}
