package com.dalrerex.spring.process;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This represents a process that is running locally on this machine.  It is
 * capable of executing the process and also hooking up appropriate listeners
 * and so forth.  Observers are notified once the process has finished.
 */
public class ProcessModel extends Observable {
    private String executable;
    private String[] parameters;
    private Process process;
    private OutputStream outputStream;
    private InputStream stdout;
    private InputStream stderr;
    private File pwd;

    public enum ProcessExecutionMode {
        StringMode,
        BinaryMode
    }

    private List<ProcessOutputObserver> outputListeners = new CopyOnWriteArrayList<ProcessOutputObserver>();
    private Map<ProcessOutputEvent.Type, ProcessOutputListenerThread> outputThreadMap = new Hashtable<ProcessOutputEvent.Type, ProcessOutputListenerThread>();

    private ProcessExecutionMode mode = ProcessExecutionMode.StringMode;
    /**
     * Constructs a new object and initializes the variables
     */
    public ProcessModel(String executable) {
        this(executable, null);
    }

    /**
     * Constructs a new object and initializes the variables
     */
    public ProcessModel(String executable, String[] parameters) {
        this.executable = executable;
        this.parameters = parameters;
    }

    /**
     * Construct a new ProcessModel<br/>
     * @param pwd The directory to execute the process from
     * @param executable Path and name of executable for this process
     * @param parameters Parameters to use for this process
     */
    public ProcessModel(File pwd, String executable, String[] parameters) {
        this(executable, parameters);
        this.pwd = pwd;
    }

    public ProcessModel(List<String> buildCommand) {
        // The first element becomes the executable and the rest become parameters. An empty list
        // throws IllegalArgumentException from getCommand before getParameters runs.
        this(getCommand(buildCommand), getParameters(buildCommand));
    }

    private static String[] getParameters(List<String> buildCommand) {
        // Works on a copy so the caller's list keeps its first element. For example, ["make",
        // "-j", "4"] yields ["-j", "4"].
        List<String> newList = new ArrayList<String>(buildCommand);
        if(newList.size() > 0) {
            newList.remove(0);
        }

        return newList.toArray(new String[newList.size()]);
    }

    private static String getCommand(List<String> buildCommand) {
        if (buildCommand.size() > 0) {
            return buildCommand.get(0);
        } else {
            throw new IllegalArgumentException("There needs to be more than 1 element in the list");
        }
    }

    /**
     * This actually executes the process and waits for it to finish.<br/>
     * @throws IOException Thrown if the process can't be started
     * @throws InterruptedException Thrown if waiting for the process is interrupted
     */
    public void runProcess() throws IOException, InterruptedException {
        runProcess(true);
    }

    public void runProcess(boolean waitFor) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(this.getAllParameters());
        // This changes only the child's environment, not the JVM's own.
        builder.environment().put("TERM", "dumb");

        if (pwd != null) {
            // A path that is not a directory, including one that does not exist, is replaced by
            // its parent. The field itself is overwritten, so later runs use the parent too.
            if (!pwd.isDirectory()) {
                pwd = pwd.getParentFile();
            }
            builder.directory(pwd);
        }
        // The process must be set before the reader threads are built, because their constructors
        // read getProcess().
        this.process = builder.start();
        outputStream = process.getOutputStream();

        // StringMode drains stdout and stderr on two threads and delivers the text as events.
        // BinaryMode starts no readers, so the caller must read getStdout() and getStderr()
        // itself.
        if(mode == ProcessExecutionMode.StringMode) {
            outputThreadMap.put(ProcessOutputEvent.Type.STDOUT, new ProcessOutputListenerThread(ProcessOutputEvent.Type.STDOUT, this));
            outputThreadMap.put(ProcessOutputEvent.Type.STDERR, new ProcessOutputListenerThread(ProcessOutputEvent.Type.STDERR, this));

            for(ProcessOutputListenerThread thread : outputThreadMap.values()) {
                thread.start();
            }
        } else if(mode == ProcessExecutionMode.BinaryMode) {
            stdout = new BufferedInputStream(process.getInputStream());
            stderr = new BufferedInputStream(process.getErrorStream());
        }

        // Observers are told of completion from this thread, so runProcess(false) can return right
        // after start.
        new ListenerThread().start();

        if (waitFor) {
            process.waitFor();
        }
    }

    /**
     * Writes the string to the process' STDIN.
     * @param data The data to write
     * @throws java.io.IOException Thrown if there is a problem working with the
     * IO of the Process
     */
    public void writeProcess(String data) throws IOException {
        byte[] bytes = data.getBytes();
        writeProcess(bytes, 0, bytes.length);
    }

    /**
     * Flushes after every write so the child sees the data at once. Before runProcess the stream
     * is null.
     */
    public void writeProcess(byte[] bytes, int offset, int length) throws IOException {
        getOutputStream().write(bytes, offset, length);
        getOutputStream().flush();
    }    

    public void addProcessOutputObserverListener(ProcessOutputObserver listener) {
        // Adding the same listener twice has no effect.
        if(!outputListeners.contains(listener)) {
            outputListeners.add(listener);
        }
    }

    public void removeProcessOutputObserverListener(ProcessOutputObserver listener) {
        outputListeners.remove(listener);
    }

    /**
     * Called from both reader threads, so an observer may be invoked from two threads at the same
     * time.
     */
    public void updateProcessOutputObservers(ProcessOutputEvent event) {
        for(ProcessOutputObserver observer : outputListeners) {
            observer.update(event);
        }
    }

    /**
     * Returns a value indicating the executable used for this process
     *
     * @return a value indicating the executable used for this process
     */
    public String getExecutable() {
        return executable;
    }

    /**
     * Returns a value indicating the parameters used for this process
     *
     * @return a value indicating the parameters used for this process
     */
    public String[] getParameters() {
        return parameters;
    }

    /**
     * Returns a pointer the process
     * @return a pointer the process
     */
    public Process getProcess() {
        return process;
    }

    public ProcessExecutionMode getMode() {
        return mode;
    }

    public void setMode(ProcessExecutionMode mode) {
        this.mode = mode;
    }

    /**
     * This is a pointer to the actual output stream that one would use to write to stdin
     * @return a value indicating the actual base stdin stream
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getStderr() {
        return stderr;
    }

    public InputStream getStdout() {
        return stdout;
    }

    /**
     * This method adds the executable and parameters together and returns them
     * a the list of Strings to be sent to the process executor.
     * @return All of the parameters
     */
    protected List<String> getAllParameters() {
        // The executable always comes first, followed by the parameters in order. A null parameter
        // array adds nothing.
        if (this.executable == null) {
            throw new IllegalArgumentException("Executable cannot be null");
        }

        List<String> params = new ArrayList<String>();
        params.add(this.executable);

        if (this.parameters != null) {
            for (String param : this.parameters) {
                params.add(param);
            }
        }

        return params;
    }

    /**
     * Joins the parts with single spaces and no quoting, so ["ls", "my dir"] becomes "ls my dir".
     */
    public String getExecutionString() {
        StringBuffer buff = new StringBuffer();

        for(String s : getAllParameters()) {
            if (buff.length() != 0) {
                buff.append(" ");
            }
            buff.append(s);
        }

        return buff.toString();
    }

    /**
     * This is the thread that will wait for the process to end and then
     * notify its observers
     */
    private class ListenerThread extends Thread {

        public ListenerThread() {
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            try {
                if (ProcessModel.this.process != null) {
                    ProcessModel.this.process.waitFor();
                    // Joining the readers ensures every output event is delivered before observers
                    // hear that the process finished.
                    for(ProcessOutputListenerThread thread : outputThreadMap.values()) {
                        thread.join();
                    }
                    ProcessModel.this.notifyObservers();
                }
            } catch (InterruptedException e) {
                System.err.println("Process was interrupted");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyObservers() {
        // Observable ignores notifyObservers unless the changed flag is set, and it clears the
        // flag afterwards.
        this.setChanged();
        super.notifyObservers();
    }

    /**
     * OutputStream.write(int) sends only the low 8 bits of keyCode.
     */
    public void writeKey(int keyCode) throws IOException {
        getOutputStream().write(keyCode);
        getOutputStream().flush();
    }

}
