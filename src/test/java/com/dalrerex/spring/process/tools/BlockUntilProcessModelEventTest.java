/*
 * Checks that one process run can feed several BlockUntilProcessModelEvent instances set up in
 * different ways: all four flags on, stdout buffering only, and buffering turned on by setters
 * after construction. System.out and System.err are replaced by in-memory streams around the run
 * and restored in finally, so the echo can be asserted while later tests keep the real console.
 */
package com.dalrerex.spring.process.tools;

import com.dalrerex.spring.process.ProcessModel;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;

public class BlockUntilProcessModelEventTest {

    @Test
    public void waitsForTheEndAndBuffersOrEchoesTheOutput() throws Exception {
        ProcessModel model = new ProcessModel("sh", new String[]{"-c", "printf out; printf err >&2"});
        // With all four flags set, both streams are buffered and also echoed to System.out and
        // System.err.
        BlockUntilProcessModelEvent both = new BlockUntilProcessModelEvent(model, true, true, true, true);
        BlockUntilProcessModelEvent stdoutOnly = new BlockUntilProcessModelEvent(model, true, false);
        BlockUntilProcessModelEvent setLater = new BlockUntilProcessModelEvent(model);
        setLater.setBufferStdout(true);
        setLater.setBufferStderr(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        PrintStream systemErr = System.err;
        // Autoflush pushes each echoed write straight into the byte arrays.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            model.runProcess(false);
            both.waitFor();
            stdoutOnly.waitFor();
            setLater.waitFor();
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
        }

        assertEquals(0, model.getProcess().exitValue());
        assertEquals("out", both.getStdOutBuffer().toString());
        assertEquals("err", both.getStdErrBuffer().toString());
        assertEquals("out", out.toString());
        assertEquals("err", err.toString());
        assertEquals("out", stdoutOnly.getStdOutBuffer().toString());
        // A stream that is not buffered has a null buffer, not an empty one.
        assertNull(stdoutOnly.getStdErrBuffer());
        assertEquals("out", setLater.getStdOutBuffer().toString());
        assertEquals("err", setLater.getStdErrBuffer().toString());
    }
}
