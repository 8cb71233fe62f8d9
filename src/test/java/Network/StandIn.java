/*
 * Launches a stub from stubs/ as a separate JVM on port 0, so that it binds a free port. A daemon
 * thread copies the stub's standard output into a shared list. The constructor blocks until the
 * first line arrives and reads the port from it. Tests then write lines to the stub's standard
 * input with type and consume its output in order with await, which advances a cursor. close ends
 * the process.
 */
package Network;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a stand-in from stubs/ as the README starts it, on a free port, types lines to it and
 * waits for the lines it prints.
 */
public class StandIn implements AutoCloseable
{
    public final int port;
    private final Process process;
    private final Writer input;
    /**
     * Synchronized because the reader thread appends to it while the test thread searches it.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index of the first output line that await has not yet consumed.
     */
    private int next = 0;

    public StandIn(String file, String... args) throws IOException
    {
        // Runs the stub as a source file with target/classes on the classpath, so it can use the
        // compiled project classes; "0" is the port, and any extra args follow it.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", "stubs/" + file, "0"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line; (line = out.readLine()) != null; )
                {
                    lines.add(line);
                }
            }catch(IOException e)
            {
                // the stand-in was closed
            }
        });
        // A daemon thread, so it does not keep the test JVM alive after the process ends.
        reader.setDaemon(true);
        reader.start();
        await(file + " listening", () -> !lines.isEmpty());
        String first = lines.get(0);
        // Takes the text after the last space, e.g. "...listening on port 41234" gives 41234.
        port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
        // Skips the listening line, so later awaits never match it.
        next = 1;
    }

    public void type(String line) throws IOException
    {
        input.write(line + "\n");
        input.flush();
    }

    /** Waits for the printed line; returns the lines printed since the last wait, that one last. */
    public List<String> await(String line)
    {
        int[] found = new int[1];
        await(line, () -> {
            synchronized (lines)
            {
                return (found[0] = lines.subList(next, lines.size()).indexOf(line)) >= 0;
            }
        });
        synchronized (lines)
        {
            List<String> seen = new ArrayList<>(lines.subList(next, next + found[0] + 1));
            next += found[0] + 1;
            return seen;
        }
    }

    public static void await(String what, BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 10 seconds; fail throws, which ends the loop.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); )
        {
            if (System.currentTimeMillis() > end)
            {
                fail("waited in vain for: " + what);
            }
            try
            {
                Thread.sleep(20);
            }catch(InterruptedException e)
            {
                fail(e);
            }
        }
    }

    public void close() throws InterruptedException
    {
        process.destroy();
        // Waits for the process to end, so its port is free once close returns.
        process.waitFor();
    }
}
