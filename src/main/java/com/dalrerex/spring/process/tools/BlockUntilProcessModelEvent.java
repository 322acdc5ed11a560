package com.dalrerex.spring.process.tools;

import com.dalrerex.spring.process.ProcessModel;
import com.dalrerex.spring.process.ProcessOutputEvent;
import com.dalrerex.spring.process.ProcessOutputObserver;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This is a sample class that listens for an event on the
 * process and then blocks until that event occurs.  Then
 * it allows the thread to wait on it until it occurs
 */
public class BlockUntilProcessModelEvent implements Observer, ProcessOutputObserver {

    /**
     * This is a "lock" object.  waitFor() blocks until an entry is put here.
     */
    private BlockingQueue<Object> lock = new LinkedBlockingQueue<Object>();

    private StringBuffer stdOutBuffer;
    private StringBuffer stdErrBuffer;

    private boolean bufferStdout;
    private boolean bufferStderr;

    private boolean printStdout;
    private boolean printStderr;

    /**
     * Constructs a new blocker<br/>
     * @param listenTo Which process to listen to completion on
     */
    public BlockUntilProcessModelEvent(ProcessModel listenTo) {
        // Registers for both completion and output. Create this before runProcess so that no event
        // is missed.
        listenTo.addObserver(this);
        listenTo.addProcessOutputObserverListener(this);

    }

    public BlockUntilProcessModelEvent(ProcessModel listenTo, boolean bufferStdout, boolean bufferStderr) {
        this(listenTo);
        // The setters create a buffer for each stream requested. Otherwise getStdOutBuffer and
        // getStdErrBuffer return null.
        setBufferStdout(bufferStdout);
        setBufferStderr(bufferStderr);
    }

    public BlockUntilProcessModelEvent(ProcessModel listenTo, boolean bufferStdout, boolean bufferStderr, boolean printStdout, boolean printStderr) {
        this(listenTo, bufferStdout, bufferStderr);
        setPrintStdout(printStdout);
        setPrintStderr(printStderr);
    }

    /**
     * This will cause the thread to wait for the event in question
     */
    public void waitFor() {
        try {
            // Blocks until update places the finished model in the queue. If completion already
            // happened, this returns at once. Each completion releases exactly one waitFor call.
            // On interrupt it returns without a completion.
            lock.take();
        } catch (InterruptedException e) {
            System.out.println("BlockUntilEvent was interrupted:");
            e.printStackTrace();
        }
    }

    /**
     * This is the notification for the event occurring.
     * <p/>
     * Here we'll release the lock.  Then whatever is waiting
     * will get to go.
     *
     * @param model the observable that finished; put into the lock
     * @param obj   <strong>ignored</strong>
     */
    @Override
    public void update(Observable model, Object obj) {
        // The queue is unbounded, so offer never blocks or fails on the observer's thread.
        lock.offer(model);

    }

    @Override
    public void update(ProcessOutputEvent event) {
        // Each stream is read by its own thread, so each buffer is appended to by a single thread.
        switch (event.getOutputType()) {
            case STDOUT:
                if (isBufferStdout()) {
                    stdOutBuffer.append(event.getOutput());
                }
                if (isPrintStdout()) {
                    System.out.print(event.getOutput());
                }
                break;
            case STDERR:
                if (isBufferStderr()) {
                    stdErrBuffer.append(event.getOutput());
                }
                if (isPrintStderr()) {
                    System.err.print(event.getOutput());
                }
                break;
        }
    }

    public boolean isBufferStdout() {
        return bufferStdout;
    }

    public void setBufferStdout(boolean bufferStdout) {
        this.bufferStdout = bufferStdout;
        if (bufferStdout && stdOutBuffer == null) {
            stdOutBuffer = new StringBuffer();
        }
    }

    public boolean isBufferStderr() {
        return bufferStderr;
    }

    public void setBufferStderr(boolean bufferStderr) {
        this.bufferStderr = bufferStderr;
        if (bufferStderr && stdErrBuffer == null) {
            stdErrBuffer = new StringBuffer();
        }
    }

    public boolean isPrintStdout() {
        return printStdout;
    }

    public void setPrintStdout(boolean printStdout) {
        this.printStdout = printStdout;
    }

    public boolean isPrintStderr() {
        return printStderr;
    }

    public void setPrintStderr(boolean printStderr) {
        this.printStderr = printStderr;
    }

    public StringBuffer getStdOutBuffer() {
        return stdOutBuffer;
    }

    public StringBuffer getStdErrBuffer() {
        return stdErrBuffer;
    }
}
