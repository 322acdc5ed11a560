/*
 * Resolves the first argument to a binary on PATH, runs it with the remaining arguments and exits
 * with the child's exit code. The blocker buffers nothing and echoes both streams, and it is
 * created before runProcess(false) so the end of the process cannot be missed.
 */
import com.dalrerex.spring.process.ProcessModel;
import com.dalrerex.spring.process.tools.BlockUntilProcessModelEvent;
import com.dalrerex.spring.process.tools.PathFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command found on PATH, echoes its output and exits with its exit code.
 */
public class RunCommand {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: RunCommand <command> [args...]");
            // System.exit does not return, so args[0] below always exists.
            System.exit(2);
        }

        File binary = PathFinder.getInstance().findBinary(args[0]);
        if (binary == null) {
            System.err.println("not found on PATH: " + args[0]);
            System.exit(1);
        }

        List<String> command = new ArrayList<String>();
        command.add(binary.getPath());
        // For "ls -l /tmp" the command becomes [resolved ls path, -l, /tmp]; a lone argument gives
        // an empty subList.
        command.addAll(Arrays.asList(args).subList(1, args.length));

        ProcessModel model = new ProcessModel(command);
        System.out.println(model.getExecutionString());

        BlockUntilProcessModelEvent blocker = new BlockUntilProcessModelEvent(model, false, false, true, true);
        model.runProcess(false);
        // Closing the child's stdin sends it EOF, so commands that read input (cat, for one) end
        // instead of leaving waitFor blocked.
        model.getOutputStream().close();
        blocker.waitFor();

        int exitCode = model.getProcess().exitValue();
        System.out.println("exit code " + exitCode);
        System.exit(exitCode);
    }
}
