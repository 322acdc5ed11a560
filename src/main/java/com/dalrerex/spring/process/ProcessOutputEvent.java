/*
 * Carries one chunk of a process's stdout or stderr text and its source model, built per read by
 * ProcessOutputListenerThread and passed to each ProcessOutputObserver.
 */
package com.dalrerex.spring.process;

public class ProcessOutputEvent {

    public enum Type {
        STDOUT,
        STDERR
    }

    private Type outputType;
    private String output;
    private ProcessModel model;

    public ProcessOutputEvent(ProcessModel model, Type outputType, String output) {
        this.model = model;
        this.outputType = outputType;
        this.output = output;
    }

    public ProcessModel getModel() {
        return model;
    }

    public Type getOutputType() {
        return outputType;
    }

    /**
     * At most 1024 chars from a single read, so one output line may span several events.
     */
    public String getOutput() {
        return output;
    }
    
}
