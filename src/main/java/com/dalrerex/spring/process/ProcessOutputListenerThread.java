package com.dalrerex.spring.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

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
        char[] buff = new char[1024];
        int chars;
        try {
            // One reader decodes the whole stream with the default charset, so a character split
            // across two reads stays whole. Only the chars actually read become the string.
            Reader reader = new InputStreamReader(input);
            while ((chars = reader.read(buff)) != -1) {
                model.updateProcessOutputObservers(new ProcessOutputEvent(model, outputType, new String(buff, 0, chars)));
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
