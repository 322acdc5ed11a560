/*
 * Runs ProcessModel against real Unix commands (sh, cat, printf, pwd). The tests cover
 * construction from an executable with parameters, from a command list or from a working
 * directory, blocking and non-blocking runs, writes to stdin, output events and binary mode. Where
 * output is read through a BlockUntilProcessModelEvent, it is attached before the process starts
 * and waited on, so assertions see the whole output. TemporaryFolder gives each test a fresh
 * directory.
 */
package com.dalrerex.spring.process;

import com.dalrerex.spring.process.tools.BlockUntilProcessModelEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.*;

public class ProcessModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Buffers only stdout (true, false) and returns the whole text once the end of the process has
     * been signalled.
     */
    private static String runForStdout(ProcessModel model) throws Exception {
        BlockUntilProcessModelEvent blocker = new BlockUntilProcessModelEvent(model, true, false);
        model.runProcess();
        blocker.waitFor();
        return blocker.getStdOutBuffer().toString();
    }

    @Test
    public void runProcessReturnsAfterTheProcessHasEnded() throws Exception {
        // runProcess() with no argument returns after the process has ended, so exitValue reads 3
        // instead of throwing IllegalThreadStateException.
        ProcessModel model = new ProcessModel("sh", new String[]{"-c", "exit 3"});
        model.runProcess();
        assertEquals(3, model.getProcess().exitValue());
    }

    @Test
    public void runsInTheWorkingDirectoryOrTheParentOfAFile() throws Exception {
        File dir = folder.newFolder("work");
        File file = new File(dir, "file.txt");
        assertTrue(file.createNewFile());

        // The first run passes the directory itself and the second passes a file inside it, so
        // both must print the same canonical directory path followed by pwd's newline.
        assertEquals(dir.getCanonicalPath() + "\n", runForStdout(new ProcessModel(dir, "pwd", null)));
        assertEquals(dir.getCanonicalPath() + "\n", runForStdout(new ProcessModel(file, "pwd", null)));
    }

    @Test
    public void commandListGivesExecutableAndParametersAndStaysUnchanged() throws Exception {
        // The mutable copy lets the test check that the model leaves the caller's list untouched;
        // printf "%s-%s" a b prints "a-b" with no newline.
        List<String> command = new ArrayList<String>(Arrays.asList("printf", "%s-%s", "a", "b"));
        assertEquals("a-b", runForStdout(new ProcessModel(command)));
        assertEquals(Arrays.asList("printf", "%s-%s", "a", "b"), command);
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyCommandListIsRejected() {
        new ProcessModel(new ArrayList<String>());
    }

    @Test
    public void observerIsNotifiedOnceAfterAllOutputWasDelivered() throws Exception {
        // cat copies stdin to stdout, so the written text comes back as output events.
        ProcessModel model = new ProcessModel("cat");
        StringBuffer output = new StringBuffer();
        model.addProcessOutputObserverListener(event -> output.append(event.getOutput()));
        BlockingQueue<Object[]> ends = new LinkedBlockingQueue<Object[]>();
        // Each end notification records the model, the output gathered so far and the thread that
        // sent the notification.
        model.addObserver((observable, arg) -> {
            ends.add(new Object[]{observable, output.toString(), Thread.currentThread()});
        });

        // runProcess(false) returns while the process is still alive, which is what allows the
        // writes below.
        model.runProcess(false);
        assertTrue(model.getProcess().isAlive());
        model.writeProcess("hello\n");
        model.getOutputStream().close();

        // take blocks until the first end notification; joining the notifying thread lets it
        // finish, so a second notification would already be queued when isEmpty is checked.
        Object[] end = ends.take();
        ((Thread) end[2]).join();
        assertSame(model, end[0]);
        // The end notification comes only after every output event has been delivered.
        assertEquals("hello\n", end[1]);
        assertTrue(ends.isEmpty());
    }

    @Test
    public void outputArrivesAsEventsOncePerObserverAndNotAfterRemoval() throws Exception {
        ProcessModel model = new ProcessModel("sh", new String[]{"-c", "printf out; printf err >&2"});
        StringBuffer stdout = new StringBuffer();
        StringBuffer stderr = new StringBuffer();
        // Vector and StringBuffer are synchronized, as stdout and stderr events may arrive on
        // different threads.
        List<ProcessModel> models = new Vector<ProcessModel>();
        ProcessOutputObserver observer = event -> {
            models.add(event.getModel());
            (event.getOutputType() == ProcessOutputEvent.Type.STDOUT ? stdout : stderr).append(event.getOutput());
        };
        StringBuffer removedOutput = new StringBuffer();
        ProcessOutputObserver removed = event -> removedOutput.append(event.getOutput());
        model.addProcessOutputObserverListener(observer);
        // The observer is registered twice, but stdout must read "out", not "outout", so it
        // receives each event once.
        model.addProcessOutputObserverListener(observer);
        model.addProcessOutputObserverListener(removed);
        // The removed observer is never started with the process, so it must receive nothing.
        model.removeProcessOutputObserverListener(removed);

        BlockUntilProcessModelEvent blocker = new BlockUntilProcessModelEvent(model);
        model.runProcess();
        blocker.waitFor();

        assertEquals("out", stdout.toString());
        assertEquals("err", stderr.toString());
        assertEquals("", removedOutput.toString());
        assertTrue(models.stream().allMatch(m -> m == model));
    }

    @Test
    public void binaryModeHandsOverRawStreamsAndSendsNoEvents() throws Exception {
        // printf's octal escapes emit byte 0xFF then 'A' on stdout and byte 1 on stderr; 0xFF is
        // not valid UTF-8, which shows the bytes arrive undecoded.
        ProcessModel model = new ProcessModel("sh", new String[]{"-c", "printf '\\377A'; printf '\\001' >&2"});
        model.setMode(ProcessModel.ProcessExecutionMode.BinaryMode);
        List<ProcessOutputEvent> events = new ArrayList<ProcessOutputEvent>();
        model.addProcessOutputObserverListener(events::add);

        model.runProcess();

        assertArrayEquals(new byte[]{(byte) 0xFF, 'A'}, model.getStdout().readAllBytes());
        assertArrayEquals(new byte[]{1}, model.getStderr().readAllBytes());
        assertTrue(events.isEmpty());
    }

    @Test
    public void writesReachTheProcessStdin() throws Exception {
        ProcessModel model = new ProcessModel("cat");
        BlockUntilProcessModelEvent blocker = new BlockUntilProcessModelEvent(model, true, false);
        model.runProcess(false);

        model.writeProcess("ab");
        // Offset 1 and length 2 of "xcdx" send "cd".
        model.writeProcess("xcdx".getBytes(), 1, 2);
        model.writeKey('e');
        // 0x100 + 'f' is 0x166, and only the low byte 0x66 ('f') reaches stdin.
        model.writeKey(0x100 + 'f');
        model.getOutputStream().close();
        blocker.waitFor();

        assertEquals("abcdef", blocker.getStdOutBuffer().toString());
    }

    @Test
    public void executionStringJoinsExecutableAndParameters() {
        // Parameters are joined with single spaces and no quoting, so "my dir" reads like two
        // words.
        assertEquals("ls -l my dir", new ProcessModel("ls", new String[]{"-l", "my dir"}).getExecutionString());
        assertEquals("ls", new ProcessModel("ls").getExecutionString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullExecutableIsRejected() {
        // The cast selects the String constructor, and a null executable ends in
        // IllegalArgumentException.
        new ProcessModel((String) null).getExecutionString();
    }
}
