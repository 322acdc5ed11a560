package com.dalrerex.spring.process;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one stream of the model's process until end of stream and forwards each chunk to the
 * model's output observers.
 */
public class ProcessOutputListenerThread extends Thread {

    private ProcessOutputEvent.Type outputType;

    private ProcessModel model;

    private InputStream input;

    public ProcessOutputListenerThread(ProcessOutputEvent.Type outputType, ProcessModel model) {
        this.outputType = outputType;
        this.model = model;
        // The model's process must already be started, because this reads its stream here.
        configureInputStream();
    }

    /**
     * This will cause the thread to start listening to this process
     */
    @Override
    public void run() {
        byte[] buff = new byte[1024];
        int bytes;
        try {
            while ((bytes = input.read(buff)) != -1) {
                // Only the bytes actually read are decoded, using the default charset. A 10-byte
                // read gives a 10-byte string, not 1024.
                final String buffer = new String(buff, 0, bytes);
                model.updateProcessOutputObservers(new ProcessOutputEvent(model, outputType, buffer));
            }
            input.close();
        } catch (IOException e) {
            System.err.println("Error reading from InputStream");
            e.printStackTrace();
        }
    }

    protected void configureInputStream() {
        switch (outputType) {
            case STDOUT:
                input = model.getProcess().getInputStream();
                break;
            case STDERR:
                input = model.getProcess().getErrorStream();
                break;

            default:
                throw new IllegalArgumentException("Unknown Input Type: " + outputType.name());
        }


    }

}
